package diplomat.common.exceptions;

import java.util.ArrayList;

import diplomat.common.CertificateInfo;
import diplomat.common.KeyReference;
import diplomat.common.ManagedCertificate;
import diplomat.common.Partner;
import diplomat.common.ServerException;
import diplomat.common.SshKey;

/**
 * Thrown when a change was applied but a follow-up step (audit, partner, transaction update) failed;
 * carries what was applied so the client can still refresh its view.
 */
public class CertificateOperationException extends ServerException {

    private Object result;
    private CertificateInfo entity;
    private ArrayList keySummaries;

    public CertificateOperationException(String message) {
        super(message);
    }

    /** The results of the operation that were produced despite the failure (a list or an array). */
    public void setResults(Object results) {
        this.result = results;
    }

    public Object getResult() {
        return result;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    /** The key, certificate, partner or transaction the operation was applied to. */
    public CertificateInfo getEntity() {
        return entity;
    }

    public void setKey(SshKey key) {
        this.entity = key;
    }

    public ArrayList getKeySummaries() {
        return keySummaries;
    }

    public void setKeySummaries(ArrayList keySummaries) {
        this.keySummaries = keySummaries;
    }

    public void attachCertificate(ManagedCertificate certificate) {
        this.entity = certificate;
    }

    public void setPartner(Partner partner) {
        this.entity = partner;
    }

    public void setTransaction(KeyReference transaction) {
        this.entity = transaction;
    }
}
