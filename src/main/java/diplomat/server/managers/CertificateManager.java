/*
 * Keeps every managed SSL certificate in an in-memory map keyed by certificate id and mirrors each
 * change into the transaction datastore, reached through a lazily created singleton. initServices
 * has to run before initialize, and initialize has to run before the other operations, because
 * they use the static manager references and the database field those two set. Imports parse an
 * X.509 file and either replace an existing entry or add a new one after a uniqueness check.
 * Removal first clears dependent transactions and partners. Removal, merge and restore keep going
 * past a failed step or audit entry and rethrow the last such failure once the store, the map and
 * the audit log are updated.
 */
package diplomat.server.managers;

import diplomat.common.ActionType;
import diplomat.common.ManagedCertificate;
import diplomat.common.ClientConnection;
import diplomat.common.CertificateInfo;
import diplomat.common.ServerException;
import diplomat.common.exceptions.CertificateOperationException;
import diplomat.common.exceptions.DuplicateIdException;
import diplomat.server.ServerPaths;
import diplomat.server.db.keys.TransactionDatastore;
import diplomat.server.db.keys.TransactionStore;
import diplomat.server.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.bouncycastle.jce.provider.X509CertParser;
import org.bouncycastle.x509.util.StreamParsingException;

public class CertificateManager {

  /**
   * Created on the first getInstance call and reused from then on.
   */
  private static CertificateManager instance = null;

  private TransactionStore database;
  /**
   * Synchronized map from certificate id to ManagedCertificate; restoreCertificates swaps in a new
   * map instead of clearing this one.
   */
  private Map certificates = Collections.synchronizedMap(new Hashtable());

  private File certificateDirectory;

  private static CacheManager cacheManager;
  private static PartnerManager partnerManager;
  private static TransactionManager transactionManager;
  private static ActivityManager auditLog;

  private CertificateManager() {
  }

  public static CertificateManager getInstance() {
    if (instance == null) {
      instance = new CertificateManager();
    }
    return instance;
  }

  /**
   * initServices must have run first, because reloadKeyCaches uses the static cacheManager
   * reference it sets.
   */
  public void initialize(ClientConnection connection) {
    // The datastore reference is only assigned here, so every method that writes to database
    // depends on initialize having run.
    database = TransactionDatastore.getInstance().getDatastore();
    List list = database.getCertificates();
    for (Iterator i = list.iterator(); i.hasNext();) {
      ManagedCertificate certificate = (ManagedCertificate) i.next();
      // The key cache is reloaded once for each stored certificate before it is put in the map, so
      // an empty store causes no reload at all.
      reloadKeyCaches();
      certificates.put(certificate.getId(), certificate);
    }

    certificateDirectory = ServerPaths.getCertificatesDirectory();
    // A missing directory is created; if that fails the error is only logged and startup continues
    // with the same File reference.
    if ( ! certificateDirectory.exists() && ! certificateDirectory.mkdirs()) {
      Logger.error("Cannot create default certificate storage directory: " +
          certificateDirectory.getAbsolutePath());
    }

    Logger.info(Integer.toString(certificates.size()) + " SSL certificates Initialized");
  }

  public static void initServices() {
    cacheManager = CacheManager.getInstance();
    partnerManager = PartnerManager.getInstance();
    transactionManager = TransactionManager.getInstance();
    auditLog = ActivityManager.getInstance();
  }

  @SneakyThrows
  public void removeCertificate(String id, ClientConnection connection) {
    // Holds the last cascade failure; if both cascade steps fail, the partner failure replaces the
    // transaction one.
    CertificateOperationException exception = null;

    ManagedCertificate certificate = (ManagedCertificate) certificates.get(id);
    if (certificate == null) {
      throw new ServerException("Certificate not found in server cache: " + id);
    }

    try {
      transactionManager.deleteTransactionsForSslCertificate(certificate, connection);
    }
    catch (CertificateOperationException e) {
      exception = e;
    }

    try {
      partnerManager.deletePartnersUsingCertificate(certificate, connection);
    }
    catch (CertificateOperationException e) {
      exception = e;
    }

    // The certificate is removed from the store and the map even when a cascade step failed, and
    // the activity is logged before any saved failure is rethrown.
    database.deleteCertificate(certificate);
    certificates.remove(id);

    auditLog.logActivity(certificate, connection, ActionType.DELETE);

    if (exception != null) {
      throw exception;
    }
  }

  public ManagedCertificate importCertificate(String filename, String id, boolean replace,
      ClientConnection connection) throws CertificateOperationException, DuplicateIdException {
    CertificateOperationException exception = null;
    ManagedCertificate existingCertificate = null;
    String logMessage = "";

    // Only a replace request looks for an existing entry; replace=true with an unknown id, say
    // "x", falls through and is added as new.
    if (replace) {
      existingCertificate = getCertificate(id);
    }
    if (existingCertificate == null) {
      reloadKeyCaches();
      // Throws DuplicateIdException before the file is read, so a clashing id never touches the
      // store.
      ensureUniqueId(id);
    }

    ManagedCertificate certificate = loadCertificate(filename, id);
    certificate.setOwner(connection);

    if (existingCertificate != null) {
      // The existing entry was found under the same id, so the replacement keeps the map key
      // unchanged.
      replaceCertificate(existingCertificate, certificate);
      logMessage = "replaced existing certificate";
    }
    else {
      database.addCertificate(certificate);
      certificates.put(certificate.getId(), certificate);
    }

    try {
      auditLog.logActivityWithMessage(certificate, connection, ActionType.IMPORT, logMessage);
    }
    catch (CertificateOperationException e) {
      exception = e;
      exception.attachCertificate(certificate);
      throw exception;
    }

    return certificate;
  }

  @SneakyThrows
  public void mergeCertificates(List list, ClientConnection connection, boolean replace, StringBuffer log) {
    CertificateOperationException exception = null;
    for (Iterator i = list.iterator(); i.hasNext();) {
      ManagedCertificate certificate = (ManagedCertificate) i.next();
      ManagedCertificate cert = null;
      ActionType actionType = null;

      // A certificate whose id is already present is overwritten only when replace is true;
      // otherwise it is just noted in the log buffer and gets no audit entry.
      if ((cert = getCertificate(certificate.getId())) != null) {
        if (replace) {
          database.updateCertificate(certificate);
          // Here the old entry is removed and the new one stored by getKey rather than by id.
          certificates.remove(cert.getKey());
          certificates.put(certificate.getKey(), certificate);
          log.append("SSL cert replaced: " + cert.getId() + "\n");
          actionType = ActionType.UPDATE;
        }
        else {
          log.append("SSL cert " + cert.getId() + " not overwritten\n");
        }
      }
      else {
        database.addCertificate(certificate);
        certificates.put(certificate.getKey(), certificate);
        log.append("SSL cert added: " + certificate.getId() + "\n");
        actionType = ActionType.MERGE;
      }

      // Audit runs only for entries that were added or replaced; a failure is remembered and the
      // loop continues with the next certificate.
      if (actionType != null) {
        try {
          auditLog.logActivity(certificate, connection, actionType);
        }
        catch (CertificateOperationException e) {
          exception = e;
        }
      }
    }

    if (exception != null) {
      throw exception;
    }
  }

  @SneakyThrows
  public void restoreCertificates(List list, ClientConnection connection) {
    CertificateOperationException exception = null;

    // Every stored certificate is deleted before the list is written back, so the list fully
    // defines the result; an empty list leaves no certificates.
    database.deleteAllCertificates();
    certificates = Collections.synchronizedMap(new Hashtable());
    Iterator i = list.iterator();
    while (i.hasNext()) {
      // The key cache is reloaded before each certificate is added.
      reloadKeyCaches();
      ManagedCertificate certificate = (ManagedCertificate) i.next();
      database.addCertificate(certificate);
      certificates.put(certificate.getId(), certificate);
      try {
        auditLog.logActivityWithMessage(certificate, connection, ActionType.RESTORE, "");
      }
      catch (CertificateOperationException e) {
        exception = e;
      }
    }
    Logger.info("SSL certificates Restored");

    if (exception != null) {
      throw exception;
    }
  }

  public ManagedCertificate getCertificate(String id) {
    return (ManagedCertificate) certificates.get(id);
  }

  public List getCertificates() {
    List list = new ArrayList();
    // Iterating a synchronized map requires holding its lock, otherwise a concurrent put or remove
    // could break the iteration.
    synchronized (certificates) {
      Iterator iterator = certificates.values().iterator();
      while (iterator.hasNext()) {
        ManagedCertificate certificate = (ManagedCertificate) iterator.next();
        list.add(certificate);
      }
    }
    // The returned list is new, but it holds the same certificate objects as the map.
    return list;
  }

  public File getDirectory() {
    return certificateDirectory;
  }

  public int getCount() {
    return certificates.size();
  }

  public List getCertificateInfos() {
    List list = new ArrayList();
    synchronized (certificates) {
      Iterator iterator = certificates.values().iterator();
      while (iterator.hasNext()) {
        ManagedCertificate certificate = (ManagedCertificate) iterator.next();
        // Each entry is wrapped in a CertificateInfo.
        list.add(new CertificateInfo(certificate));
      }
    }
    return list;
  }

  public void ensureUniqueId(String id) throws DuplicateIdException {
    if (certificates.get(id) != null) {
      throw new DuplicateIdException("Duplicate ID: " + id);
    }
  }

  private void reloadKeyCaches() {
    cacheManager.reload();
  }

  @SneakyThrows
  private ManagedCertificate loadCertificate(String filename, String id) {
    try {
      FileInputStream certInputStream = new FileInputStream(filename);
      X509CertParser parser = new X509CertParser();
      parser.engineInit(certInputStream);
      // Only the first object in the file is read and used.
      Object certObject = parser.engineRead();
      certInputStream.close();

      // A parsed object that is not an X.509 certificate is rejected; parse and I/O errors are
      // rethrown as ServerException with the cause attached.
      if (certObject instanceof X509Certificate) {
        return new ManagedCertificate(id, (X509Certificate) certObject);
      }
      throw new ServerException("Attempt to import non-X509 certificate: " +
          certObject.getClass().getName());
    }
    catch (StreamParsingException e) {
      throw new ServerException("CertificateEncodingException", e);
    }
    catch (IOException e) {
      throw new ServerException("IOException", e);
    }
  }

  private void replaceCertificate(ManagedCertificate existingCertificate,
      ManagedCertificate certificate) {
    // The store is updated before the map entry is swapped.
    database.updateCertificate(certificate);
    certificates.remove(existingCertificate.getId());
    certificates.put(certificate.getId(), certificate);
  }
}
