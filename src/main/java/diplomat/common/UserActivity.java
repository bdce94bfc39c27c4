package diplomat.common;

import diplomat.model.ObjectType;

/**
 * One entry of the user-activity audit trail: who (user and address) did which action to which
 * object, when, with a comment. The sequence number is assigned when the entry is stored; entries
 * are equal when their sequence number and timestamp are.
 */
public class UserActivity implements java.io.Serializable {

    private int sequenceNumber;
    private long timestamp;
    private String userId;
    private String userIpAddress;
    private ObjectType objectType;
    private String objectId;
    private ActionType action;
    private String comment;
    /** What the entry is about, for the log line: the kind of object. */
    private String name;

    /**
     * An empty entry, filled column by column when read from the audit store.
     */
    public UserActivity() {
    }

    /**
     * An action on a stored entity (key, partner, transaction, SSH key, certificate), made now.
     */
    public UserActivity(CertificateInfo entity, Requester requester, ActionType action, String message) {
        this(entity, objectTypeOf(entity), requester, action, message);
        this.name = labelOf(objectType);
    }

    /**
     * An action on a user account, made now; name says what was done to it.
     */
    public UserActivity(UserRef user, String name, Requester requester, ActionType action, String message) {
        this(user, ObjectType.USER, requester, action, message);
        this.name = name;
    }

    private UserActivity(CertificateInfo target, ObjectType objectType, Requester requester,
                         ActionType action, String message) {
        this.timestamp = System.currentTimeMillis();
        this.objectType = objectType;
        this.objectId = target == null ? null : target.getId();
        this.userId = requester == null ? null : requester.toString();
        this.userIpAddress = requester instanceof ClientConnection ? ((ClientConnection) requester).getHost() : null;
        this.action = action;
        this.comment = message;
    }

    private static ObjectType objectTypeOf(CertificateInfo entity) {
        if (entity.isKey()) {
            return ObjectType.KEY;
        } else if (entity.isPartner()) {
            return ObjectType.PARTNER;
        } else if (entity.isTransaction()) {
            return ObjectType.TRANSACTION;
        } else if (entity.isSshKey()) {
            return ObjectType.SSH_KEY;
        } else if (entity.isCertificate()) {
            return ObjectType.SSL_CERTIFICATE;
        } else if (entity.isUser()) {
            return ObjectType.USER;
        }
        // the one other kind of stored entity that activities concern: the job suspension record
        return ObjectType.JOB_SUSPENSION;
    }

    private static String labelOf(ObjectType type) {
        switch (type) {
            case KEY: return "Key";
            case PARTNER: return "Partner";
            case TRANSACTION: return "Transaction";
            case SSH_KEY: return "SSH Key";
            case SSL_CERTIFICATE: return "SSL Certificate";
            case USER: return "User";
            default: return "Job Suspension";
        }
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * When the action was made, in milliseconds since the epoch.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Same as getUserId: the name of the user who made the action.
     */
    public String getRequesterName() {
        return userId;
    }

    public String getUserIpAddress() {
        return userIpAddress;
    }

    public void setUserIpAddress(String userIpAddress) {
        this.userIpAddress = userIpAddress;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public ActionType getAction() {
        return action;
    }

    public void setAction(ActionType action) {
        this.action = action;
    }

    /**
     * Same as getAction.
     */
    public ActionType getActionType() {
        return action;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Same as getComment: the detail given with the action.
     */
    public String getMessage() {
        return comment;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserActivity)) {
            return false;
        }
        UserActivity other = (UserActivity) o;
        return sequenceNumber == other.sequenceNumber && timestamp == other.timestamp;
    }

    @Override
    public int hashCode() {
        return sequenceNumber * 31 + Long.hashCode(timestamp);
    }
}
