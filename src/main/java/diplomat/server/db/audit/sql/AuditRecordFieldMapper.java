/*
 * Converts an audit record to and from per-column string values for SQL storage, using uppercase
 * column names that are matched case-insensitively. getField reads the record and returns one
 * column's text, or null when that column does not apply to the job as configured. setField parses
 * a column string back into the matching typed setter and does nothing for null values. setValue
 * and getValue are the generic FieldAccessor entry points; they cast the object to AuditRecord and
 * delegate. Both directions must agree on each column's string format: booleans and ints go
 * through the SqlUtils helper pairs, dates through dateToString/parseDate, and enums through
 * toString/fromString.
 */
package diplomat.server.db.audit.sql;

import diplomat.common.AuditRecord;
import diplomat.model.DeliveryType;
import diplomat.common.PollingType;
import diplomat.common.PartnerType;
import diplomat.common.EncryptionType;
import diplomat.model.PagingLevel;
import diplomat.model.ClientServerType;
import diplomat.model.Direction;
import diplomat.common.FileFormat;
import diplomat.model.ServerType;
import diplomat.model.ConnectionType;
import diplomat.model.EmailRecipients;
import diplomat.model.JobCompletionStatus;
import diplomat.server.db.sql.FieldAccessor;
import diplomat.server.db.sql.SqlUtils;

import java.sql.SQLException;

/**
 * Maps audit record fields to and from their database column values.
 */
public class AuditRecordFieldMapper implements FieldAccessor
{
	/**
	 * Returns the stored text for one column, or null when the column is unknown or gated off by
	 * the record's other settings. The flags are derived once at the top of the call, whatever
	 * column is asked for, and the long else-if chain then picks the first name that matches. Many
	 * branches nest conditions, so a single false flag anywhere in the chain yields null. A caller
	 * writing a full row calls this once per column with the same record.
	 */
	public String getField(AuditRecord audit, String columnName)
	{

		// COMMON FLAGS //
		ConnectionType stc = audit.getSourceTransportMethod();
		// Transport types of both ends, used by the connection sections to decide which server,
		// account, directory and file fields apply to FTP, remote directory, email or file system
		// transport.
		ConnectionType dtc = audit.getDestTransportMethod();

		// Did source connection attempt to archive
		boolean archive 	= audit.isArchive();
		// True only when both archive flags hold. For example, archive false with zip true gives
		// false here, so ARCHIVE_ZIP_FILENAME is null, and ARCHIVE_ZIP is null as well because it
		// is gated on archive alone.
		boolean archiveZip 	= archive && audit.isArchiveZip();

		// Did source connection attempt to archive to primary archive location
		boolean primaryArchive		= audit.isPrimaryArchive();
		// Same pairing as archiveZip but for the primary archive location; it gates only
		// PRIMARY_ARCHIVE_ZIP_FILENAME.
		boolean primaryArchiveZip	= primaryArchive && audit.isPrimaryArchiveZip();

		// Is outbound?
		boolean outbound = ( audit.getTransactionType() == Direction.OUTBOUND );

		// Was inbound schedule in months or days? - used for persistent audit polling
		boolean monthsOrDays = (audit.getPollingFrequency() == PollingType.MONTHS || audit.getPollingFrequency() == PollingType.DAYS);

		//One additional business email?
		boolean businessEmail = audit.isBusinessEmail();

		//One additional it email?
		boolean itEmail = audit.isItEmail();


		// Is paging type not set to NO_PAGING?
		boolean paging = (audit.getPagingType() != DeliveryType.NO_PAGING );

		// Is paging type not set to NO_PAGING AND is pagingAttempted true and pagingSuccessful true?
		boolean pagingSucceeded = (paging && audit.isPagingAttempted()) && audit.isPagingSuccessful();
		// FILE paging is tested on its own, without the paging flag. The FILE branches below still require
		// pagingSucceeded, which already implies paging.
		boolean filePaging = (audit.getPagingType()==DeliveryType.FILE);

		// Was the job run now, or by a third party?
		boolean runNow = audit.isRunNow();
		// runNow and thirdParty together gate the polling columns. A job that is either run
		// immediately or run by a third party stores no polling frequency, interval, retries or
		// attempts.
		boolean thirdParty = audit.isThirdParty();

		// Is there a PRE command?
		boolean preCommand =  (audit.getPreCommand() != null && audit.getPreCommand().length() > 0);
		// Is there a POST command?
		boolean postCommand =  (audit.getPostCommand() != null && audit.getPostCommand().length() > 0);

		// Is client server active?
		boolean clientServer = audit.isClientServer();
		// Is encryption from openPGP?
		boolean openPgp= ( audit.getEncryptDecryptType() == EncryptionType.OPENPGP);
		// Is PGP encryption/decryption true?
		boolean encryptDecrypt=audit.isEncryptDecrypt();
		// Is PGP signature authentication true?
		boolean signAuthenticate=audit.isSignAuthenticate();
		// Is PGP encryption type == PGP_ARCHIVE or SDA?
		boolean archiveOrSda = (audit.getEncryptDecryptType() == EncryptionType.PGP_ARCHIVE || audit.getEncryptDecryptType() == EncryptionType.SDA);




		//
		// //  Initialize common variables and set values
		//
		String s=null;

		// Persistent Audit Job Identification
		if (columnName.equalsIgnoreCase("JOB_AUDIT_ID"))
			{
			// Identification fields are written as-is with no gating, so a null value from the
			// record is stored as null.
			s = audit.getJobAuditId();
			}
		else if (columnName.equalsIgnoreCase("VERSION"))
			{
			s = audit.getVersion();
			}
		else if (columnName.equalsIgnoreCase("BUILD_NUMBER"))
			{
			s = audit.getBuildNumber();
			}
		else if (columnName.equalsIgnoreCase("OS_VERSION"))
			{
			s = audit.getOsVersion();
			}
		else if (columnName.equalsIgnoreCase("TRANSACTION_ID"))
			{
			s = audit.getTransactionId();
			}
		else if (columnName.equalsIgnoreCase("TRANSACTION_TYPE"))
			{
			// Enum columns are written with toString and read back in setField with the same
			// enum's fromString, so the two must stay in step if either enum changes its text.
			s = audit.getTransactionType().toString();
			}
		else if (columnName.equalsIgnoreCase("STATUS"))
			{
			s = audit.getStatus().toString();
			}
		else if (columnName.equalsIgnoreCase("STATUS_REASON"))
			{
			s = audit.getStatusReason();
			}
		else if (columnName.equalsIgnoreCase("OVERWRITE"))
			{
			// Booleans are written with SqlUtils.booleanToString and read with
			// SqlUtils.parseBoolean. Changing one without the other would make stored flags read
			// back wrong.
			s = SqlUtils.booleanToString(audit.isOverwrite());
			}
		else if (columnName.equalsIgnoreCase("DELETE_SOURCE"))
			{
			s = SqlUtils.booleanToString(audit.isDeleteSource());
			}
		else if (columnName.equalsIgnoreCase("LOG_LOCATION"))
			{
			s = audit.getLogLocation();
			}
		else if (columnName.equalsIgnoreCase("LOG_FILENAME"))
			{
			s = audit.getLogFilename();
			}
		else if (columnName.equalsIgnoreCase("ARCHIVE"))
			{
			s = SqlUtils.booleanToString(audit.isArchive());
			}
		else if (columnName.equalsIgnoreCase("ARCHIVE_FILE_TYPE"))
			{
			// Archive details are written only when archiving is on. For a job without archiving,
			// all four archive detail columns store null rather than stale values.
			s = (archive)? audit.getArchiveFileType().toString(): null;
			}
		else if (columnName.equalsIgnoreCase("ARCHIVE_LOCATION"))
			{
			s= (archive)? audit.getArchiveLocation(): null;
			}
		else if (columnName.equalsIgnoreCase("ARCHIVE_ZIP"))
			{
			s= (archive)? SqlUtils.booleanToString(audit.isArchiveZip()): null;
			}
		else if (columnName.equalsIgnoreCase("ARCHIVE_ZIP_FILENAME"))
			{
			// Needs archiveZip, which is archive and zip combined, not just the zip flag.
			s= (archiveZip)? audit.getArchiveZipFilename():null;
			}
		else if (columnName.equalsIgnoreCase("PRIMARY_ARCHIVE"))
			{
			s= SqlUtils.booleanToString(audit.isPrimaryArchive());
			}
		else if (columnName.equalsIgnoreCase("PRIMARY_ARCHIVE_FILE_TYPE"))
			{
			s= (primaryArchive)? audit.getPrimaryArchiveFileType().toString():null;
			}
		else if (columnName.equalsIgnoreCase("PRIMARY_ARCHIVE_LOCATION"))
			{
			s= (primaryArchive)? audit.getPrimaryArchiveLocation():null;
			}
		else if (columnName.equalsIgnoreCase("PRIMARY_ARCHIVE_ZIP"))
			{
			s= (primaryArchive)? SqlUtils.booleanToString(audit.isPrimaryArchiveZip()):null;
			}
		else if (columnName.equalsIgnoreCase("PRIMARY_ARCHIVE_ZIP_FILENAME"))
			{
			// Mirrors ARCHIVE_ZIP_FILENAME for the primary archive and requires both
			// primaryArchive and primaryArchiveZip.
			s= (primaryArchiveZip)? audit.getPrimaryArchiveZipFilename():null;
			}


		// Source Connection Audit Section
		else if (columnName.equalsIgnoreCase("START_TIME"))
			{
			// Times are formatted by SqlUtils.dateToString and parsed back in setField by
			// SqlUtils.parseDate, so both helpers must use the same format.
			s= SqlUtils.dateToString(audit.getStartTime());
			}
		else if (columnName.equalsIgnoreCase("END_TIME"))
			{
			s= SqlUtils.dateToString(audit.getEndTime());
			}
		else if (columnName.equalsIgnoreCase("SOURCE_PARTNER_ID"))
			{
			s= audit.getSourcePartnerId();
			}
		else if (columnName.equalsIgnoreCase("SOURCE_PARTNER_TYPE"))
			{
			// The partner type is stored only for saved partners; unsaved partners keep only their
			// id.
			s= (audit.isSourcePartnerSaved())? audit.getSourcePartnerType().toString():null;
			}
		else if (columnName.equalsIgnoreCase("SOURCE_PARTNER_SAVED"))
			{
			s= SqlUtils.booleanToString(audit.isSourcePartnerSaved());
			}

		else if (columnName.equalsIgnoreCase("SOURCE_TRANSPORT_METHOD"))
			{
			// Stores the transport name with " PGP" appended when the source is PGP-enabled.
			// setField splits that suffix back off into the sourcePgp flag, so this text format is
			// shared by both directions.
			s= audit.getSourceTransportMethod().toString() + ((audit.isSourcePgp())? " PGP":"");
			}
		else if (columnName.equalsIgnoreCase("SOURCE_SERVER_ADDRESS"))
			{
			// Address and port apply to FTP, remote directory and email transports; a file-system
			// source stores null for both.
			s= (stc.isFtp() || stc.isRemoteDirectory() || stc.isEmail())? audit.getSourceServerAddress():null;
			}
		else if (columnName.equalsIgnoreCase("SOURCE_SERVER_PORT"))
			{
			s= (stc.isFtp() || stc.isRemoteDirectory() || stc.isEmail())? SqlUtils.intToString(audit.getSourceServerPort()):null;
			}
		else if (columnName.equalsIgnoreCase("SOURCE_SERVER_ACCOUNT"))
			{
			String tmp = audit.getSourceServerAccount();
			// An empty or null account stores null before the transport check is made, so an empty
			// string is never written.
			if(tmp!=null && tmp.length()>0)
				{
				// Unlike the address, the account is excluded for SFTP: an FTP type that is also
				// SFTP stores null here, while remote directory and email still store the account.
				s= (stc.isFtp() && !stc.isSftp()) || stc.isRemoteDirectory() || stc.isEmail()?tmp:null;
				}
			else
				s=null;
			}
		else if (columnName.equalsIgnoreCase("SOURCE_SERVER_DIRECTORY"))
			{
			String tmp = audit.getSourceServerDirectory();
			if(tmp!=null && tmp.length()>0)
				{
				// The directory applies to FTP, including SFTP, and to remote directory, but not
				// to email, which does take an address and account.
				s= (stc.isFtp() || stc.isRemoteDirectory())?tmp:null;
				}
			else
				s=null;
			}
		else if (columnName.equalsIgnoreCase("SOURCE_SERVER_TYPE"))
			{
			// Server type and passive mode apply only to plain FTP; any SFTP connection stores
			// null for both.
			s= (stc.isFtp() && !stc.isSftp())? audit.getSourceServerType().toString():null;
			}
		else if (columnName.equalsIgnoreCase("SOURCE_SERVER_PASSIVE"))
			{
			s= (stc.isFtp() && !stc.isSftp())? SqlUtils.booleanToString(audit.isSourceServerPassive()):null;
			}
		else if (columnName.equalsIgnoreCase("SOURCE_FILE_LOCATION"))
			{
			// The local file location applies only to file-system transports, complementing the
			// server fields above.
			s= (stc.isFileSystem())? audit.getSourceFileLocation():null;
			}


		// Destination Connection Audit Section
		else if (columnName.equalsIgnoreCase("DEST_PARTNER_ID"))
			{
			s= audit.getDestPartnerId();
			}
		else if (columnName.equalsIgnoreCase("DEST_PARTNER_TYPE"))
			{
			s= (audit.isDestPartnerSaved())? audit.getDestPartnerType().toString():null;
			}
		else if (columnName.equalsIgnoreCase("DEST_PARTNER_SAVED"))
			{
			s= SqlUtils.booleanToString(audit.isDestPartnerSaved());
			}
		else if (columnName.equalsIgnoreCase("DEST_TRANSPORT_METHOD"))
			{
			// Destination columns mirror the source section with dtc in place of stc, including
			// the " PGP" suffix that setField strips back into destPgp.
			s= audit.getDestTransportMethod().toString() + ((audit.isDestPgp())? " PGP":"");
			}
		else if (columnName.equalsIgnoreCase("DEST_SERVER_ADDRESS"))
			{
			s= (dtc.isFtp() || dtc.isRemoteDirectory() || dtc.isEmail())? audit.getDestServerAddress():null;
			}
		else if (columnName.equalsIgnoreCase("DEST_SERVER_PORT"))
			{
			s= (dtc.isFtp() || dtc.isRemoteDirectory() || dtc.isEmail())? SqlUtils.intToString(audit.getDestServerPort()):null;
			}
		else if (columnName.equalsIgnoreCase("DEST_SERVER_ACCOUNT"))
			{
			String tmp = audit.getDestServerAccount();
			if(tmp!=null && tmp.length()>0)
				{
				s= (dtc.isFtp() && !dtc.isSftp()) || dtc.isRemoteDirectory() || dtc.isEmail()?tmp:null;
				}
			else
				s=null;
			}
		else if (columnName.equalsIgnoreCase("DEST_SERVER_DIRECTORY"))
			{
			String tmp = audit.getDestServerDirectory();
			if(tmp!=null && tmp.length()>0)
				{
				s= (dtc.isFtp() || dtc.isRemoteDirectory())?tmp:null;
				}
			else
				s=null;
			}
		else if (columnName.equalsIgnoreCase("DEST_RECIPIENT_ADDRESS"))
			{
			// No else branch is needed: s was initialised to null, so a non-email destination
			// stores null for the recipient address and subject.
			if (dtc.isEmail())
				s= audit.getDestRecipientAddress();
			}
		else if (columnName.equalsIgnoreCase("DEST_RECIPIENT_SUBJECT"))
			{
			if (dtc.isEmail())
				s= audit.getDestRecipientSubject();
			}
		else if (columnName.equalsIgnoreCase("DEST_SERVER_TYPE"))
			{
			s= (dtc.isFtp() && !dtc.isSftp())? audit.getDestServerType().toString():null;
			}
		else if (columnName.equalsIgnoreCase("DEST_SERVER_PASSIVE"))
			{
			s= (dtc.isFtp() && !dtc.isSftp())? SqlUtils.booleanToString(audit.isDestServerPassive()):null;
			}
		else if (columnName.equalsIgnoreCase("DEST_FILE_LOCATION"))
			{
			s= (dtc.isFileSystem())? audit.getDestFileLocation():null;
			}


		// Encryption and Security keys (PGP) Audit Section
		else if (columnName.equalsIgnoreCase("ENCRYPT_DECRYPT"))
			{
			s= SqlUtils.booleanToString(audit.isEncryptDecrypt());
			}
		else if (columnName.equalsIgnoreCase("SIGN_AUTHENTICATE"))
			{
			s= SqlUtils.booleanToString(audit.isSignAuthenticate());
			}
		else if (columnName.equalsIgnoreCase("ASCII_ARMORING"))
			{
			s= SqlUtils.booleanToString(audit.isAsciiArmoring());
			}
		else if (columnName.equalsIgnoreCase("CANONICAL_TEXT"))
			{
			// Canonical text and compression are stored only for outbound transactions; inbound
			// rows store null for both.
			s= (outbound)? SqlUtils.booleanToString(audit.isCanonicalText()):null;
			}
		else if (columnName.equalsIgnoreCase("COMPRESSION"))
			{
			s= (outbound)? SqlUtils.booleanToString(audit.isCompression()):null;
			}
		else if (columnName.equalsIgnoreCase("SOURCE_FTP_MODE"))
			{
			// The FTP mode is gated on isFtp alone, so unlike server type and passive it is also
			// stored for SFTP connections.
			s= (stc.isFtp())? audit.getSourceFtpMode().toString():null;
			}
		else if (columnName.equalsIgnoreCase("DEST_FTP_MODE"))
			{
			s= (dtc.isFtp())? audit.getDestFtpMode().toString():null;
			}
		
		// General Job Execution Audit Section
		else if (columnName.equalsIgnoreCase("RUN_NOW"))
			{
			s= SqlUtils.booleanToString(audit.isRunNow());
			}
		else if (columnName.equalsIgnoreCase("THIRD_PARTY"))
			{
			s= SqlUtils.booleanToString(audit.isThirdParty());
			}
		else if (columnName.equalsIgnoreCase("SCRIPT_ARGUMENT1"))
			{
			// Script arguments have mixed types: 1 is written as an int, 3 and 5 as booleans, and
			// 2, 4 and 6 as plain strings. setField parses each one with the matching helper. All
			// six are null unless the job runs as third party.
			s= (thirdParty)? SqlUtils.intToString(audit.getScriptArgument1()):null;
			}
		else if (columnName.equalsIgnoreCase("SCRIPT_ARGUMENT2"))
			{
			s= (thirdParty)? audit.getScriptArgument2():null;
			}
		else if (columnName.equalsIgnoreCase("SCRIPT_ARGUMENT3"))
			{
			s= (thirdParty)? SqlUtils.booleanToString(audit.isScriptArgument3()):null;
			}
		else if (columnName.equalsIgnoreCase("SCRIPT_ARGUMENT4"))
			{
			s= (thirdParty)? audit.getScriptArgument4():null;
			}
		else if (columnName.equalsIgnoreCase("SCRIPT_ARGUMENT5"))
			{
			s= (thirdParty)? SqlUtils.booleanToString(audit.isScriptArgument5()):null;
			}
		else if (columnName.equalsIgnoreCase("SCRIPT_ARGUMENT6"))
			{
			s= (thirdParty)? audit.getScriptArgument6():null;
			}

		else if (columnName.equalsIgnoreCase("POLLING_FREQUENCY"))
			{
			// Polling frequency and interval are stored only for scheduled jobs, meaning neither
			// run-now nor third-party.
			s= (!thirdParty && !runNow)? audit.getPollingFrequency().toString():null;
			}
		else if (columnName.equalsIgnoreCase("POLLING_INTERVAL"))
			{
			s= (!thirdParty && !runNow)? SqlUtils.intToString(audit.getPollingInterval()):null;
			}
		else if (columnName.equalsIgnoreCase("NUMBER_RETRIES"))
			{
			// Retries and total attempts also need a frequency of MONTHS or DAYS. For example, a
			// scheduled job polling by DAYS stores them, while any other frequency stores null.
			s= (!thirdParty && !runNow  && monthsOrDays)? SqlUtils.intToString(audit.getNumberRetries()):null;
			}
		else if (columnName.equalsIgnoreCase("TOTAL_ATTEMPTS"))
			{
			s= (!thirdParty && !runNow && monthsOrDays)? SqlUtils.intToString(audit.getTotalAttempts()):null;
			}


		// Business and It Email Info Audit Section
		else if (columnName.equalsIgnoreCase("BUSINESS_EMAIL"))
			{
			s= SqlUtils.booleanToString(audit.isBusinessEmail());
			}
		else if (columnName.equalsIgnoreCase("BUSINESS_EMAIL_ADDRESSES"))
			{
			// Address lists are stored only when the matching email flag is set, so turning the
			// flag off also drops the addresses from the row.
			s= (businessEmail)? audit.getBusinessEmailAddresses():null;
			}
		else if (columnName.equalsIgnoreCase("IT_EMAIL"))
			{
			s= SqlUtils.booleanToString(audit.isItEmail());
			}
		else if (columnName.equalsIgnoreCase("IT_EMAIL_ADDRESSES"))
			{
			s= (itEmail)? audit.getItEmailAddresses():null;
			}


		// Paging Info Audit Section
		else if (columnName.equalsIgnoreCase("PAGING_TYPE"))
			{
			// The paging type is written for every record, including NO_PAGING, because the other
			// paging columns are derived from it.
			s= audit.getPagingType().toString();
			}
		else if (columnName.equalsIgnoreCase("PAGING_LEVEL"))
			{
			s= paging? audit.getPagingLevel().toString():null;
			}
		else if (columnName.equalsIgnoreCase("PAGING_PIN"))
			{
			// The PIN needs paging to be on and to have both been attempted and succeeded. For
			// example, paging EMAIL, attempted true, successful false gives null.
			s= paging?(pagingSucceeded? audit.getPagingPin():null):null;
			}
		else if (columnName.equalsIgnoreCase("PAGING_ATTEMPTED"))
			{
			s= paging? SqlUtils.booleanToString(audit.isPagingAttempted()):null;
			}
		else if (columnName.equalsIgnoreCase("PAGING_SUCCESSFUL"))
			{
			// Success is stored only when paging was attempted. A paging job that never attempted
			// stores the attempted flag but null here, so the two columns stay consistent.
			s= paging? (audit.isPagingAttempted()? SqlUtils.booleanToString(audit.isPagingSuccessful()):null):null;
			}
		else if (columnName.equalsIgnoreCase("PAGING_EMAIL_ADDRESS"))
			{
			// Paging Type equals EMAIL?
			boolean emailPaging = (audit.getPagingType()==DeliveryType.EMAIL);
			// The email address is kept only for EMAIL paging that succeeded; any other paging
			// type stores null even if it succeeded.
			s= (emailPaging && pagingSucceeded)? audit.getPagingEmailAddress():null;
			}
		else if (columnName.equalsIgnoreCase("PRIMARY_PAGING_LOCATION"))
			{
			// The file locations and filename apply only to FILE paging that succeeded. The outer
			// filePaging test and the inner pagingSucceeded test must both pass.
			s= filePaging?(pagingSucceeded? audit.getPrimaryPagingLocation():null):null;
			}
		else if (columnName.equalsIgnoreCase("SECONDARY_PAGING_LOCATION"))
			{
			s= filePaging?(pagingSucceeded? audit.getSecondaryPagingLocation():null):null;
			}
		else if (columnName.equalsIgnoreCase("PAGING_FILENAME"))
			{
			s= filePaging?(pagingSucceeded? audit.getPagingFilename():null):null;
			}



		// Pre and Post Command Audit Section
		else if (columnName.equalsIgnoreCase("PRE_COMMAND"))
			{
			// A command counts as present only when it is non-null and non-empty, so an empty
			// command stores null for all four of its columns.
			s=  (preCommand)? audit.getPreCommand():null;
			}
		else if (columnName.equalsIgnoreCase("PRE_COMMAND_ATTEMPTED"))
			{
			s= (preCommand)? SqlUtils.booleanToString(audit.isPreCommandAttempted()):null;
			}
		else if (columnName.equalsIgnoreCase("PRE_COMMAND_RTRN_CODE"))
			{
			// The return code is stored only when the command was attempted; a configured but
			// unattempted command stores null here.
			s= (preCommand)?(audit.isPreCommandAttempted()?SqlUtils.intToString(audit.getPreCommandReturnCode()):null):null;
			}
		else if (columnName.equalsIgnoreCase("PRE_COMMAND_FAILURE_OVERRIDE"))
			{
			s= (preCommand)? SqlUtils.booleanToString(audit.isPreCommandFailureOverride()):null;
			}

		else if (columnName.equalsIgnoreCase("POST_COMMAND"))
			{
			s=  (postCommand)? audit.getPostCommand():null;
			}
		else if (columnName.equalsIgnoreCase("POST_COMMAND_ATTEMPTED"))
			{
			s= (postCommand)? SqlUtils.booleanToString(audit.isPostCommandAttempted()):null;
			}
		else if (columnName.equalsIgnoreCase("POST_COMMAND_RTRN_CODE"))
			{
			// Post-command columns follow the same rules as the pre-command ones: present command
			// first, then attempted for the return code.
			s= (postCommand)?(audit.isPostCommandAttempted()?SqlUtils.intToString(audit.getPostCommandReturnCode()):null):null;
			}
		else if (columnName.equalsIgnoreCase("POST_COMMAND_FAILURE_OVERRIDE"))
			{
			s= (postCommand)? SqlUtils.booleanToString(audit.isPostCommandFailureOverride()):null;
			}


		// Client Server Audit Section
		else if (columnName.equalsIgnoreCase("CL_SERVER"))
			{
			s= SqlUtils.booleanToString(audit.isClientServer());
			}
		else if (columnName.equalsIgnoreCase("CL_SERVER_TYPE"))
			{
			// This column is written with getName rather than toString, while setField reads it
			// with ClientServerType.fromString, so that method must accept the name form.
			s= clientServer?audit.getClientServerType().getName():null;
			}
		else if (columnName.equalsIgnoreCase("CL_SERVER_LOCATION"))
			{
			s= clientServer?audit.getClientServerLocation():null;
			}

		else if (columnName.equalsIgnoreCase("CL_CONFIGURATION_FILE"))
			{
			s= clientServer?audit.getClientConfigurationFile():null;
			}
		else if (columnName.equalsIgnoreCase("CL_ENCRYPT_DECRYPT_TYPE"))
			{
			// The encryption type is stored whenever client-server is on, while the key columns
			// below also depend on direction and on the type being OPENPGP.
			s= clientServer?audit.getEncryptDecryptType().toString():null;
			}
		else if (columnName.equalsIgnoreCase("CL_ENCRYPTION_KEY_ID"))
			{
			// The encryption key id needs client-server, outbound, OPENPGP and encrypt/decrypt all
			// true; any false condition yields null.
			s= (clientServer?(outbound?(openPgp?(encryptDecrypt?audit.getEncryptionKeyId():null):null):null):null);
			}
		else if (columnName.equalsIgnoreCase("CL_SIGN_VERIFY_KEY_ID"))
			{
			// Under client-server, OPENPGP and sign/authenticate, the direction decides. Inbound
			// stores the key id unconditionally. Outbound stores it only when the default
			// signature key is not used, because the default replaces the explicit key.
			s= (clientServer?(openPgp?(signAuthenticate?((outbound?(!audit.isUseDefaultSignatureKey()?audit.getSignVerifyKeyId():null):audit.getSignVerifyKeyId())):null):null):null);
			}
		else if (columnName.equalsIgnoreCase("CL_INC_DFLT_ENCRYPT_KEY"))
			{
			// Same gating as CL_ENCRYPTION_KEY_ID; the include-default flag is only meaningful
			// when an outbound OpenPGP encryption happens.
			s= (clientServer?(outbound?(openPgp?(encryptDecrypt?SqlUtils.booleanToString(audit.isIncludeDefaultEncryptKey()):null):null):null):null);
			}
		else if (columnName.equalsIgnoreCase("CL_USE_DFLT_SIG_KEY"))
			{
			// Writes the flag only when it is true; a false flag gives null. A stored row
			// therefore never holds the false form of this column.
			s= (clientServer?(outbound?(openPgp?(signAuthenticate?(audit.isUseDefaultSignatureKey()?SqlUtils.booleanToString(audit.isUseDefaultSignatureKey()):null):null):null):null):null);
			}
		else if (columnName.equalsIgnoreCase("CL_DISCARD_PATHS"))
			{
			// Discard-paths is stored only for outbound client-server jobs whose encryption type
			// is PGP_ARCHIVE or SDA, and whose client-server type reports supportsDiscardPaths.
			s= (clientServer?(outbound?(archiveOrSda?(audit.getClientServerType().supportsDiscardPaths()?SqlUtils.booleanToString(audit.isDiscardPaths()):null):null):null):null);
			}
		// Null here covers both an unmatched column name and a column gated off by the flags
		// above.
		return s;

	}

	/**
	 * Parses one column string into the record using the same names and formats that getField
	 * writes. Columns are independent, so the order in which a caller applies them does not
	 * matter. An unmatched column name is ignored.
	 */
	public void setField(AuditRecord audit, String columnName, String fieldValue) throws SQLException
	{


			// Null values are skipped entirely, so a column that getField stored as null leaves
			// that field at whatever the record already held.
			if (fieldValue != null)
			{

			// Persistent Audit Job Identification Audit Section
			if (columnName.equalsIgnoreCase("JOB_AUDIT_ID"))
				{
				audit.setJobAuditId(fieldValue);
				}
			else if (columnName.equalsIgnoreCase("VERSION"))
				{
				audit.setVersion(fieldValue);
				}
			else if (columnName.equalsIgnoreCase("BUILD_NUMBER"))
				{
				audit.setBuildNumber(fieldValue);
				}
			else if (columnName.equalsIgnoreCase("OS_VERSION"))
				{
				audit.setOsVersion(fieldValue);
				}
			else if (columnName.equalsIgnoreCase("TRANSACTION_ID"))
				{
				audit.setTransactionId(fieldValue);
				}
			else if (columnName.equalsIgnoreCase("TRANSACTION_TYPE"))
				{
				// Enum columns are read with each enum's fromString, the inverse of the toString
				// used when writing.
				audit.setTransactionType(Direction.fromString(fieldValue));
				}
			else if (columnName.equalsIgnoreCase("STATUS"))
				{
				audit.setStatus(JobCompletionStatus.fromString(fieldValue));
				}
			else if (columnName.equalsIgnoreCase("STATUS_REASON"))
				{
				audit.setStatusReason(fieldValue);
				}
			else if (columnName.equalsIgnoreCase("OVERWRITE"))
				{
				// Boolean columns go through SqlUtils.parseBoolean, the counterpart of
				// booleanToString in getField.
				audit.setOverwrite(SqlUtils.parseBoolean(fieldValue));
				}
			else if (columnName.equalsIgnoreCase("DELETE_SOURCE"))
				{
			audit.setDeleteSource(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("LOG_LOCATION"))
			{
			audit.setLogLocation(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("LOG_FILENAME"))
			{
			audit.setLogFilename(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("ARCHIVE"))
			{
			audit.setArchive(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("ARCHIVE_FILE_TYPE"))
			{
			audit.setArchiveFileType(EmailRecipients.fromString(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("ARCHIVE_LOCATION"))
			{
			audit.setArchiveLocation(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("ARCHIVE_ZIP"))
			{
			audit.setArchiveZip(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("ARCHIVE_ZIP_FILENAME"))
			{
			audit.setArchiveZipFilename(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("PRIMARY_ARCHIVE"))
			{
			audit.setPrimaryArchive(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("PRIMARY_ARCHIVE_FILE_TYPE"))
			{
			audit.setPrimaryArchiveFileType(EmailRecipients.fromString(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("PRIMARY_ARCHIVE_LOCATION"))
			{
			audit.setPrimaryArchiveLocation(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("PRIMARY_ARCHIVE_ZIP"))
			{
			audit.setPrimaryArchiveZip(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("PRIMARY_ARCHIVE_ZIP_FILENAME"))
			{
			audit.setPrimaryArchiveZipFilename(fieldValue);
			}


		// Source Connection Audit Section
		else if (columnName.equalsIgnoreCase("START_TIME"))
			{
			// Both times use SqlUtils.parseDate, matching the dateToString format written by
			// getField.
			audit.setStartTime(SqlUtils.parseDate(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("END_TIME"))
			{
			audit.setEndTime(SqlUtils.parseDate(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("SOURCE_PARTNER_ID"))
			{
			audit.setSourcePartnerId(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("SOURCE_PARTNER_TYPE"))
			{
			audit.setSourcePartnerType(PartnerType.fromString(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("SOURCE_PARTNER_SAVED"))
			{
			audit.setSourcePartnerSaved(SqlUtils.parseBoolean(fieldValue));
			}

		else if (columnName.equalsIgnoreCase("SOURCE_TRANSPORT_METHOD"))
			{
			// Finds the first occurrence of "PGP" anywhere in the value. Any value containing
			// those letters sets the PGP flag and is cut at that point.
			int index = fieldValue.indexOf("PGP");
			if (index == -1)
				{
				audit.setSourcePgp(false);
				}
			else
				{
				audit.setSourcePgp(true);
				// Strips the suffix that getField appended. For example, "FTP PGP" finds PGP at
				// index 4, substring(0, 4) gives "FTP ", and trim gives "FTP" for
				// ConnectionType.fromString.
				fieldValue = fieldValue.substring(0, index).trim();
				}
			audit.setSourceTransportMethod(ConnectionType.fromString(fieldValue));

			}
		else if (columnName.equalsIgnoreCase("SOURCE_SERVER_ADDRESS"))
			{
			audit.setSourceServerAddress(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("SOURCE_SERVER_PORT"))
			{
			// Port numbers are parsed with SqlUtils.parseInt, the counterpart of intToString.
			audit.setSourceServerPort(SqlUtils.parseInt(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("SOURCE_SERVER_ACCOUNT"))
			{
			audit.setSourceServerAccount(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("SOURCE_SERVER_DIRECTORY"))
			{
			audit.setSourceServerDirectory(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("SOURCE_SERVER_TYPE"))
			{
			audit.setSourceServerType(ServerType.fromString(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("SOURCE_SERVER_PASSIVE"))
			{
			audit.setSourceServerPassive(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("SOURCE_FILE_LOCATION"))
			{
			audit.setSourceFileLocation(fieldValue);
			}




		// Destination Connection Audit Section
		else if (columnName.equalsIgnoreCase("DEST_PARTNER_ID"))
			{
			audit.setDestPartnerId(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("DEST_PARTNER_TYPE"))
			{
			audit.setDestPartnerType(PartnerType.fromString(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("DEST_PARTNER_SAVED"))
			{
			audit.setDestPartnerSaved(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("DEST_TRANSPORT_METHOD"))
			{
			// Same suffix handling as the source transport. For example, "EMAIL PGP" sets destPgp
			// true and passes "EMAIL" on to ConnectionType.fromString.
			int index = fieldValue.indexOf("PGP");
			if (index == -1)
				{
				audit.setDestPgp(false);
				}
			else
				{
				audit.setDestPgp(true);
				fieldValue = fieldValue.substring(0, index).trim();
				}


			audit.setDestTransportMethod(ConnectionType.fromString(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("DEST_SERVER_ADDRESS"))
			{
			audit.setDestServerAddress(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("DEST_SERVER_PORT"))
			{
			audit.setDestServerPort(SqlUtils.parseInt(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("DEST_SERVER_ACCOUNT"))
			{
			audit.setDestServerAccount(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("DEST_SERVER_DIRECTORY"))
			{
			audit.setDestServerDirectory(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("DEST_RECIPIENT_ADDRESS"))
			{
			audit.setDestRecipientAddress(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("DEST_RECIPIENT_SUBJECT"))
			{
			audit.setDestRecipientSubject(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("DEST_SERVER_TYPE"))
			{
			audit.setDestServerType(ServerType.fromString(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("DEST_SERVER_PASSIVE"))
			{
			audit.setDestServerPassive(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("DEST_FILE_LOCATION"))
			{
			audit.setDestFileLocation(fieldValue);
			}



		// Encryption and Security keys (PGP) Audit Section
		else if (columnName.equalsIgnoreCase("ENCRYPT_DECRYPT"))
			{
			audit.setEncryptDecrypt(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("SIGN_AUTHENTICATE"))
			{
			audit.setSignAuthenticate(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("ASCII_ARMORING"))
			{
			audit.setAsciiArmoring(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("CANONICAL_TEXT"))
			{
			audit.setCanonicalText(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("COMPRESSION"))
			{
			audit.setCompression(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("SOURCE_FTP_MODE"))
			{
			audit.setSourceFtpMode(FileFormat.fromString(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("DEST_FTP_MODE"))
			{
			audit.setDestFtpMode(FileFormat.fromString(fieldValue));
			}

		// General Job Execution Audit Section
		else if (columnName.equalsIgnoreCase("RUN_NOW"))
			{
			audit.setRunNow(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("THIRD_PARTY"))
			{
			audit.setThirdParty(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("SCRIPT_ARGUMENT1"))
			{
			// Argument 1 is parsed as an int and arguments 3 and 5 as booleans, matching the
			// helpers getField used for them; 2, 4 and 6 are stored as raw strings.
			audit.setScriptArgument1(SqlUtils.parseInt(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("SCRIPT_ARGUMENT2"))
			{
			audit.setScriptArgument2(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("SCRIPT_ARGUMENT3"))
			{
			audit.setScriptArgument3(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("SCRIPT_ARGUMENT4"))
			{
			audit.setScriptArgument4(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("SCRIPT_ARGUMENT5"))
			{
			audit.setScriptArgument5(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("SCRIPT_ARGUMENT6"))
			{
			audit.setScriptArgument6(fieldValue);
			}

		else if (columnName.equalsIgnoreCase("POLLING_FREQUENCY"))
			{
			audit.setPollingFrequency(PollingType.fromString(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("POLLING_INTERVAL"))
			{
			// Polling interval, retries and total attempts are all ints and are set only when
			// their columns were stored. getField writes null for run-now, third-party, or
			// non-MONTHS/DAYS jobs.
			audit.setPollingInterval(SqlUtils.parseInt(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("NUMBER_RETRIES"))
			{
			audit.setNumberRetries(SqlUtils.parseInt(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("TOTAL_ATTEMPTS"))
			{
			audit.setTotalAttempts(SqlUtils.parseInt(fieldValue));
			}


		// Business and It Email Info Audit Section
		else if (columnName.equalsIgnoreCase("BUSINESS_EMAIL"))
			{
			audit.setBusinessEmail(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("BUSINESS_EMAIL_ADDRESSES"))
			{
			audit.setBusinessEmailAddresses(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("IT_EMAIL"))
			{
			audit.setItEmail(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("IT_EMAIL_ADDRESSES"))
			{
			audit.setItEmailAddresses(fieldValue);
			}


		// Paging Info Audit Section
		else if (columnName.equalsIgnoreCase("PAGING_TYPE"))
			{
			// No gating is applied when reading: every non-null column is set as-is. The
			// conditional logic lives only in getField, which decides what reaches storage in the
			// first place.
			audit.setPagingType(DeliveryType.fromString(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("PAGING_LEVEL"))
			{
			audit.setPagingLevel(PagingLevel.fromString(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("PAGING_PIN"))
			{
			audit.setPagingPin(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("PAGING_ATTEMPTED"))
			{
			audit.setPagingAttempted(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("PAGING_SUCCESSFUL"))
			{
			audit.setPagingSuccessful(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("PAGING_EMAIL_ADDRESS"))
			{
			audit.setPagingEmailAddress(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("PRIMARY_PAGING_LOCATION"))
			{
			audit.setPrimaryPagingLocation(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("SECONDARY_PAGING_LOCATION"))
			{
			audit.setSecondaryPagingLocation(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("PAGING_FILENAME"))
			{
			audit.setPagingFilename(fieldValue);
			}



		// Pre and Post Command Audit Section
		else if (columnName.equalsIgnoreCase("PRE_COMMAND"))
			{
			// Command text is stored verbatim; getField's non-empty check means an empty command
			// never reaches this branch from a row it wrote.
			audit.setPreCommand(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("PRE_COMMAND_ATTEMPTED"))
			{
			audit.setPreCommandAttempted(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("PRE_COMMAND_RTRN_CODE"))
			{
			audit.setPreCommandReturnCode(SqlUtils.parseInt(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("PRE_COMMAND_FAILURE_OVERRIDE"))
			{
			audit.setPreCommandFailureOverride(SqlUtils.parseBoolean(fieldValue));
			}

		else if (columnName.equalsIgnoreCase("POST_COMMAND"))
			{
			audit.setPostCommand(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("POST_COMMAND_ATTEMPTED"))
			{
			audit.setPostCommandAttempted(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("POST_COMMAND_RTRN_CODE"))
			{
			audit.setPostCommandReturnCode(SqlUtils.parseInt(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("POST_COMMAND_FAILURE_OVERRIDE"))
			{
			audit.setPostCommandFailureOverride(SqlUtils.parseBoolean(fieldValue));
			}



		// Client Server Audit Section
		else if (columnName.equalsIgnoreCase("CL_SERVER"))
			{
			audit.setClientServer(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("CL_SERVER_TYPE"))
			{
			// Parsed with fromString, although getField writes this column with getName rather
			// than toString.
			audit.setClientServerType(ClientServerType.fromString(fieldValue));
			}

		else if (columnName.equalsIgnoreCase("CL_SERVER_LOCATION"))
			{
			audit.setClientServerLocation(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("CL_CONFIGURATION_FILE"))
			{
			audit.setClientConfigurationFile(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("CL_ENCRYPT_DECRYPT_TYPE"))
			{
			audit.setEncryptDecryptType(EncryptionType.fromString(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("CL_ENCRYPTION_KEY_ID"))
			{
			audit.setEncryptionKeyId(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("CL_SIGN_VERIFY_KEY_ID"))
			{
			audit.setSignVerifyKeyId(fieldValue);
			}
		else if (columnName.equalsIgnoreCase("CL_INC_DFLT_ENCRYPT_KEY"))
			{
			audit.setIncludeDefaultEncryptKey(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("CL_USE_DFLT_SIG_KEY"))
			{
			// getField stores this column only when the flag is true, so a row without it leaves
			// the record's current value untouched.
			audit.setUseDefaultSignatureKey(SqlUtils.parseBoolean(fieldValue));
			}
		else if (columnName.equalsIgnoreCase("CL_DISCARD_PATHS"))
			{
			audit.setDiscardPaths(SqlUtils.parseBoolean(fieldValue));
			}
		
		}
		
	}	
	
	/**
	 * FieldAccessor entry point for writing. The cast throws ClassCastException if the object is
	 * not an AuditRecord.
	 */
	@Override
	public void setValue(Object obj, String columnName, String fieldValue) throws SQLException
	{
		setField((AuditRecord) obj, columnName, fieldValue);
	}

	/**
	 * FieldAccessor entry point for reading; it casts in the same way and returns getField's
	 * result, including null for unknown or gated-off columns.
	 */
	@Override
	public String getValue(Object obj, String columnName)
	{
		return getField((AuditRecord) obj, columnName);
	}
}
