package diplomat.common;

import lombok.Getter;
import lombok.Setter;

/** The range of dates that a source filename's date parameter may take. */
public class SequenceSpec implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** The stored name of the range kind. */
    @Getter
    @Setter
    private String type = "NONE";
    /** How many dates the range covers; zero or less means it is open-ended. */
    @Setter
    private int count;

    /** True when the range covers a fixed number of dates. */
    public boolean isFinite() {
        return count > 0;
    }
}
