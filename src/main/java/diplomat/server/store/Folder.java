package diplomat.server.store;

/**
 * The root folder of the key store, as MailStore.getRootFolder returns it.
 */
public class Folder {
}
