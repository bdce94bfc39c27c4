package diplomat.server.job;

import java.util.Date;

/**
 * One file found at a job's source: its name, its path relative to the source folder, its size
 * and what its name's <DATE> and <SEQ> parameters matched.
 */
public class SourceFile {

    private final String name;
    private final String path;
    private final long size;
    private final Date modified;
    private final Date nameDate;
    private final String sequence;

    /**
     * @param size		the size in bytes, -1 when unknown
     * @param modified	the time the file was last changed, null when unknown
     * @param nameDate	the date the name's <DATE> parameter matched, or null
     * @param sequence	the digits the name's <SEQ> parameter matched, or null
     */
    public SourceFile(String name, String path, long size, Date modified, Date nameDate, String sequence) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.modified = modified;
        this.nameDate = nameDate;
        this.sequence = sequence;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /**
     * -1 when the source could not tell.
     */
    public long getSize() {
        return size;
    }

    public Date getModifiedDate() {
        return modified;
    }

    public Date getNameDate() {
        return nameDate;
    }

    public String getSequence() {
        return sequence;
    }

    /**
     * Two source files are the same when they have the same path, whichever filter found them.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SourceFile && ((SourceFile) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
