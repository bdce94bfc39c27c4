package diplomat.model;

import lombok.Getter;
import lombok.Setter;

/** An e-mail address that is told about job outcomes, with the outcomes it wants to hear of. */
public class NotificationRecipient implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    @Getter
    @Setter
    private String address = "";
    @Getter
    private Options notificationOptions = new Options();

    /** True when this recipient asked to hear of the given job outcome. */
    public boolean wantsNotification(JobCompletionStatus outcome) {
        if (outcome == JobCompletionStatus.SUCCESSFUL) {
            return notificationOptions.isSuccess();
        }
        if (outcome == JobCompletionStatus.WARNING) {
            return notificationOptions.isWarning();
        }
        if (outcome == JobCompletionStatus.FILE_NOT_FOUND
                || outcome == JobCompletionStatus.REQUIRED_FILE_NOT_FOUND) {
            return notificationOptions.isFileNotFound();
        }
        return notificationOptions.isFailure();
    }

    /** The outcomes a recipient wants to hear of. */
    public static class Options implements java.io.Serializable {
        private static final long serialVersionUID = 1L;

        @Getter
        @Setter
        private boolean success;
        @Getter
        @Setter
        private boolean warning;
        @Getter
        @Setter
        private boolean failure = true;
        @Getter
        @Setter
        private boolean fileNotFound;
    }
}
