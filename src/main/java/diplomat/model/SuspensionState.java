package diplomat.model;

import diplomat.common.CertificateInfo;
import diplomat.common.RecordType;

import java.util.HashSet;
import java.util.Set;

/**
 * The persisted job suspension state: the global flags (all, inbound, outbound, database
 * merge/restore, critical audit), the keys of the individually suspended entities
 * ("RecordType:id") and the format migration marks.
 */
public class SuspensionState extends CertificateInfo {

    private boolean allSuspended;
    private boolean inboundSuspended;
    private boolean outboundSuspended;
    private boolean dbMergeSuspended;
    private boolean criticalAuditSuspended;
    private boolean v4Migrated;
    private boolean v5Migrated;
    private final Set<String> suspendedKeys = new HashSet<>();

    /** The one job-suspension record of a server is stored under a fixed id. */
    public SuspensionState() {
        super(RecordType.JOB_SUSPENSION);
        setId(RecordType.JOB_SUSPENSION.name());
    }

    /**
     * Releases everything: the global flags and every individual suspension. The migration marks stay.
     */
    public synchronized void clear() {
        allSuspended = false;
        inboundSuspended = false;
        outboundSuspended = false;
        dbMergeSuspended = false;
        criticalAuditSuspended = false;
        suspendedKeys.clear();
    }

    /**
     * Releases every individual suspension (of any kind of entity).
     */
    public synchronized void clearTransactions() {
        suspendedKeys.clear();
    }

    /**
     * A copy of the keys of the individually suspended entities.
     */
    public synchronized Set<String> getSuspendedKeys() {
        return new HashSet<>(suspendedKeys);
    }

    /**
     * Suspends or releases the entity of the given key; true when that changed anything.
     */
    public synchronized boolean setKeySuspended(String key, boolean suspended) {
        return suspended ? suspendedKeys.add(key) : suspendedKeys.remove(key);
    }

    /**
     * Suspends or releases the entity; true when that changed anything.
     */
    public boolean setSuspended(CertificateInfo entity, boolean suspended) {
        return setKeySuspended(keyOf(entity), suspended);
    }

    public synchronized boolean isSuspended(CertificateInfo entity) {
        return suspendedKeys.contains(keyOf(entity));
    }

    private static String keyOf(CertificateInfo entity) {
        return entity.getRecordType() + ":" + entity.getId();
    }

    public boolean isAllSuspended() {
        return allSuspended;
    }

    public void setAllSuspended(boolean allSuspended) {
        this.allSuspended = allSuspended;
    }

    public boolean isInboundSuspended() {
        return inboundSuspended;
    }

    public void setInboundSuspended(boolean inboundSuspended) {
        this.inboundSuspended = inboundSuspended;
    }

    public boolean isOutboundSuspended() {
        return outboundSuspended;
    }

    public void setOutboundSuspended(boolean outboundSuspended) {
        this.outboundSuspended = outboundSuspended;
    }

    public boolean isDbMergeSuspended() {
        return dbMergeSuspended;
    }

    public void setDbMergeSuspended(boolean dbMergeSuspended) {
        this.dbMergeSuspended = dbMergeSuspended;
    }

    public boolean isCriticalAuditSuspended() {
        return criticalAuditSuspended;
    }

    public void setCriticalAuditSuspended(boolean criticalAuditSuspended) {
        this.criticalAuditSuspended = criticalAuditSuspended;
    }

    public boolean isV4Migrated() {
        return v4Migrated;
    }

    public void setV4Migrated(boolean v4Migrated) {
        this.v4Migrated = v4Migrated;
    }

    public boolean isV5Migrated() {
        return v5Migrated;
    }

    public void setV5Migrated(boolean v5Migrated) {
        this.v5Migrated = v5Migrated;
    }
}
