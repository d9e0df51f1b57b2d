/*
 * Keeps attribution events as JSON strings in a key-value store, one entry per event under the key
 * namespace plus event identifier, optionally copying each write into a second mirror store.
 * addEvent writes entries, loadEvents reads them back into a priority queue, and removeEvent
 * deletes them by the same key. A ready flag shared across these calls is set true when the store
 * is found empty and false after each successful write. Constant strings used for keys, JSON
 * fields and log messages come from decodeString.
 */
package com.dralatec.traceback.adevents;

import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;

import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event persistent cache
 */
public final class EventCache {
    private static int seedOffset;
    private static int seedShift;
    private static int seedXor;
    private static byte[] encodedBytes;
    private static int rotorA;
    private static int rotorB;

    /**
     * Primary store; every count, query, write and removal goes through it.
     */
    private KeevaStorage store;
    /**
     * Created only when mirroring is enabled at construction, so it stays null otherwise.
     */
    private KeevaStorage mirrorStore;
    private boolean enabled = false;
    private String tag = "";
    private String keyPrefix = "";
    private int maxSize;
    private boolean ready = true;

    public EventCache(String tag, String kvStoreNamespace, KeevaStorage persistentStore) {
        this(tag, kvStoreNamespace, persistentStore, (byte) 0);
    }

    private EventCache(String tag, String kvStoreNamespace, KeevaStorage persistentStore, byte b) {
        this.maxSize = 0;
        this.keyPrefix = kvStoreNamespace;
        // The earlier zero is overwritten here, so every cache caps at 10000 entries.
        this.maxSize = 10000;
        this.tag = tag;
        this.store = persistentStore;
        if (TaskDispatcher.getInstance().isMirrorEnabled()) {
            // The mirror store is opened with a constant name and this app's package name.
            this.mirrorStore = new KeevaStorage(decodeString(1129259340, -421719128, (byte) 107, -82).intern(), TaskDispatcher.getInstance().getContext().getPackageName());
        }
        // Sets ready from the store's current contents, so a cache opened over an empty store
        // starts ready.
        updateReady();
    }

    public static JSONObject wrap(JSONObject record) throws JSONException {
        JSONObject jRecord = new JSONObject();
        // The new object holds a random UUID under one field and the given record, nested
        // unchanged, under another.
        jRecord.put(decodeString(1129259353, -421719067, (byte) -71, -92).intern(), UUID.randomUUID().toString());
        jRecord.put(decodeString(1129259356, -421719072, (byte) 8, -88).intern(), record);
        return jRecord;
    }

    public final PriorityQueue<AttributionRecord> loadEvents() {
        PriorityQueue<AttributionRecord> events = null;
        // Returns every entry under the prefix and a constant suffix; count, addEvent and
        // updateReady query the same key.
        HashMap<String, String> stored = this.store.getQueryResults(this.keyPrefix + decodeString(1129259363, -421719142, (byte) 123, -95).intern());
        switch (stored.size() == 0 ? 1 : 0) {
            case 0:
                events = new PriorityQueue<>();
                for (String jsonStr : stored.values()) {
                    try {
                        JSONObject json = new JSONObject(jsonStr);
                        // Entries that fail to parse or build are logged with their raw text and
                        // skipped, so one bad entry does not stop the load.
                        AttributionRecord event = new AttributionRecord(json, true);
                        events.add(event);
                    } catch (Exception ex) {
                        LogUtils.LogError(getTag(), decodeString(1129259363, -421719117, (byte) -111, -52).intern() + jsonStr);
                    }
                }
                break;
            // Empty store: events is still null here, so both inner branches mark the cache ready
            // and return null.
            default:
                int rotor = rotorA + 107;
                rotorB = rotor % 128;
                switch (rotor % 2 != 0 ? 1 : 0) {
                    case 0:
                        setReady(true);
                        return events;
                    default:
                        setReady(true);
                        return null;
                }
        }
        return events;
    }

    public final int count() {
        return this.store.countQuery(this.keyPrefix + decodeString(1129259363, -421719142, (byte) 123, -95).intern());
    }

    public final void addEvent(AttributionRecord event) {
        // The check runs before the write, so a store holding exactly 10000 entries still accepts
        // one more, reaching 10001; above that, events are dropped silently.
        if (this.store.countQuery(this.keyPrefix + decodeString(1129259363, -421719142, (byte) 123, -95).intern()) <= this.maxSize) {
            String jRecord = event.getData().toString();
            LogUtils.LogDebug(getTag(), decodeString(1129259406, -421719117, (byte) 27, -81).intern() + jRecord);
            String eventID = event.getIdentifier();
            String nsEntryKey = this.keyPrefix + eventID;
            // An empty key is refused with a logged error and nothing is written.
            switch (TextUtils.isEmpty(nsEntryKey) ? 1 : 0) {
                case 0:
                    this.store.putValue(nsEntryKey, jRecord);
                    switch (TaskDispatcher.getInstance().isMirrorEnabled() ? 1 : (byte) 0) {
                        case 1:
                            int rotor = rotorB + 23;
                            rotorA = rotor % 128;
                            // Both branches copy the same entry to the mirror store under the same
                            // key.
                            switch (rotor % 2 == 0 ? '?' : '9') {
                                case '9':
                                    this.mirrorStore.putValue(nsEntryKey, jRecord);
                                    break;
                                default:
                                    this.mirrorStore.putValue(nsEntryKey, jRecord);
                                    break;
                            }
                    }
                    // A successful write marks the cache not ready.
                    setReady(false);
                    return;
                default:
                    int rotor = rotorB + 13;
                    rotorA = rotor % 128;
                    switch (rotor % 2 != 0 ? '=' : 'F') {
                        case '=':
                            LogUtils.LogError(getTag(), decodeString(1129259420, -421719100, (byte) 67, -52).intern());
                            return;
                        default:
                            LogUtils.LogError(getTag(), decodeString(1129259420, -421719100, (byte) 67, -52).intern());
                            return;
                    }
            }
        }
    }

    public final void removeEvent(AttributionRecord event) {
        // Uses the same prefix-plus-identifier key that addEvent wrote.
        this.store.removeKey(this.keyPrefix + event.getIdentifier());
    }

    /**
     * Synchronized so the flag is written under this object's lock.
     */
    private synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    private void updateReady() {
        boolean empty = false;
        // A count of zero or less is treated as empty and sets ready true; any stored entry sets
        // it false.
        switch (this.store.countQuery(this.keyPrefix + decodeString(1129259363, -421719142, (byte) 123, -95).intern()) > 0 ? 1 : 0) {
            case 0:
                int rotor = rotorA + 79;
                rotorB = rotor % 128;
                empty = true;
                break;
            default:
                break;
        }
        setReady(empty);
    }

    private String getTag() {
        // Puts the instance tag between two constant strings to form the log tag.
        return decodeString(1129259463, -421719101, (byte) -128, -75).intern() + this.tag + decodeString(1129259483, -421719143, (byte) 5, -95).intern();
    }

    // Decodes an obfuscated string constant from the encoded table.
    private static String decodeString(int offset, int charBase, byte key, int lengthSeed) {
        StringBuilder stringBuilder = new StringBuilder();
        // A computed length of -1 means the length is instead read from the table at the start
        // offset.
        int length = lengthSeed + seedShift;
        boolean lengthFromTable = length == -1;
        if (lengthFromTable) {
            if (encodedBytes != null) {
                length = (byte) (encodedBytes[seedOffset + offset] + seedShift);
            } else {
                length = (short) (((short[]) null)[seedOffset + offset] + seedShift);
            }
        }
        if (length > 0) {
            int position = seedOffset + (offset + length - 2) + (lengthFromTable ? 1 : 0);
            // The first character comes from the base value; each later one adds the table byte
            // XORed with the key to the previous character, reading the table backward from
            // position.
            char current = (char) (seedXor + charBase);
            stringBuilder.append(current);
            for (int count = 1; count < length; count++) {
                int rotor = rotorB + 109;
                rotorA = rotor % 128;
                if (encodedBytes != null) {
                    current = (char) ((encodedBytes[position] ^ key) + current);
                } else {
                    current = (char) ((((short[]) null)[position] ^ key) + current);
                }
                position--;
                stringBuilder.append(current);
            }
        }
        return stringBuilder.toString();
    }

    static {
        // Sets the parameters decodeString reads on every call.
        seedOffset = -1129259340;
        seedShift = 96;
        seedXor = 421719184;
        encodedBytes = new byte[0];
        rotorA = 0;
        rotorB = 1;
    }
}
