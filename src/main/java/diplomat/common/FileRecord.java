package diplomat.common;

import diplomat.model.FileCompletionStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The audit record of one file of a job run: what happened to the source file, the destination
 * file, their encryption and signatures, and the archive copies.
 */
public class FileRecord implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** Id of the job audit record this file belongs to. */
    @Getter @Setter private String jobAuditId;

    // Source file
    @Getter @Setter private String sourceFilename;
    @Getter @Setter private boolean sourceTransferred;
    @Getter @Setter private long sourceFileSize;
    @Getter @Setter private boolean sourceAsciiArmored;
    @Getter @Setter private boolean sourceSigned;
    @Getter @Setter private boolean sourceEncrypted;
    @Getter @Setter private boolean sourceDeleted;
    @Getter @Setter private boolean sourceUnarmorAttempted;
    @Getter @Setter private boolean sourceUnarmored;
    @Getter @Setter private boolean sourceDecryptAttempted;
    @Getter @Setter private boolean sourceDecrypted;
    @Getter @Setter private boolean sourceVerifyAttempted;
    @Getter @Setter private boolean sourceVerified;
    @Getter @Setter private String decryptKeyId;
    @Getter @Setter private String verifyKeyId;

    /** Sender of a file received by e-mail. */
    @Getter @Setter private String senderAddress;
    @Getter @Setter private String senderSubject;

    // Destination file
    @Getter @Setter private boolean destWriteAttempted;
    @Getter @Setter private boolean destWritten;
    @Getter @Setter private String destFilename;
    @Getter @Setter private long destFileSize;
    @Getter @Setter private boolean destCompressed;
    @Getter @Setter private boolean destArmorAttempted;
    @Getter @Setter private boolean destAsciiArmored;
    @Getter @Setter private boolean destSignAttempted;
    @Getter @Setter private boolean destSigned;
    @Getter @Setter private boolean destEncryptAttempted;
    @Getter @Setter private boolean destEncrypted;
    @Getter @Setter private Date signatureTime;
    @Getter @Setter private boolean destOverwrite;
    @Getter @Setter private String encryptKeyId;
    @Getter @Setter private String signatureKeyId;

    /** Ids of the additional encryption keys (AEKs) the destination file was encrypted to. */
    @Getter private List<String> aekEncryptKeyIds = new ArrayList<String>();

    // Outcome
    @Getter @Setter private FileCompletionStatus fileStatus;
    @Getter @Setter private String fileStatusReason;

    // Archive copies
    @Getter @Setter private String sourceArchiveFilename;
    @Getter @Setter private String primarySourceArchiveFilename;
    @Getter @Setter private String destArchiveFilename;
    @Getter @Setter private String primaryDestArchiveFilename;

    // Command-line (client-server) processing
    @Getter @Setter private String command;
    @Getter @Setter private int returnCode;
    @Getter @Setter private String returnCodeText;

    public FileRecord() {
    }

    public void addAekEncryptKeyId(String keyId) {
        aekEncryptKeyIds.add(keyId);
    }

    /**
     * Same as setFileStatus.
     */
    public void setStatus(FileCompletionStatus status) {
        this.fileStatus = status;
    }

    /**
     * Same as setFileStatusReason.
     */
    public void setStatusMessage(String message) {
        this.fileStatusReason = message;
    }

    /**
     * Marks that writing the destination file has begun (same as setDestWriteAttempted).
     */
    public void setStarted(boolean started) {
        this.destWriteAttempted = started;
    }

    /**
     * Same as setStarted, in the vocabulary of the HTTP and cloud agents.
     */
    public void setUploading(boolean uploading) {
        this.destWriteAttempted = uploading;
    }

    /**
     * Marks the destination file as written (same as setDestWritten).
     */
    public void setCompleted(boolean completed) {
        this.destWritten = completed;
    }

    /**
     * Same as setCompleted; setSuccessful, called after it, gives the final value.
     */
    public void setFinished(boolean finished) {
        this.destWritten = finished;
    }

    /**
     * Whether the destination file was written successfully (same as setDestWritten).
     */
    public void setSuccessful(boolean successful) {
        this.destWritten = successful;
    }

    /**
     * Size of the destination file as reported by the remote side, -1 if unknown (same as
     * setDestFileSize).
     */
    public void setRemoteSize(long size) {
        this.destFileSize = size;
    }

    /**
     * Size of the uploaded file after verification, -1 if not verified (same as setDestFileSize).
     */
    public void setVerifiedSize(long size) {
        this.destFileSize = size;
    }

    /**
     * Whether an existing destination file was replaced (same as setDestOverwrite).
     */
    public void setOverwritten(boolean overwritten) {
        this.destOverwrite = overwritten;
    }
}
