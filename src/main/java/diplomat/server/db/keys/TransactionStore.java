/*
 * Declares what the transaction datastore must provide: writing and reading backup files, listing
 * and bulk-deleting each kind of record, storing the server configuration and job suspension
 * state, and inserting, updating and deleting single records. The default methods at the end map
 * per-kind names onto the generic insert, update and delete, so an implementation writes only
 * those three.
 */
package diplomat.server.db.keys;

import diplomat.model.SuspensionState;
import diplomat.common.CertificateInfo;
import diplomat.common.ServerException;
import diplomat.common.FileCertificateStore;

import java.io.File;
import java.util.List;

public abstract interface TransactionStore extends diplomat.server.db.DatastoreBase
{
  /**
   * TransactionDatastore calls writeBackup for backups and readBackup when loading merge or
   * restore files, decrypting an encrypted file first.
   */
  public abstract void writeBackup(BackupData data, File file) throws ServerException;

  public abstract BackupData readBackup(File file)
    throws ServerException;

  public abstract List getPartners();

  public abstract List getCertificates();

  public abstract List getSshKeys();

  public abstract List getUserRecords();

  public abstract List getPgpKeys();

  public abstract List getTransactionRecords();

  public abstract void deleteAllPgpKeys();

  public abstract FileCertificateStore getServerConfig();

  public abstract void setServerConfig(FileCertificateStore config);

  public abstract SuspensionState loadSuspensionState();

  public abstract void storeSuspensionState(SuspensionState suspension);

  /**
   * Accept any CertificateInfo; every per-kind default below routes through one of these three.
   */
  public abstract void delete(CertificateInfo record);

  public abstract void insert(CertificateInfo record);

  public abstract void update(CertificateInfo record);

  public abstract void deleteAllPartners();

  public abstract void deleteAllTransactions();

  public abstract void deleteAllSshKeys();

  public abstract void deleteAllCertificates();

  /** The managers' names for insert, update and delete, one set per kind of record. */
  default void addKey(CertificateInfo key) { insert(key); }

  default void updateKey(CertificateInfo key) { update(key); }

  default void removeKey(CertificateInfo key) { delete(key); }

  default void addCertificate(CertificateInfo certificate) { insert(certificate); }

  default void updateCertificate(CertificateInfo certificate) { update(certificate); }

  default void deleteCertificate(CertificateInfo certificate) { delete(certificate); }

  default void addPartner(CertificateInfo partner) { insert(partner); }

  default void updatePartner(CertificateInfo partner) { update(partner); }

  default void deletePartner(CertificateInfo partner) { delete(partner); }
}
