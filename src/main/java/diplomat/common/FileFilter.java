package diplomat.common;

import lombok.Getter;
import lombok.Setter;

/** One file descriptor of a transaction: which source files to take and how to name them. */
public class FileFilter implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    @Getter
    @Setter
    private String sourceFilename = "";
    @Getter
    @Setter
    private String destinationFilename = "";
    /** True when the job fails unless exactly numberFiles files match. */
    @Getter
    @Setter
    private boolean required;
    /** How many files must match; zero or less means any number. */
    @Getter
    @Setter
    private int numberFiles;
    @Getter
    @Setter
    private boolean ignoreFileHandling;
    @Getter
    @Setter
    private boolean useModifyDate;

    public FileFilter() {
    }

    public FileFilter(FileFilter other) {
        this.sourceFilename = other.sourceFilename;
        this.destinationFilename = other.destinationFilename;
        this.required = other.required;
        this.numberFiles = other.numberFiles;
        this.ignoreFileHandling = other.ignoreFileHandling;
        this.useModifyDate = other.useModifyDate;
    }

    /** The source filename pattern that files are matched against. */
    public String getPattern() {
        return sourceFilename;
    }

    /** How many files must match, 0 when any number will do. */
    public int getRequiredCount() {
        return numberFiles > 0 ? numberFiles : 0;
    }

    /** How many source files the filter may pick up; an open count is unbounded. */
    public int getSourceFileCount() {
        return numberFiles > 0 ? numberFiles : Integer.MAX_VALUE;
    }
}
