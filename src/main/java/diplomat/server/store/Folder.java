package diplomat.server.store;

/**
 * The root folder of a mail store, as OpenPgpStore.getRootFolder returns it.
 */
public class Folder {
}
