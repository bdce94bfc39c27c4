package diplomat.server.store;

import diplomat.server.store.impl.MailStoreImpl;

/**
 * Simple factory for creating OpenPGP stores
 */
public class StoreFactory {

    /**
     * Creates a new MailStore.
     * @return  A new MailStore
     */
    public static MailStore createStore() {
        // Every call returns a new instance; nothing is cached or shared.
        return new MailStoreImpl();
    }
}
