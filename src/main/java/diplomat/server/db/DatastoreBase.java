package diplomat.server.db;

import diplomat.common.AuditDbType;
import diplomat.common.DbSettings;
import diplomat.common.ServerException;

/**
 * What every datastore offers: its type, its version, and opening and closing it.
 */
public interface DatastoreBase
{
  public abstract AuditDbType getDbType();

  public abstract String getVersion();

  public abstract void initialize(DbSettings settings) throws ServerException;

  public abstract void setVersion(String version) throws ServerException;

  public abstract void shutdown();
}
