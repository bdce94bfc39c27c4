package diplomat.common;

import java.io.Serializable;

/**
 * The answer to a request that has no result (or, when polling, whose result is not ready yet).
 */
public class EmptyResponse implements Serializable {
}
