package diplomat.server.store;

/**
 * The quota of the key store, as MailStore.getQuota returns it.
 */
public class Quota {
}
