package diplomat.common;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

/** One entry of a directory listing (local or remote): its name, path, and whether it exists and is a directory. */
public class ListResult implements java.io.Serializable {

    @Getter
    @Setter
    private String name;
    @Setter
    @Getter
    private String path;
    @Setter
    @Getter
    private boolean exists;
    @Getter
    @Setter
    private boolean directory;

    public ListResult() {
    }

    /** The entry for a local file or directory. */
    public ListResult(File file) {
        this.name = file.getName();
        this.path = file.getAbsolutePath();
        this.exists = file.exists();
        this.directory = file.isDirectory();
    }
}
