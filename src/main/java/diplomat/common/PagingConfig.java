package diplomat.common;

import diplomat.model.DeliveryType;
import diplomat.model.PagingLevel;
import lombok.Getter;

/** How, and from which job outcome on, an administrator is paged after a job. */
public class PagingConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** Longest page text; longer text is cut. */
    private static final int MAX_PAGE_LENGTH = 160;

    @Getter
    private DeliveryType deliveryType = DeliveryType.NO_PAGING;
    @Getter
    private PagingLevel pagingLevel = PagingLevel.LOG_CRITICAL;
    /** The pager's address or number, shown in the audit trail. */
    @Getter
    private String pagingDestination = "";
    /** The address a page is mailed to (delivery type EMAIL). */
    @Getter
    private String emailAddress = "";
    /** Page files (delivery type FILE): the file name, with "<TRANSACTION>" for the job's name. */
    @Getter
    private String fileName = "<TRANSACTION>.pge";
    @Getter
    private String primaryDirectory = "";
    @Getter
    private String secondaryDirectory = "";

    /** The folder that page files are written to first. */
    public String getFilePath() {
        return primaryDirectory;
    }

    /** The page file name for a transaction, or "" when no name pattern is set. */
    public String getPageFileName(String transactionName) {
        if (fileName == null) {
            return "";
        }
        return fileName.replace("<TRANSACTION>", transactionName == null ? "" : transactionName);
    }

    /** The page text: the message on one line, cut to the pager's length; "" for no message. */
    public String formatPage(String message) {
        if (message == null) {
            return "";
        }
        String text = message.replaceAll("\\s+", " ").trim();
        return text.length() > MAX_PAGE_LENGTH ? text.substring(0, MAX_PAGE_LENGTH) : text;
    }
}
