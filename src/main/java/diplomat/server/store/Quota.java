package diplomat.server.store;

/**
 * The quota of a mail store, as OpenPgpStore.getQuota returns it.
 */
public class Quota {
}
