package diplomat.common;

/** The stored job-suspension record (one per server). */
public class JobSuspension extends CertificateInfo {

    public JobSuspension() {
        super(RecordType.JOB_SUSPENSION);
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.JOB_SUSPENSION;
    }
}
