/*
 * Holds a JSON object that carries an info object with a timestamp and a version, plus an
 * identifier, and checks those fields on construction. Records sort by timestamp and then by
 * version. Equality and hashCode use only the identifier, so two equal records can still compare
 * as non-zero.
 */
package com.dralatec.traceback.adevents;

import org.json.JSONException;
import org.json.JSONObject;

public final class AttributionRecord implements Comparable {
    private static long sCipherKey = -7759929733561769231L;
    private static char[] sCipherChars = {};

    private JSONObject data;
    private boolean isPrimary;

    /**
     * Throws ClassCastException for a non-record. For example, records with timestamps 100 and 100
     * and versions 2 and 3 return -1.
     */
    @Override
    public int compareTo(Object o) {
        AttributionRecord otherParams = (AttributionRecord) o;
        final long timestamp = this.getTimestamp();
        final long otherTimestamp = otherParams.getTimestamp();
        if (timestamp < otherTimestamp) {
            return -1;
        } else if (timestamp == otherTimestamp) {
            final long version = getVersion();
            final long otherVersion = otherParams.getVersion();
            if (version < otherVersion) {
                return -1;
            } else if (version == otherVersion) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }

    /**
     * Validating before the assignments means that invalid data throws and no object is created.
     */
    public AttributionRecord(JSONObject data, boolean isPrimary) throws JSONException {
        validate(data);
        this.data = data;
        this.isPrimary = isPrimary;
    }

    public synchronized JSONObject getData() {
        return data;
    }

    public JSONObject getInfo() {
        return getData().optJSONObject(decode('\uacc7', 0, 8).intern());
    }

    private long getTimestamp() {
        // optLong yields 0 when the field is missing; the constructor has already required the
        // info object.
        return getData().optJSONObject(decode('\uacc7', 0, 8).intern()).optLong(decode('\0', 12, 2).intern());
    }

    private long getVersion() {
        return getData().optJSONObject(decode('\uacc7', 0, 8).intern()).optInt(decode('\u93b0', 14, 2).intern());
    }

    public String getIdentifier() {
        return getData().optString(decode('\u3aa0', 16, 4).intern());
    }

    @Override
    public String toString() {
        return getData().toString();
    }

    /**
     * Matches hashCode, since both use only the identifier string.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AttributionRecord otherRecord = (AttributionRecord) o;

        if (!getData().optString(decode('\u3aa0', 16, 4).intern())
                .equals(otherRecord.getData().optString(decode('\u3aa0', 16, 4).intern()))) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return getData() != null ? getIdentifier().hashCode() : 0;
    }

    /**
     * The getters themselves throw JSONException for a missing or mistyped field. A timestamp that
     * is present but equal to zero is rejected by its own check.
     */
    private static void validate(JSONObject data) throws JSONException {
        if (data == null) {
            throw new NullPointerException(decode('\u16b3', 20, 24).intern());
        }

        if (data.getJSONObject(decode('\uacc7', 0, 8).intern()) == null) {
            throw new JSONException(decode('\u2a5a', 44, 32).intern());
        }

        if (data.getJSONObject(decode('\uacc7', 0, 8).intern()).getString(decode('\0', 8, 4).intern()) == null) {
            throw new JSONException(decode('\0', 76, 24).intern());
        }

        if (data.getJSONObject(decode('\uacc7', 0, 8).intern()).getLong(decode('\0', 12, 2).intern()) == 0) {
            throw new JSONException(decode('\0', 100, 21).intern());
        }

        if (data.getString(decode('\u3aa0', 16, 4).intern()) == null) {
            throw new JSONException(decode('\0', 121, 24).intern());
        }
    }

    // Decodes a string from the XOR-obfuscated character table.
    private static String decode(char mask, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (sCipherChars[offset + i] ^ i * sCipherKey ^ mask);
        }
        return new String(chars);
    }
}
