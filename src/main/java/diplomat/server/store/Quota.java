package diplomat.server.store;

/**
 * The quota of the key store, as OpenPgpStore.getQuota returns it.
 */
public class Quota {
}
