package diplomat.common.license;

/** The text of the installed licence, as sent to a client. */
public class LicenseText implements java.io.Serializable {

    private final String text;

    public LicenseText(String text) {
        this.text = text;
    }

    /** The text, as a client shows it. */
    @Override
    public String toString() {
        return text;
    }
}
