/*
 * Converts between a FileRecord and the string column values of a job audit file row, one column
 * name at a time. Writing depends on the owning job. configure must be called with an AuditRecord
 * before getValue, which uses the job's connection type and archive settings plus cached
 * direction, archive and command-line flags. For columns that do not apply to that job, getValue
 * writes null, such as source unarmor flags on outbound jobs or encryption columns on command-line
 * jobs. setValue has no such gating: it parses every non-null value into the file record. The AEK
 * key id list travels as one semicolon-joined string.
 */
package diplomat.server.db.audit.sql;

import diplomat.common.AuditRecord;
import diplomat.model.Direction;
import diplomat.model.FileCompletionStatus;
import diplomat.common.FileRecord;
import diplomat.model.ConnectionType;
import diplomat.server.db.sql.FieldAccessor;
import diplomat.server.db.sql.SqlUtils;

import java.sql.SQLException;
import java.util.Iterator;

/**
 * Maps the job audit file columns to and from file records.
 */
public class JobAuditColumns implements FieldAccessor {

	/**
	 * Set by configure and null until then. getValue dereferences it before matching any name, so
	 * calling getValue first throws NullPointerException.
	 */
	private AuditRecord job = null;
	/**
	 * Both direction flags are false unless the job's direction equals INBOUND or OUTBOUND
	 * respectively.
	 */
	private boolean inbound;
	private boolean outbound;
	private boolean archiveEnabled;
	private boolean primaryArchiveEnabled;
	/**
	 * When true, the source and destination crypto columns are written as null, and the CL_
	 * columns carry the command results instead.
	 */
	private boolean commandLine;
	
	public JobAuditColumns() {
	}
	
	public String getValue(FileRecord file, String name) {
		String result = null;
		
		// isArmored actually holds the unarmor-attempted flag, so SOURCE_UNARMORED is written only
		// when an unarmor was tried.
		boolean isArmored = file.isSourceUnarmorAttempted();
		boolean decryptAttempted = file.isSourceDecryptAttempted();
		boolean verifyAttempted = file.isSourceVerifyAttempted();
		// A destination counts as written only if a write was both attempted and succeeded.
		// DEST_FILENAME, DEST_FILE_SIZE and the four archive filename columns depend on this.
		boolean destWritten = file.isDestWriteAttempted() && file.isDestWritten();

		boolean destArmorAttempted = file.isDestArmorAttempted();
		
		// The connection type decides whether the sender address and subject are written.
		ConnectionType type = job.getConnectionType();
		
		if (name.equalsIgnoreCase("JOB_AUDIT_ID")) result = file.getJobAuditId(); else
		if (name.equalsIgnoreCase("SOURCE_FILENAME")) result = file.getSourceFilename(); else
		if (name.equalsIgnoreCase("SOURCE_XFERRED")) result = SqlUtils.booleanToString(file.isSourceTransferred()); else
		if (name.equalsIgnoreCase("SOURCE_FILE_SIZE")) result = SqlUtils.longToString(file.getSourceFileSize()); else
		if (name.equalsIgnoreCase("SOURCE_ASCII_ARMORED")) result = inbound && !commandLine ? SqlUtils.booleanToString(file.isSourceAsciiArmored()) : null; else
		if (name.equalsIgnoreCase("SOURCE_SIGNED")) result = inbound && !commandLine ? SqlUtils.booleanToString(file.isSourceSigned()) : null; else
		if (name.equalsIgnoreCase("SOURCE_ENCRYPTED")) result = inbound && !commandLine ? SqlUtils.booleanToString(file.isSourceEncrypted()) : null; else
		if (name.equalsIgnoreCase("SOURCE_DELETED")) result = SqlUtils.booleanToString(file.isSourceDeleted()); else
		if (name.equalsIgnoreCase("SOURCE_ATTEMPT_UNARMOR")) result = inbound && !commandLine ? SqlUtils.booleanToString(file.isSourceUnarmorAttempted()) : null; else
		if (name.equalsIgnoreCase("SOURCE_UNARMORED")) result = inbound && !commandLine && isArmored ? SqlUtils.booleanToString(file.isSourceUnarmored()) : null; else
		if (name.equalsIgnoreCase("SOURCE_ATTEMPT_DECRYPT")) result = inbound && !commandLine ? SqlUtils.booleanToString(file.isSourceDecryptAttempted()) : null; else
		if (name.equalsIgnoreCase("SOURCE_DECRYPTED")) result = inbound && !commandLine && decryptAttempted ? SqlUtils.booleanToString(file.isSourceDecrypted()) : null; else
		if (name.equalsIgnoreCase("SOURCE_ATTEMPT_VERIFY")) result = inbound && !commandLine ? SqlUtils.booleanToString(file.isSourceVerifyAttempted()) : null; else
		if (name.equalsIgnoreCase("SOURCE_VERIFIED")) result = inbound && !commandLine && verifyAttempted ? SqlUtils.booleanToString(file.isSourceVerified()) : null; else
		if (name.equalsIgnoreCase("DECRYPT_KEYID")) result = inbound && !commandLine && decryptAttempted ? file.getDecryptKeyId() : null; else
		if (name.equalsIgnoreCase("VERIFY_KEYID")) result = inbound && !commandLine && verifyAttempted ? file.getVerifyKeyId() : null; else

		if (name.equalsIgnoreCase("SOURCE_SENDER_ADDRESS")) {
			// Without sender info for this connection type, the column stays null.
			if (type.hasSenderInfo()) result = file.getSenderAddress();
		} else

		if (name.equalsIgnoreCase("SOURCE_SENDER_SUBJECT")) {
			if (type.hasSenderInfo()) result = file.getSenderSubject();
		} else 

		if (name.equalsIgnoreCase("DEST_WRITE_ATTEMPTED")) result = SqlUtils.booleanToString(file.isDestWriteAttempted()); else
		if (name.equalsIgnoreCase("DEST_WRITTEN")) result = file.isDestWriteAttempted() ? SqlUtils.booleanToString(file.isDestWritten()) : null; else
		if (name.equalsIgnoreCase("DEST_FILENAME")) result = destWritten ? file.getDestFilename() : null; else
		if (name.equalsIgnoreCase("DEST_FILE_SIZE")) result = destWritten ? SqlUtils.longToString(file.getDestFileSize()) : null; else
		if (name.equalsIgnoreCase("DEST_COMPRESSED")) result = outbound && !commandLine ?  SqlUtils.booleanToString(file.isDestCompressed()) : null; else
		if (name.equalsIgnoreCase("DEST_ATTEMPT_ARMOR")) result = outbound && !commandLine ?  SqlUtils.booleanToString(file.isDestArmorAttempted()) : null; else
		if (name.equalsIgnoreCase("DEST_ASCII_ARMORED")) result = outbound && !commandLine && destArmorAttempted ? SqlUtils.booleanToString(file.isDestAsciiArmored()) : null; else
		if (name.equalsIgnoreCase("DEST_ATTEMPT_SIGN")) result = outbound && !commandLine ? SqlUtils.booleanToString(file.isDestSignAttempted()) : null; else
		if (name.equalsIgnoreCase("DEST_SIGNED")) result = outbound && !commandLine && file.isDestSignAttempted() ? SqlUtils.booleanToString(file.isDestSigned()) : null; else 
		if (name.equalsIgnoreCase("DEST_ATTEMPT_ENCRYPT")) result = outbound && !commandLine ? SqlUtils.booleanToString(file.isDestEncryptAttempted()) : null; else
		if (name.equalsIgnoreCase("DEST_ENCRYPTED")) result = outbound && !commandLine && file.isDestEncryptAttempted() ? SqlUtils.booleanToString(file.isDestEncrypted()) : null; else
		if (name.equalsIgnoreCase("SIGNATURE_TIME")) result = outbound && !commandLine && file.isDestSigned() ? SqlUtils.dateToString(file.getSignatureTime()) : null; else 
		if (name.equalsIgnoreCase("DEST_OVERWRITE")) result = outbound ? SqlUtils.booleanToString(file.isDestOverwrite()) : null; else 
		if (name.equalsIgnoreCase("ENCRYPT_KEYID")) result = outbound && !commandLine && file.isDestEncrypted() ? file.getEncryptKeyId() : null; else 
		if (name.equalsIgnoreCase("AEK_ENCRYPT_KEYID")) result = outbound && !commandLine && file.isDestEncrypted() ? joinValues(file) : null; else 
		if (name.equalsIgnoreCase("SIGNATURE_KEYID")) result = outbound && !commandLine && file.isDestSigned() ? file.getSignatureKeyId() : null; else 
		if (name.equalsIgnoreCase("FILE_STATUS")) result = file.getFileStatus().toString(); else 
		if (name.equalsIgnoreCase("FILE_STATUS_REASON")) result = file.getFileStatusReason(); else 
		if (name.equalsIgnoreCase("SOURCE_ARCHIVE_FILENAME")) result = archiveEnabled && destWritten && job.getArchiveSettings().isArchiveSource() ? file.getSourceArchiveFilename() : null;					else 
		if (name.equalsIgnoreCase("PRIMARY_SOURCE_ARCHIVE_FILENAME")) result = primaryArchiveEnabled && destWritten && job.getPrimaryArchiveSettings().isArchiveSource() ? file.getPrimarySourceArchiveFilename() : null; else 
		if (name.equalsIgnoreCase("DEST_ARCHIVE_FILENAME")) result = archiveEnabled && destWritten && job.getArchiveSettings().isArchiveDest() ? file.getDestArchiveFilename() : null; else 
		if (name.equalsIgnoreCase("PRIMARY_DEST_ARCHIVE_FILENAME")) result = primaryArchiveEnabled && destWritten && job.getPrimaryArchiveSettings().isArchiveDest() ? file.getPrimaryDestArchiveFilename() : null; else 
		if (name.equalsIgnoreCase("CL_COMMAND")) result = commandLine ? file.getCommand() : null; else  
		if (name.equalsIgnoreCase("CL_RETURN_CODE")) result = commandLine && file.getCommand().length() > 0 ? SqlUtils.longToString(file.getReturnCode()) : null; else 
		if (name.equalsIgnoreCase("CL_RETURN_CODE_TEXT")) result = commandLine && file.getCommand().length() > 0 ? file.getReturnCodeText() : null;
		// A name that matches no branch returns null.
		return result;
	}

	public void setValue(FileRecord file, String name, String value) throws SQLException {
		// Null values leave the file's fields unchanged. This path does not read job or the cached
		// flags, so it works without configure and fills every column it receives.
		if (value != null) {
			if (name.equalsIgnoreCase("JOB_AUDIT_ID")) file.setJobAuditId(value); else
			if (name.equalsIgnoreCase("SOURCE_FILENAME")) file.setSourceFilename(value); else
			if (name.equalsIgnoreCase("SOURCE_XFERRED")) file.setSourceTransferred(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("SOURCE_FILE_SIZE")) file.setSourceFileSize(SqlUtils.parseLong(value)); else
			if (name.equalsIgnoreCase("SOURCE_ASCII_ARMORED")) file.setSourceAsciiArmored(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("SOURCE_SIGNED")) file.setSourceSigned(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("SOURCE_ENCRYPTED")) file.setSourceEncrypted(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("SOURCE_DELETED")) file.setSourceDeleted(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("SOURCE_ATTEMPT_UNARMOR")) file.setSourceUnarmorAttempted(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("SOURCE_UNARMORED")) file.setSourceUnarmored(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("SOURCE_ATTEMPT_DECRYPT")) file.setSourceDecryptAttempted(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("SOURCE_DECRYPTED")) file.setSourceDecrypted(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("SOURCE_ATTEMPT_VERIFY")) file.setSourceVerifyAttempted(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("SOURCE_VERIFIED")) file.setSourceVerified(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("DECRYPT_KEYID")) file.setDecryptKeyId(value); else
			if (name.equalsIgnoreCase("VERIFY_KEYID")) file.setVerifyKeyId(value); else
			if (name.equalsIgnoreCase("SOURCE_SENDER_ADDRESS")) file.setSenderAddress(value); else
			if (name.equalsIgnoreCase("SOURCE_SENDER_SUBJECT")) file.setSenderSubject(value); else
			if (name.equalsIgnoreCase("DEST_WRITE_ATTEMPTED")) file.setDestWriteAttempted(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("DEST_WRITTEN")) file.setDestWritten(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("DEST_FILENAME")) file.setDestFilename(value); else
			if (name.equalsIgnoreCase("DEST_FILE_SIZE")) file.setDestFileSize(SqlUtils.parseLong(value)); else
			if (name.equalsIgnoreCase("DEST_COMPRESSED")) file.setDestCompressed(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("DEST_ATTEMPT_ARMOR")) file.setDestArmorAttempted(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("DEST_ASCII_ARMORED")) file.setDestAsciiArmored(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("DEST_ATTEMPT_SIGN")) file.setDestSignAttempted(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("DEST_SIGNED")) file.setDestSigned(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("DEST_ATTEMPT_ENCRYPT")) file.setDestEncryptAttempted(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("DEST_ENCRYPTED")) file.setDestEncrypted(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("SIGNATURE_TIME")) file.setSignatureTime(SqlUtils.parseDate(value)); else
			if (name.equalsIgnoreCase("DEST_OVERWRITE")) file.setDestOverwrite(SqlUtils.parseBoolean(value)); else
			if (name.equalsIgnoreCase("ENCRYPT_KEYID")) file.setEncryptKeyId(value); else
			if (name.equalsIgnoreCase("AEK_ENCRYPT_KEYID")) setMultiValue(file, value); else
			if (name.equalsIgnoreCase("SIGNATURE_KEYID")) file.setSignatureKeyId(value); else
			if (name.equalsIgnoreCase("FILE_STATUS")) file.setFileStatus(FileCompletionStatus.fromString(value)); else 
			if (name.equalsIgnoreCase("FILE_STATUS_REASON")) file.setFileStatusReason(value); else 
			if (name.equalsIgnoreCase("SOURCE_ARCHIVE_FILENAME")) file.setSourceArchiveFilename(value); else
			if (name.equalsIgnoreCase("PRIMARY_SOURCE_ARCHIVE_FILENAME")) file.setPrimarySourceArchiveFilename(value); else
			if (name.equalsIgnoreCase("DEST_ARCHIVE_FILENAME")) file.setDestArchiveFilename(value); else
			if (name.equalsIgnoreCase("PRIMARY_DEST_ARCHIVE_FILENAME")) file.setPrimaryDestArchiveFilename(value); else
			if (name.equalsIgnoreCase("CL_COMMAND")) file.setCommand(value); else
			if (name.equalsIgnoreCase("CL_RETURN_CODE")) file.setReturnCode(SqlUtils.parseInt(value)); else
			if (name.equalsIgnoreCase("CL_RETURN_CODE_TEXT")) file.setReturnCodeText(value);
		}
	}

	/**
	 * Keeps the job for connection type and archive settings lookups, and caches its direction,
	 * archive and command-line flags. Call it again before writing files of a different job.
	 */
	public void configure(AuditRecord job) {
		this.job = job;
		this.inbound = job.getDirection() == Direction.INBOUND;
		this.outbound = job.getDirection() == Direction.OUTBOUND;
		this.archiveEnabled = job.isArchiveEnabled();
		this.primaryArchiveEnabled = job.isPrimaryArchiveEnabled();
		this.commandLine = job.isCommandLine();
	}
	
	private void setMultiValue(FileRecord file, String keyIds) {
		// persisted as semicolon-delimited string of target key ids
		String destValues = new String(keyIds.trim());
		int semiPos = destValues.indexOf(';');
		while (semiPos != -1) {
			file.addAekEncryptKeyId(destValues.substring(0, semiPos));
			destValues = (destValues.substring(semiPos + 1)).trim();
			semiPos = destValues.indexOf(';');
		}
		// The trailing piece is added only if non-empty, so a final semicolon adds nothing.
		if (destValues.length() > 0) file.addAekEncryptKeyId(destValues);
	}
	
	private String joinValues(FileRecord file) {
		StringBuffer buf = new StringBuffer();
		Iterator<String> it = file.getAekEncryptKeyIds().iterator();
		while (it.hasNext()) {
			// A separator is added only once the buffer has content, so an empty list gives "" and
			// a single id has no semicolon.
			if (buf.length() > 0) {
				buf.append(';');
			}
			buf.append(it.next());
		}
		return buf.toString();
	}

	@Override
	public void setValue(Object record, String name, String value)
			throws SQLException {
		// Throws ClassCastException if the record is not a FileRecord.
		setValue((FileRecord)record, name, value);
	}

	@Override
	public String getValue(Object record, String name) {
		return getValue((FileRecord)record, name);
	}
}
