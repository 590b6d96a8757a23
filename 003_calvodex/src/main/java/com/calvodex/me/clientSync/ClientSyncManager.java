package com.calvodex.me.clientSync;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Server side of the client data stores: each store (by id) keeps the latest data of each key, for
 * the browser clients to sync from. Client id "0" addresses every client. A store made with a size
 * keeps only that many most recently updated keys; size 0 keeps all. Each change takes the next
 * version number, so that a client can ask for what changed since the version it holds.
 */
public class ClientSyncManager {

    private static final Logger LOGGER = Logger.getLogger(ClientSyncManager.class.getName());

    private static final AtomicLong VERSION = new AtomicLong();

    private static final Map<Integer, Store> STORES = new ConcurrentHashMap<Integer, Store>();

    /** One key's entry: its data (null once removed), the client it is for and its version. */
    static final class Entry {
        final String clientId;
        final Object data;
        final long version;

        Entry(String clientId, Object data, long version) {
            this.clientId = clientId;
            this.data = data;
            this.version = version;
        }
    }

    static final class Store {
        final int size;
        final LinkedHashMap<Long, Entry> entries = new LinkedHashMap<Long, Entry>();

        Store(int size) {
            this.size = size;
        }

        synchronized void put(Long key, Entry entry) {
            entries.remove(key);
            entries.put(key, entry);
            if (size > 0) {
                int live = 0;
                for (Entry e : entries.values()) {
                    if (e.data != null) {
                        live++;
                    }
                }
                Iterator<Map.Entry<Long, Entry>> it = entries.entrySet().iterator();
                while (live > size && it.hasNext()) {
                    Map.Entry<Long, Entry> oldest = it.next();
                    if (oldest.getValue().data != null) {
                        live--;
                    }
                    it.remove();
                }
            }
        }
    }

    /**
     * Makes the store if it does not stand yet (an existing store keeps its data).
     */
    public static void createStore(Integer storeId, int size) {
        STORES.computeIfAbsent(storeId, id -> new Store(size));
        LOGGER.fine("ClientSyncManager.createStore " + storeId + " size " + size);
    }

    /**
     * Sets the data of key in the store (made unbounded when it does not stand yet); the data is
     * mostly a JSONArray row, else an object the clients read as JSON.
     */
    public static void update(String clientId, Integer storeId, Long key, Object data) {
        Store store = STORES.computeIfAbsent(storeId, id -> new Store(0));
        store.put(key, new Entry(clientId, data, VERSION.incrementAndGet()));
    }

    /**
     * Takes key out of the store; the removal is kept as an entry without data, so that clients
     * learn of it.
     */
    public static void remove(String clientId, Integer storeId, Long key) {
        Store store = STORES.get(storeId);
        if (store != null) {
            store.put(key, new Entry(clientId, null, VERSION.incrementAndGet()));
        }
    }
}
