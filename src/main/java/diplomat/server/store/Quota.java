package diplomat.server.store;

/**
 * The quota of a mail store, as MailStore.getQuota returns it.
 */
public class Quota {
}
