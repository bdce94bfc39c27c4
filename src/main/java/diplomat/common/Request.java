package diplomat.common;

import lombok.Getter;

import java.io.Serializable;

/**
 * Base of the requests a client sends to the server; the type code picks the operation its executor runs.
 */
public abstract class Request implements Serializable {
    @Getter
    private final int type;

    protected Request(int type) {
        this.type = type;
    }
}
