package diplomat.server.store;

import diplomat.server.store.impl.OpenPgpStoreImpl;

/**
 * Simple factory for creating OpenPGP stores
 */
public class StoreFactory {

    /**
     * Creates a new OpenPgpStore.
     * @return  A new OpenPgpStore
     */
    public static OpenPgpStore createStore() {
        // Every call returns a new instance; nothing is cached or shared.
        return new OpenPgpStoreImpl();
    }
}
