package diplomat.model;

import diplomat.common.AuditRecord;
import diplomat.common.FileRecord;

import java.util.List;

/**
 * Keeps the job audit records with a file whose source name, destination name or command
 * contains the given text.
 */
public class FilenameFilter extends TransactionFilter {

    private final String filename;

    public FilenameFilter(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public boolean matches(AuditRecord record) {
        List files = record.getFileRecords();
        if (files == null) {
            return false;
        }
        for (Object o : files) {
            FileRecord file = (FileRecord) o;
            if (contains(file.getSourceFilename(), filename)
                    || contains(file.getDestFilename(), filename)
                    || contains(file.getCommand(), filename)) {
                return true;
            }
        }
        return false;
    }
}
