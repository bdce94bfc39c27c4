/*
 * Coordinates backup, merge and restore of the server's transaction datastore, using one state
 * field so that only one of these runs at a time and none starts before initialization succeeds.
 * initializeManagers fills the static manager references the operations read, and initialize
 * creates the store and checks its version. backup gathers either every record or a chosen set of
 * transactions with the partners, keys and certificates they reference into a BackupData, then
 * writes it, encrypted when configured. merge and restore load a file through loadBackupFile,
 * which checks password, encryption, SSH key content and version, then hand each kind of record to
 * its manager, PGP keys first. Each later step still runs after a CertificateOperationException,
 * and one caught exception is rethrown at the end.
 */
package diplomat.server.db.keys;

import diplomat.common.Fingerprints;
import diplomat.common.FileSpecBase;
import diplomat.common.BackupSettings;
import diplomat.common.exceptions.CertificateOperationException;
import diplomat.common.exceptions.FileExistsException;
import diplomat.common.exceptions.UsersConnectedException;
import diplomat.common.SshKey;
import diplomat.common.FeatureFlag;
import diplomat.common.FileCertificateStore;
import diplomat.common.ManagedCertificate;
import diplomat.common.ClientConnection;
import diplomat.common.CertificateInfo;
import diplomat.common.ServerException;
import diplomat.common.PgpKey;
import diplomat.common.AuditConstants;
import diplomat.common.KeyReference;
import diplomat.common.KeySet;
import diplomat.common.Partner;
import diplomat.common.TransferAccount;
import diplomat.server.CryptUtil;
import diplomat.server.IoUtil;
import diplomat.server.ServerPaths;
import diplomat.server.log.Logger;
import diplomat.server.managers.UserDataManager;
import diplomat.server.managers.ConnectionManager;
import diplomat.server.managers.TransactionManager;
import diplomat.server.managers.PartnerManager;
import diplomat.server.managers.OpenPgpKeyManager;
import diplomat.server.managers.CertificateManager;
import diplomat.server.managers.SshKeyManager;
import diplomat.server.managers.ConfigManager;
import diplomat.server.DatastoreLock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Reached only through getInstance, so the state guard below is shared by every caller on every
 * thread.
 */
public class TransactionDatastore
{
	/**
	 * Created lazily by getInstance on first use.
	 */
	private static TransactionDatastore instance = null;

	/**
	 * Null until initialize runs; getDatastore throws while it is null.
	 */
	private TransactionStore datastore = null;
	/**
	 * Set at the end of a successful initialize; getBackupDirectory falls back to it when the
	 * configured backup path is empty.
	 */
	private File					defaultBackupDir = null;
	/**
	 * Values of state. Only INITIALIZED lets backup, merge or restore start, and each of those
	 * operations puts INITIALIZED back when it ends.
	 */
	private static final int NOT_INITIALIZED = 0;
	private static final int INITIALIZING = 4;
	private static final int INITIALIZATION_FAILURE = 2;
	private static final int INITIALIZED = 3;
	private static final int BACKUP = 1;
	private static final int MERGE = 5;
	private static final int RESTORE = 6;

	/**
	 * Volatile because isBusy, hasConflictingKeys and setVersion read it without the lock, and the
	 * resets to INITIALIZED are written outside takeState.
	 */
	private volatile int state = NOT_INITIALIZED;

	/**
	 * Static references filled by initializeManagers; they stay null until that runs, so backup,
	 * merge, restore, hasConflictingKeys and getBackupDirectory all depend on it having been
	 * called.
	 */
	private static diplomat.server.api.ApiService apiService;
	private static ConfigManager configManager;
	private static ConnectionManager sessionManager;
	private static diplomat.server.job.JobScheduler jobScheduler;
	private static OpenPgpKeyManager sshKeyManager;
	private static diplomat.server.managers.CacheManager licenseManager;
	private static PartnerManager partnerManager;
	private static SshKeyManager userManager;
	private static CertificateManager certificateManager;
	private static TransactionManager transactionManager;
	private static UserDataManager userDataManager;

	private TransactionDatastore()
	{
		// Instantiated only from getInstance
	}

	/**
	 * Returns the state as it was, and moves it to the operation when it was INITIALIZED. The
	 * check and the change are one step, so a backup, merge or restore that starts at the same
	 * moment on another thread is refused.
	 */
	private synchronized int takeState(int operation)
	{
		int current = state;
		// Any other state is left unchanged and returned, so the caller can name the operation
		// that blocked it.
		if (current == INITIALIZED) {
			state = operation;
		}
		return current;
	}

	/**
	 * The first call creates the instance; later calls return that same object.
	 */
	public static TransactionDatastore getInstance()
	{
		if (instance == null) {
			instance = new TransactionDatastore();
		}

		return instance;
	}

	/**
	 * Writes a backup file and returns its absolute path. A null transactionIds backs up every
	 * record, while a set backs up only those transactions plus the partners, keys and
	 * certificates they use. A null directory or file name falls back to getBackupDirectory and a
	 * generated name. The outer finally logs exactly one line: the error message if one was set,
	 * otherwise the success message.
	 */
	public String backup(String backupDirPath, String backupFilename, boolean overwriteOK, Set transactionIds, ClientConnection connection) throws ServerException
	{
		// These two decide what the outer finally logs; whichever was set last describes the
		// outcome.
		String 	logMessage = null;
		String		errorMessage = null;

		try {
			int current = takeState(BACKUP);
			if (current == INITIALIZED) {
				File 	backupFile;
				try {
					// State became BACKUP before any check, so the finally below returns it to
					// INITIALIZED on every exit, including FileExistsException.
					File	backupDir = (backupDirPath == null) ? getBackupDirectory() : new File(backupDirPath);
					//Create backup directory if it doesn't already exist
					if (!backupDir.exists() && !backupDir.mkdirs()) {
						errorMessage = "Cannot create backup directory: " + backupDir.getAbsolutePath();
						throw new ServerException(errorMessage);
					}
					if (backupFilename == null) {
						// The second argument is true only for a full backup, the case where
						// transactionIds is null.
						backupFilename = Fingerprints.createBackupFileName(true, transactionIds == null);
					}
					backupFile = new File(backupDir, backupFilename);

					//Check that the backup file can be created and written
					if (backupFile.exists()) {
						//Throw an informative exception if file already exists and overwrite is not permitted
						if (!overwriteOK) {
							// errorMessage is still null here, so this refusal reaches the caller
							// without being logged.
							throw new FileExistsException(backupFile.getAbsolutePath());
						}
					} else if (!backupFile.createNewFile()) {
						errorMessage = "Cannot create backup file: " + backupFile.getAbsolutePath();
						throw new ServerException(errorMessage);
					}
					// Checked for both an existing file being overwritten and one just created.
					if (!backupFile.canWrite()) {
						errorMessage = "Cannot write to backup file: " + backupFile.getAbsolutePath();
						throw new ServerException(errorMessage);

					}
					//Gather key store data into a BackupData object for passing to the backup code
					BackupData backupData = new BackupData();
					// Milliseconds since the epoch, taken when the data is gathered.
					backupData.setTimestamp(new Date().getTime());
					// The live store's version goes into the file; loadBackupFile later compares
					// it against the compatible versions list.
					backupData.setVersion(datastore.getVersion());
					// A null set means a full backup; otherwise only the listed transactions and
					// what they reference.
					if (transactionIds == null) {
						populateBackupData(backupData);
					} else {
						collectTransactionData(backupData, transactionIds);
					}

					BackupSettings backupConfig = configManager.getBackupSettings();
					if (backupConfig.isEncryptionEnabled()) {
						//Encrypt backup file
						File tempFile = File.createTempFile("crypt", null, ServerPaths.getTempDirectory());
						// The plain copy is deleted even when writing or encrypting it fails.
						try {
							datastore.writeBackup(backupData, tempFile);
							// The plain copy lives in the server temp directory and only the
							// encrypted output reaches backupFile, using the key and algorithm
							// from the settings read just above.
							CryptUtil.encrypt(tempFile, backupFile, backupConfig.getEncryptionKey(), backupConfig.getEncryptionAlgorithm());
						} finally {
							tempFile.delete();
						}
					} else {
						//Write backup data to file
						datastore.writeBackup(backupData, backupFile);
					}

					logMessage = "Transaction datastore backed up to " + backupFile.getAbsolutePath() + " by " + connection.toString();
				} catch (IOException rethrow) {
					errorMessage = "I/O Exception during transaction datastore backup";
					// An I/O failure anywhere above, including temp file creation, becomes a
					// ServerException and is logged by the outer finally.
					throw new ServerException(errorMessage, rethrow);
				} finally {
					state = INITIALIZED;
				}
				// Reached only when no exception was thrown; the state was already reset by the
				// finally.
				return backupFile.getAbsolutePath();
			}
			if (current == BACKUP) {
				errorMessage = "Attempt to backup transaction datastore when a backup is already in progress";
			} else if (current == MERGE) {
				errorMessage = "Attempt to backup transaction datastore when a merge is in progress";
			} else if (current == RESTORE) {
				errorMessage = "Attempt to backup transaction datastore when a restore is in progress";
			} else {
				errorMessage = "Attempt to backup transaction datastore when not successfully initialized";
			}
			// Refusal: the state was not INITIALIZED, so takeState left it alone and nothing was
			// written.
			throw new ServerException(errorMessage);
		} finally {
			// A ServerException thrown by a called method with errorMessage still null, such as
			// from writeBackup, is not logged here.
			if (errorMessage != null) {
				Logger.error(errorMessage);
			} else if (logMessage != null) {
				Logger.info(logMessage);
			}
		}
	}

	/**
	 * An empty configured path selects defaultBackupDir, otherwise the configured path is used.
	 * The directory is created when missing, and the result of mkdirs is not checked here; backup
	 * checks it again before writing.
	 */
	public File getBackupDirectory()
	{
		String backupPath = configManager.getBackupSettings().getBackupDirectory();
		File	backupDir = (backupPath.length() == 0) ? defaultBackupDir : new File(backupPath);
		if (!backupDir.exists()) {
			backupDir.mkdirs();
		}
		return backupDir;
	}

	/**
	 * The ServerException thrown when no store exists passes through sneakyThrow, so this method
	 * declares no checked exception yet still throws it.
	 */
	public TransactionStore getDatastore()
	{
		try {
			if (datastore == null) {
				throw new ServerException("DB not successfully initialized");
			}
			return datastore;
		} catch (Throwable rethrow) {
			// sneakyThrow never returns; the throw only tells the compiler that this path ends.
			throw sneakyThrow(rethrow);
		}
	}

	/**
	 * Must succeed before any backup, merge or restore, since those require state INITIALIZED. A
	 * ServerException from checkVersion sets INITIALIZATION_FAILURE and is rethrown without
	 * resolving defaultBackupDir; an unchecked exception leaves the state at INITIALIZING.
	 */
	public void initialize() throws ServerException
	{
		state = INITIALIZING;
		datastore = new DerbyDatabase();
		try {
			//NOTE: checkVersion also initializes the datastore
			checkVersion();
			state = INITIALIZED;
			Logger.info("DB Initialized - Version: " + datastore.getVersion());
		} catch (ServerException rethrow) {
			state = INITIALIZATION_FAILURE;
			throw rethrow;
		}
		// Resolved only after a successful version check; failure to create the directory is
		// logged but not thrown.
		defaultBackupDir = ServerPaths.getDefaultBackupDirectory();
		if (!defaultBackupDir.exists() && !defaultBackupDir.mkdirs()) {
			Logger.error("Cannot create default backup directory: " + defaultBackupDir.getAbsolutePath());
		}
	}

	/**
	 * Field names do not follow the manager types. sshKeyManager holds the OpenPgpKeyManager,
	 * userManager the SshKeyManager and licenseManager the CacheManager.
	 */
	public static void initializeManagers()
	{
		// Each manager is fetched once here; the operations below never fetch them again.
		apiService = diplomat.server.api.ApiService.getInstance();
		configManager = ConfigManager.getInstance();
		sessionManager = ConnectionManager.getInstance();
		jobScheduler = diplomat.server.job.JobScheduler.getInstance();
		sshKeyManager = OpenPgpKeyManager.getInstance();
		licenseManager = diplomat.server.managers.CacheManager.getInstance();
		partnerManager = PartnerManager.getInstance();
		userManager = SshKeyManager.getInstance();
		certificateManager = CertificateManager.getInstance();
		transactionManager = TransactionManager.getInstance();
		userDataManager = diplomat.server.managers.UserDataManager.getInstance();
	}

	/**
	 * loadBackupFile uses this to decide whether the file must be decrypted before reading.
	 */
	public boolean isEncryptedFile(File backupFile)
	{
		return CryptUtil.isEncrypted(backupFile);
	}

	/**
	 * A running backup does not count as busy; only merge and restore do.
	 */
	public boolean isBusy()
	{
		return ((state == MERGE) || (state == RESTORE));
	}

	/**
	 * Merges a backup file into the live datastore. Steps: optionally check or disconnect other
	 * users, take the merge lock, load the file, merge PGP keys, then the other records.
	 * Exceptions leave through sneakyThrow, so none is declared. A CertificateOperationException
	 * from either merge step is held until the full report is logged, then rethrown.
	 */
	public void merge(File backupFile, File certDir, char certPw[], boolean checkUsersConnected, boolean suspendJobs, boolean disconnectUsers, ClientConnection connection)
	{
		// Set for a refused state or a refused merge lock, and logged by the innermost outer
		// finally.
		String errorMessage = null;
		try {
			try {
				int current = takeState(MERGE);
				if (current != INITIALIZED) {
					if (current == BACKUP) {
						errorMessage = "Attempt to merge transaction datastore when a backup is in progress";
					} else if (current == MERGE) {
						errorMessage = "Attempt to merge transaction datastore when a merge is already in progress";
					} else if (current == RESTORE) {
						errorMessage = "Attempt to merge transaction datastore when a restore is in progress";
					} else {
						errorMessage = "Attempt to merge transaction datastore when not successfully initialized";
					}
					throw new ServerException(errorMessage);
				}

				// This try begins as soon as the state is MERGE, so its finally puts the state back
				// on every exit; endMerge leaves alone a lock that beginMerge did not take.
				try {
					if (checkUsersConnected) {
						// Done only when checkUsersConnected is true; disconnectUsers then decides
						// between throwing UsersConnectedException and forcing the others off.
						disconnectUsers("merge", disconnectUsers, connection);
					}

					//Check that a merge can be started
					errorMessage = DatastoreLock.getInstance().beginMerge();
					// beginMerge returned null when the lock was granted; any other value is the
					// reason for refusal.
					if (errorMessage != null) {
						throw new ServerException(errorMessage);
					}

					//Parse backup file
					BackupData backupData = loadBackupFile(backupFile, "merge", certPw, "Cannot merge older SSH keys into current Diplomat datastore.\nContact Acme Support at 555.555.0142 x2 for assistance.");


					// Every manager appends to this buffer, so the whole merge is logged as one
					// message below.
					StringBuffer mergeReport = new StringBuffer();
					CertificateOperationException firstException = null;

					//Merge keys before objects that use them
					try {
						// A capacity ServerException from mergeKeys is not caught here and ends
						// the merge before any other record is touched.
						mergeKeys(backupData, connection, checkUsersConnected, mergeReport);
					} catch (CertificateOperationException coex) {
						firstException = coex;
					}

					//Merge remaining objects - in the case of an exception, continue with the rest of the backup objects
					try {
						// Runs even after mergeKeys threw a CertificateOperationException; if both
						// throw, the exception from mergeAll is the one kept.
						mergeAll(backupData, connection, checkUsersConnected, suspendJobs, mergeReport);
					} catch (CertificateOperationException coex) {
						firstException = coex;
					}

					//Log the full merge report as a separate log message
					Logger.info("Transaction datastore merged from " + backupFile.getAbsolutePath() + " by " + connection.toString() + "\n" + mergeReport.toString());

					if (firstException != null) {
						// Thrown only after the report is logged, and the finally below still
						// releases the lock and resets the state.
						throw firstException;
					}
				} finally {
					//Cleanup and reset state
					DatastoreLock.getInstance().endMerge();
					// Done on every exit, success or failure, so a failed merge does not leave the
					// datastore refusing later operations.
					state = INITIALIZED;
				}
			} finally {
				if (errorMessage != null) {
					Logger.error(errorMessage);
				}
			}
		} catch (Throwable rethrow) {
			// Checked exceptions leave unchanged even though merge declares none.
			throw sneakyThrow(rethrow);
		}
	}

	/**
	 * Returns true as soon as any PGP key, SSH key, certificate, partner or transaction in the
	 * file has an id already present in the live datastore, checking in that order. It only reads,
	 * and it does not take the state, so two calls may overlap.
	 */
	public boolean hasConflictingKeys(File backupFile, char certPw[]) throws ServerException
	{
		String errorMessage = null;
		try {
			// A backup in progress is accepted here, while merge and restore in progress are
			// refused.
			if ((state == INITIALIZED) || (state == BACKUP)) {
				//Parse backup file
				BackupData backupData = loadBackupFile(backupFile, "merge", certPw, "Cannot merge older SSH keys into current Diplomat datastore.\nContact Acme Support at 555.555.0142 x2 for assistance.");
				// Each loop stops at its first match; later record kinds are not checked once one
				// is found.
				Iterator iterator = backupData.getPgpKeys().iterator();
				while (iterator.hasNext()) {
						if (sshKeyManager.getKey(((PgpKey)iterator.next()).getId()) != null) {
							return true;
						}
				}
				iterator = backupData.getSshKeys().iterator();
				while (iterator.hasNext()) {
					if (userManager.getKey(((SshKey)iterator.next()).getId()) != null) {
						return true;
					}
				}
				iterator = backupData.getCertificates().iterator();
				while (iterator.hasNext()) {
					if (certificateManager.getCertificate(((ManagedCertificate)iterator.next()).getId()) != null) {
						return true;
					}
				}
				iterator = backupData.getPartners().iterator();
				while (iterator.hasNext()) {
					if (partnerManager.getPartner(((Partner)iterator.next()).getId()) != null) {
						return true;
					}
				}
				iterator = backupData.getTransactions().iterator();
				while (iterator.hasNext()) {
					if (transactionManager.getTransaction(((KeyReference)iterator.next()).getId()) != null) {
						return true;
					}
				}
			} else {
				if (state == MERGE) {
					errorMessage = "Attempt to parse merge file when a merge is already in progress";
				} else if (state == RESTORE) {
					errorMessage = "Attempt to parse merge file when a restore is in progress";
				} else {
					errorMessage = "Attempt to parse merge file when not successfully initialized";
				}
				throw new ServerException(errorMessage);
			}
		} finally {
			if (errorMessage != null) {
				Logger.error(errorMessage);
			}
		}

		// Also the result for a file with no records at all.
		return false;
	}

	/**
	 * Replaces the live datastore's contents from a backup file. Returns four slots: [0] whether
	 * the configuration step succeeded, [1] its message, [2] the result of applyConfiguration, [3]
	 * the user data result. Slots 0, 1 and 3 stay null when restoreSettings is false. When a
	 * CertificateOperationException is rethrown, these results travel with it.
	 */
	public Object[] restore(File backupFile, boolean restoreSettings, char certPw[], boolean disconnectUsers, ClientConnection connection)
	{
		String			errorMessage = null;
		try {
			// Stays null if anything fails before the key restore, in which case an exception
			// leaves instead of a return.
			Object	results[] = null;
			CertificateOperationException 	firstException = null;
			try {
				int current = takeState(RESTORE);
				if (current != INITIALIZED) {
					if (current == BACKUP) {
						errorMessage = "Attempt to restore transaction datastore when a backup is in progress";
					} else if (current == MERGE) {
						errorMessage = "Attempt to restore transaction datastore when a merge is in progress";
					} else if (current == RESTORE) {
						errorMessage = "Attempt to restore transaction datastore when a restore is already in progress";
					} else {
						errorMessage = "Attempt to restore transaction datastore when not successfully initialized";
					}
					throw new ServerException(errorMessage);
				}

				// As in merge, the finally puts the state back on every exit from here on.
				try {
					// Unlike merge, other users are always checked for; disconnectUsers only
					// chooses between refusing and disconnecting them.
					disconnectUsers("restore", disconnectUsers, connection);

					//Check that a restore can be started
					errorMessage = DatastoreLock.getInstance().beginRestore();
					if (errorMessage != null) {
						throw new ServerException(errorMessage);
					}

					//Parse backup file
					BackupData backupData = loadBackupFile(backupFile, "restore", certPw, "Cannot restore older SSH keys into current Diplomat datastore.\nContact Acme Support at 555.555.0142 x2 for assistance.");

					//Be sure the appropriate jobs have been stopped before starting the restore
					if (!jobScheduler.isAllTransactionsSuspended() || jobScheduler.hasActiveJobs()) {
						// Refused after the file was already loaded; the finally below still
						// releases the restore lock.
						throw new ServerException("Job scheduling must be suspended and all jobs stopped before restoring the transaction datastore");
					}

					//Suspend all job scheduling
					jobScheduler.suspendAllTransactions(connection);


					try {
						// Only PGP keys are restored here; the other record kinds follow in
						// restoreAll after the configuration.
						restoreKeys(backupData, connection);
					} catch (CertificateOperationException coex) {
						firstException = coex;
					}
					// Four slots, read by index by the caller; see the method comment for their
					// meaning.
					results = new Object[4];
					Arrays.fill(results, null);
					if (restoreSettings) {
						FileCertificateStore backupConfig = backupData.getConfiguration();
						if (backupConfig == null) {
							results[0] = new Boolean(true);
							results[1] = "No configuration data found in " + backupFile.getAbsolutePath();
							Logger.info((String) results[1]);
						} else {
							String configErrorMsg = null;
							try {
								// The returned string picks the outcome: null means no
								// configuration data was found, an empty string means success, and
								// any other text is the error shown in slot 1 with slot 0 false.
								configErrorMsg = configManager.restoreConfiguration(backupConfig, connection);
							} catch (CertificateOperationException coex) {
								// The exception's message is fed through the same branches as a
								// returned one, and the exception is kept for rethrowing.
								configErrorMsg = coex.getErrorMessage();
								firstException = coex;
							}
							if (configErrorMsg == null) {
								results[0] = new Boolean(true);
								results[1] = "No configuration data found in " + backupFile.getAbsolutePath();
								Logger.info((String) results[1]);
							} else if (configErrorMsg.length() == 0) {
								results[0] = new Boolean(true);
								results[1] = "Configuration restored.";
								Logger.info("Configuration restored from " + backupFile.getAbsolutePath() + " by " + connection.toString());
							} else {
								results[0] = new Boolean(false);
								results[1] = configErrorMsg;
							}
						}
						// Slot 3 holds the manager's result, or the result carried by its
						// exception when the user data restore fails.
						List userDataBackup = backupData.getUserData();
						String userDataResultMsg;
						if (userDataBackup != null) {
							userDataResultMsg = "User data restored from " + backupFile.getAbsolutePath() + " by " + connection.toString();
							try {
								results[3] = userDataManager.restore(userDataBackup, connection);
							} catch (CertificateOperationException coex) {
								results[3] = coex.getResult();
							}
						} else {
							userDataResultMsg = "No user data found in " + backupFile.getAbsolutePath();
							// A backup with no user data reports false in slot 3, logged below
							// with the not-found message.
							results[3] = false;
						}
						Logger.info(userDataResultMsg);
					}
					// Applied whether or not settings were restored, so the running server picks
					// up its current configuration after the restore.
					results[2] = configManager.applyConfiguration(connection);

					//Restore objects - in the case of a backupData exception continue with the rest of the backup objects
					try {
						// A CertificateOperationException here replaces any kept from the key or
						// configuration steps.
						restoreAll(backupData, connection);
					} catch (CertificateOperationException coex) {
						firstException = coex;
					}

					Logger.info("Transaction datastore restored from " + backupFile.getAbsolutePath() + " by " + connection.toString());

					if (firstException != null) {
						// Attaches the per-step results so a caller that catches the exception
						// still sees what succeeded.
						firstException.setResults(results);
						throw firstException;
					}
				} finally {
					//Be sure to clean up and reset state when done
					DatastoreLock.getInstance().endRestore();
					// Reset on every exit so a failed restore does not block later operations.
					state = INITIALIZED;
				}
			} finally {
				if (errorMessage != null) {
					Logger.error(errorMessage);
				}
			}
			// Reached only when no exception escaped.
			return results;
		} catch (Throwable rethrow) {
			throw sneakyThrow(rethrow);
		}
	}

	/**
	 * Stores the application's version string in the datastore only when it differs, so repeated
	 * calls write and log once at most.
	 */
	public void setVersion() throws ServerException
	{
		if (state != INITIALIZED) {
			Logger.error("Attempt to set version when db not successfully initialized");
			throw new ServerException("Transaction datastore not successfully initialized");
		}

		if (!datastore.getVersion().equals("Trial 6.0")) {
			datastore.setVersion("Trial 6.0");
			Logger.info("DB version updated to " + datastore.getVersion());
		}
	}

	/**
	 * Adds the partner, its sender and receiver PGP keys and, for an account that is a
	 * FileSpecBase, its SSH key and the certificate found by name. contains keeps each list free
	 * of duplicates, so a key shared by two partners appears once. A certificate name with no
	 * matching certificate is skipped. The partner, its key pair and its connection settings are
	 * dereferenced, so none may be null.
	 */
	private void collectReferences(Partner partner, List allPartners, List allPgpKeys, List allSshKeys, List allCertificates)
	{
		if (!allPartners.contains(partner)) {
			allPartners.add(partner);
		}

		KeySet partnerKeyPair = partner.getKeyPair();

		PgpKey sender = partnerKeyPair.getSenderKey();
		if ((sender != null) && !allPgpKeys.contains(sender)) {
			allPgpKeys.add(sender);
		}
		PgpKey receiver = partnerKeyPair.getReceiverKey();
		if ((receiver != null) && !allPgpKeys.contains(receiver)) {
			allPgpKeys.add(receiver);
		}

		// An absent account, or one that is not a FileSpecBase, contributes no SSH key and no
		// certificate.
		TransferAccount account = partner.getConnectionSettings().getAccount();
		if (account != null) {
			if (account instanceof FileSpecBase) {
				SshKey sshKey = ((FileSpecBase)account).getSshKey();
				if (sshKey != null) {
					if (!allSshKeys.contains(sshKey)) {
						allSshKeys.add(sshKey);
					}
				}
				String certName = ((FileSpecBase)account).getCertificateName();
				if (certName != null) {
					ManagedCertificate certificate = certificateManager.getCertificate(certName);
					if (certificate != null) {
						if (!allCertificates.contains(certificate)) {
							allCertificates.add(certificate);
						}
					}
				}
			}
		}
	}

	/**
	 * Only the caller's own connection is removed, and only from the SFTP sessions; every special
	 * and API session counts as another user. With no other sessions nothing happens. Otherwise
	 * either UsersConnectedException carries the three lists back to the caller, or every listed
	 * session is disconnected.
	 */
	private void disconnectUsers(String actionName, boolean disconnectUsers, ClientConnection connection) throws ServerException
	{
		//If users other than this one are connected, force them to disconnect if permitted
		List sftpSessions = sessionManager.getSessions();
		List specialSessions = apiService.getSpecialSessions();
		List apiSessions = apiService.getApiSessions();
		//There is one diplomat session for this user - ignore it
		List otherSftpSessions = new ArrayList(sftpSessions);
		// Works on a copy so the session manager's list is not changed; if the connection is not
		// in it, nothing is removed.
		otherSftpSessions.remove(connection);
		// Example: the caller plus one other SFTP session and no API sessions gives a count of
		// one, which is enough to refuse or disconnect.
		if ((otherSftpSessions.size() > 0) || (specialSessions.size() > 0) || (apiSessions.size() > 0)) {
			if (!disconnectUsers) {
				throw new UsersConnectedException("Attempt to " + actionName + " DB while other users are connected", otherSftpSessions, specialSessions, apiSessions);

			} else {
				Iterator itor = otherSftpSessions.iterator();
				while (itor.hasNext()) {
					sessionManager.disconnect((ClientConnection)itor.next(), null);
				}
				// Copies are iterated, so changes to the service's lists while sessions are
				// disconnected cannot disturb the loop.
				itor = (new ArrayList(specialSessions)).iterator();
				while (itor.hasNext()) {
					apiService.disconnectSpecialSession((ClientConnection)itor.next());
				}
				itor = (new ArrayList(apiSessions)).iterator();
				while (itor.hasNext()) {
					apiService.disconnectApiSession((ClientConnection)itor.next());
				}
			}
		}
	}

	/**
	 * Scans the file line by line for a <keyData> tag between <sshKeys> and </sshKeys> and stops
	 * at the first one. Example: lines "<sshKeys>", "<key>", "<keyData>abc" give true on the third
	 * line. The line that opens the section is not itself searched, and a line holding </sshKeys>
	 * closes the section without being searched.
	 */
	private boolean containsSshKeys(File backupFile) throws ServerException
	{
		boolean 		hasKeys = false;
		boolean 		inKeySection = false;
		BufferedReader	reader = null;
		try {
			reader = new BufferedReader(new FileReader(backupFile));
			String line = reader.readLine();
			// hasKeys ends the loop early; otherwise the whole file is read.
			while ((line != null) && !hasKeys) {
				if (inKeySection) {
					if (line.indexOf("</sshKeys>") == -1) {
						//Within the <sshKeys> element so ssh key data should only appear in this element
						hasKeys = (line.indexOf("<keyData>") != -1);
					} else {
						inKeySection = false;
					}
				} else if (line.indexOf("<sshKeys>") != -1) {
					inKeySection = true;
				}
				line = reader.readLine();
			}
		} catch (IOException rethrow) {
			Logger.exception("IO error checking backup file for SSH keys", rethrow);
			throw new ServerException("IO error checking backup file for SSH keys");
		} finally {
			// Closed on both success and failure.
			IoUtil.close(reader);
		}
		return hasKeys;
	}

	/**
	 * Full backup: every record kind plus job suspension state, user data and configuration.
	 * collectTransactionData sets none of these last three.
	 */
	private void populateBackupData(BackupData backupData)
	{
		backupData.setPgpKeys(sshKeyManager.getAllKeys());
		backupData.setSshKeys(userManager.getAllKeys());
		backupData.setCertificates(certificateManager.getCertificates());
		backupData.setPartners(partnerManager.getPartners());
		backupData.setTransactions(transactionManager.getTransactions());
		backupData.setJobStates(jobScheduler.getSuspensionState());
		backupData.setUserData(userDataManager.getUserData());
		backupData.setConfiguration(configManager.getConfiguration());
	}

	/**
	 * Partial backup for the given transaction ids. Ids with no matching transaction are skipped;
	 * a PGP key id that resolves to nothing aborts the whole collection with a ServerException.
	 * Example: ids {"a","b"} where only "a" exists gives "a" with its partners and keys.
	 */
	private void collectTransactionData(BackupData backupData, Set transactionIds) throws ServerException
	{
		List allPartners = new ArrayList();
		List allPgpKeys = new ArrayList();
		List allSshKeys = new ArrayList();
		List allCertificates = new ArrayList();
		List allTransactions = new ArrayList();

		// The lists are attached before they are filled; backupData sees the entries added later
		// because these setters receive the same list objects.
		backupData.setPgpKeys(allPgpKeys);
		backupData.setSshKeys(allSshKeys);
		backupData.setCertificates(allCertificates);
		backupData.setPartners(allPartners);
		backupData.setTransactions(allTransactions);
		try {
			Iterator itor = transactionIds.iterator();
			while (itor.hasNext()) {
				String transactionId = (String)itor.next();
				KeyReference transaction = transactionManager.getTransaction(transactionId);
				if (transaction != null) {
					allTransactions.add(transaction);

					//Copy PGP keys from transaction
					Iterator itorKeys = transaction.getPgpKeyIds().iterator();
					while (itorKeys.hasNext()) {
						String aekId = (String)itorKeys.next();
						PgpKey pgpKey = sshKeyManager.getKey(aekId);
						if (pgpKey != null) {
							if (!allPgpKeys.contains(pgpKey)) {
								allPgpKeys.add(pgpKey);
							}
						} else {
							// The IOException is used only to reach the catch below, which turns
							// it into a ServerException with the same message.
							throw new IOException("AEK key " + aekId + " not found for transaction " + transactionId);
						}
					}
					//Copy partners and all referenced data (PGP keys, SSH keys, certificates)
					Partner partner = transaction.getSourcePartner();
					// Source and target partners both go through collectReferences, so a partner
					// or key they share is added once.
					collectReferences(partner, allPartners, allPgpKeys, allSshKeys, allCertificates);
					partner = transaction.getTargetPartner();
					collectReferences(partner, allPartners, allPgpKeys, allSshKeys, allCertificates);
				}
			}
		} catch (IOException ioex) {
			throw new ServerException(ioex.getMessage());
		}
	}

	/**
	 * Validates and parses a merge or restore file. The file must exist and be readable. A
	 * non-empty password requires an encrypted file and a null or empty one requires an
	 * unencrypted file. Files with SSH key data in their key section are refused with sshKeyMsg,
	 * and the recorded version must be compatible. Every failure except the SSH key one is logged
	 * here.
	 */
	private BackupData loadBackupFile(File backupFile, String action, char certPw[], String sshKeyMsg) throws ServerException
	{
		if (!backupFile.exists()) {
			String errorMessage = "Diplomat datastore " + action + " file not found: " + backupFile.getAbsolutePath();
			Logger.error(errorMessage);
			throw new ServerException(errorMessage);
		}
		if (!backupFile.canRead()) {
			String errorMessage = "Cannot read Diplomat datastore " + action + " file: " + backupFile.getAbsolutePath();
			Logger.error(errorMessage);
			throw new ServerException(errorMessage);
		}

		BackupData 	backupData = null;
		boolean		isEncrypted = isEncryptedFile(backupFile);
		File workingFile = null;
		// An empty password array counts as no password.
		if ((certPw != null) && (certPw.length > 0)) {
			if (!isEncrypted) {
				String errorMessage = "Password specified but backup file is not encrypted.";
				Logger.error(errorMessage);
				throw new ServerException(errorMessage);
			}

			//Decrypt to temp file
			workingFile = CryptUtil.decrypt(backupFile, certPw);
			try {
				if (containsSshKeys(workingFile)) {
					throw new ServerException(sshKeyMsg);
				}
				backupData = datastore.readBackup(workingFile);
			} finally {
				workingFile.delete();
			}
		} else {
			if (isEncrypted) {
				String errorMessage = "Password not specified but backup file is encrypted.";
				Logger.error(errorMessage);
				throw new ServerException(errorMessage);
			}
			if (containsSshKeys(backupFile)) {
				throw new ServerException(sshKeyMsg);
			}
			backupData = datastore.readBackup(backupFile);
		}

		// The version tested is the one stored in the file when it was written.
		if (!isCompatibleVersion(backupData.getVersion())) {
			String errorMessage = "Diplomat datastore " + action + " file version (" + backupData.getVersion() + ") is not compatible with server application version (" + "Trial 6.0" + ")";
			Logger.error(errorMessage);
			throw new ServerException(errorMessage);
		}

		return backupData;
	}

	/**
	 * Runs datastore.initialize(null) and then reads the version, so this order is needed: the
	 * version is read only after the store is opened.
	 */
	private void checkVersion() throws ServerException
	{
		//NOTE: Initializes the datastore as a side effect
		datastore.initialize(null);
		String dbVersion = datastore.getVersion();
		if (!isCompatibleVersion(dbVersion)) {
			String errorMessage = "DB Version (" + dbVersion + ") is not compatible with application version (" + "Trial 6.0" + ")";
			Logger.fatal(errorMessage);
			throw new ServerException(errorMessage);
		}
	}

	/**
	 * Linear search of AuditConstants.COMPATIBLE_VERSIONS that stops at the first equal entry. A
	 * null version never matches because equals is called on the list entries.
	 */
	private boolean isCompatibleVersion(String dbVersion)
	{
		boolean compatible = false;
		// The loop condition includes !compatible, so the scan stops right after a match.
		for (int idx = 0; (idx < AuditConstants.COMPATIBLE_VERSIONS.length) && !compatible; ++idx) {
			compatible = AuditConstants.COMPATIBLE_VERSIONS[idx].equals(dbVersion);
		}
		return compatible;
	}

	/**
	 * Merges the remaining records in order: SSH keys, certificates, partners, transactions, stale
	 * partner removal, optional job suspension, then scheduling. Every step runs even after an
	 * earlier one failed. The exception thrown at the end is whichever was caught last.
	 * Transaction merge reports failure through getMergeException rather than by throwing.
	 */
	private void mergeAll(BackupData backupData, ClientConnection connection, boolean checkUserConnections, boolean suspendJobs, StringBuffer report) throws CertificateOperationException
	{
		CertificateOperationException		firstException = null;
		try {
			userManager.mergeKeys(backupData.getSshKeys(), connection, checkUserConnections, report);
		} catch (CertificateOperationException coex) {
			firstException = coex;
		}

		try {
			certificateManager.mergeCertificates(backupData.getCertificates(), connection, checkUserConnections, report);
		} catch (CertificateOperationException coex) {
			firstException = coex;
		}

		try {
			partnerManager.importPartners(backupData.getPartners(), connection, checkUserConnections, report);
		} catch (CertificateOperationException coex) {
			firstException = coex;
		}

		// The returned list holds the merged transactions; the suspension and scheduling below
		// work only on these.
		List transactions = transactionManager.mergeTransactions(backupData.getTransactions(), connection, checkUserConnections, report);
		if (transactionManager.getMergeException() != null) {
			firstException = transactionManager.getMergeException();
		}

		try {
			partnerManager.removeStalePartners(connection);
		} catch (CertificateOperationException coex) {
			firstException = coex;
		}

		//Suspend the merged jobs according to license
		if (suspendJobs && licenseManager.isFeatureEnabled(FeatureFlag.JOB_SUSPENSION) && (transactions != null)) {
			// Suspension happens only when the caller asked for it, the feature is enabled and the
			// merge returned a list.
			Iterator iterator = transactions.iterator();
			while (iterator.hasNext()) {
				try {
					jobScheduler.suspendEntity((CertificateInfo)iterator.next(), connection);
				} catch (CertificateOperationException coex) {
					firstException = coex;
				}
			}
		}

		//Schedule the merged transactions
		Iterator iterator = transactions.iterator();
		// Every merged transaction is scheduled, including those just suspended.
		while (iterator.hasNext()) {
			jobScheduler.scheduleTransaction((KeyReference)iterator.next());
		}

		if (firstException != null) {
			throw firstException;
		}
	}

	/**
	 * Checks license capacity, then merges PGP keys only; SSH keys are merged later in mergeAll
	 * but are counted here. Example: maxKeys 10, 4 PGP and 3 SSH keys live, and the file holds 5
	 * PGP keys of which 2 exist plus 1 new SSH key. That makes 4 to add and 4+4+3=11 > 10, so the
	 * merge is refused.
	 */
	private void mergeKeys(BackupData backupData, ClientConnection connection, boolean checkUserConnections, StringBuffer report) throws ServerException
	{
		//Check key capacity before adding keys from the merge
		if (!licenseManager.isUnlimited()) {
			// Keys whose id already exists are not counted, since merging them adds nothing.
			int maxKeys = licenseManager.getMaxKeys();
			//Check AEK keys
			int numAeks = sshKeyManager.getKeyCount();
			int numKeysToAdd = 0;
			Iterator iterator = backupData.getPgpKeys().iterator();
			while (iterator.hasNext()) {
				PgpKey key = (PgpKey)iterator.next();
				if (sshKeyManager.getKey(key.getId()) == null) {
					++numKeysToAdd;
				}
			}
			//Check user keys
			int numUserKeys = userManager.getKeyCount();
			iterator = backupData.getSshKeys().iterator();
			while (iterator.hasNext()) {
				SshKey key = (SshKey)iterator.next();
				if (userManager.getKey(key.getId()) == null) {
					++numKeysToAdd;
				}
			}
			// An unlimited license skips this check entirely.
			if ((numAeks + numKeysToAdd + numUserKeys) > maxKeys) {
				StringBuilder errorMsg = new StringBuilder("The merge file contains ");
				errorMsg.append(Integer.toString(numKeysToAdd));
				errorMsg.append(" new keys. If added to the ");
				errorMsg.append(Integer.toString((numAeks + numUserKeys)));
				errorMsg.append(" keys already in the DB the total number of keys would exceed what the ");
				errorMsg.append("current license allows (");
				errorMsg.append(Integer.toString(maxKeys));
				errorMsg.append(")");
				throw new ServerException(errorMsg.toString());
			}
		}

		//Merge PGP keys
		sshKeyManager.mergeKeys(backupData.getPgpKeys(), connection, checkUserConnections, report);
	}

	private void restoreKeys(BackupData backupData, ClientConnection connection) throws ServerException
	{
		//Check key capacity for total number of keys being restored
		int numKeysToRestore = Math.max(backupData.getKeyCount(), backupData.getKeyPairCount());
		int maxKeys = licenseManager.getMaxKeys();
		// The larger of the key count and key pair count is checked; maxKeys is used only in the
		// message. Example: counts 12 and 8 check 12. Only PGP keys are restored after this.
		if (!licenseManager.allowsKeyCount(numKeysToRestore)) {
			String errorMsg = "Transaction datastore restore file contains more keys (" + Integer.toString(numKeysToRestore) + ") than the current license allows (" + Integer.toString(maxKeys) + ")";
			throw new ServerException(errorMsg);
		}
		//Restore PGP keys
		sshKeyManager.restoreKeys(backupData.getPgpKeys(), connection);
	}

	/**
	 * Restores SSH keys, certificates, partners and transactions, then job state and stale partner
	 * removal. Each step runs even after an earlier failure, and the last caught exception is
	 * thrown at the end.
	 */
	private void restoreAll(BackupData backupData, ClientConnection connection) throws CertificateOperationException
	{
		CertificateOperationException firstException = null;
		try {
			userManager.restoreKeys(backupData.getSshKeys(), connection);
		} catch (CertificateOperationException coex) {
			firstException = coex;
		}

		try {
			certificateManager.restoreCertificates(backupData.getCertificates(), connection);
		} catch (CertificateOperationException coex) {
			firstException = coex;
		}

		try {
			partnerManager.restorePartners(backupData.getPartners(), connection);
		} catch (CertificateOperationException coex) {
			firstException = coex;
		}

		try {
			transactionManager.restoreTransactions(backupData.getTransactions(), connection);
		} catch (CertificateOperationException coex) {
			firstException = coex;
		}

		//Restore job state including scheduling according to license
		if (licenseManager.isFeatureEnabled(FeatureFlag.JOB_SUSPENSION) && (backupData.getJobStates() != null)) {
			// Job suspension state is restored only when the license feature is enabled and the
			// backup contains such state.
			jobScheduler.restoreSuspensionState(backupData.getJobStates());
		}

		try {
			// Runs after partners and transactions are both back in place, so it sees the restored
			// set.
			partnerManager.removeStalePartners(connection);
		} catch (CertificateOperationException coex) {
			firstException = coex;
		}

		// Thrown only after every step, including stale partner removal, has run.
		if (firstException != null) {
			throw firstException;
		}
	}

	//Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased and never fails at runtime, so the original exception, checked
		// or not, propagates unchanged; callers write throw sneakyThrow(x) so the compiler knows
		// the path ends there.
		throw (T) thrown;
	}
}
