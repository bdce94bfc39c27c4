package diplomat.common;

import lombok.Getter;

/**
 * A request to browse, read, write or delete files on the server machine.
 */
@Getter
public class RemoteFileSystemRequest extends Request {
    private final String path;
    private final int options;
    private final boolean recursive;
    private final long length;
    private final byte[] data;

    public RemoteFileSystemRequest(int type, String path, int options, boolean recursive, long length, byte[] data) {
        super(type);
        this.path = path;
        this.options = options;
        this.recursive = recursive;
        this.length = length;
        this.data = data;
    }
}
