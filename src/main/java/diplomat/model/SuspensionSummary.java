/*
 * Collects a suspension overview as one serializable value: three scalar states, each NONE until
 * its setter runs, and a per-entity map that callers fill one entry at a time through
 * setEntityStatus.
 */
package diplomat.model;

import diplomat.common.CertificateInfo;
import lombok.Getter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The suspension overview: the global, outbound and critical-audit states and the state of each
 * key, partner, SSH key, certificate and transaction.
 */
@Getter
public class SuspensionSummary implements java.io.Serializable {

    private SuspensionStatus globalStatus = SuspensionStatus.NONE;
    private SuspensionStatus outboundStatus = SuspensionStatus.NONE;
    private SuspensionStatus criticalAuditStatus = SuspensionStatus.NONE;
    /**
     * Keeps entities in the order they were first set; setting an entity equal to one already
     * present replaces its status without moving it.
     */
    private final Map<CertificateInfo, SuspensionStatus> entityStatus = new LinkedHashMap<>();

    public void setGlobalStatus(SuspensionStatus globalStatus) {
        this.globalStatus = globalStatus;
    }

    public void setOutboundStatus(SuspensionStatus outboundStatus) {
        this.outboundStatus = outboundStatus;
    }

    public void setCriticalAuditStatus(SuspensionStatus criticalAuditStatus) {
        this.criticalAuditStatus = criticalAuditStatus;
    }

    public void setEntityStatus(CertificateInfo entity, SuspensionStatus status) {
        entityStatus.put(entity, status);
    }
}
