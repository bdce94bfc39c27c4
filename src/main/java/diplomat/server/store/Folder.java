package diplomat.server.store;

/**
 * The root folder of a mail store, as MailStore.getRootFolder returns it.
 */
public class Folder {
}
