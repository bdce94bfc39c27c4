package diplomat.server.db.keys;

import diplomat.common.JobSuspension;
import diplomat.common.CertificateInfo;
import diplomat.common.ServerException;
import diplomat.common.FileCertificateStore;

import java.io.File;
import java.util.List;

/**
 * Storage behind TransactionDatastore. Backups are written through writeBackup and read for merge
 * and restore through readBackup, so the two must round-trip BackupData.
 */
public abstract interface TransactionStore extends diplomat.server.db.DatastoreBase
{
  public abstract void writeBackup(BackupData object, File file) throws ServerException;

  /**
   * Must give back the version that was written, since callers reject versions outside
   * COMPATIBLE_VERSIONS.
   */
  public abstract BackupData readBackup(File file)
    throws ServerException;

  public abstract List getUsers();

  public abstract List getAdminUsers();

  public abstract List getAliases();

  public abstract List getKeys();

  public abstract List getTransactions();

  public abstract List getLicenses();

  public abstract void reset();

  public abstract FileCertificateStore getServerConfig();

  public abstract void setServerConfig(FileCertificateStore config);

  public abstract JobSuspension getAuthConfig();

  public abstract void setAuthConfig(JobSuspension authConfig);

  public abstract void addJob(CertificateInfo job);

  public abstract void removeJob(CertificateInfo job);

  public abstract void updateJob(CertificateInfo job);

  public abstract void flush();

  public abstract void sync();

  public abstract void commit();

  public abstract void rollback();
}
