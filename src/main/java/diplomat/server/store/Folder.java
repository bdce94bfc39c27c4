package diplomat.server.store;

/**
 * The root folder of the key store, as OpenPgpStore.getRootFolder returns it.
 */
public class Folder {
}
