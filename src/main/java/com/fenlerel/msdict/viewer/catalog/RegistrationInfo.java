/*
 * In-memory list of feature registrations plus an optional device id, with a binary format to read
 * and write them. Lookups go through findOrCreateEntry, which adds a disabled entry stamped with
 * the current time plus trialDays days the first time a pair is asked about, so even a query can
 * mark the data dirty. dirty records unsaved changes, and only save clears it; the subclass checks
 * isDirty to decide when to write.
 */
package com.fenlerel.msdict.viewer.catalog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

class RegistrationInfo {

    private static final short FEATURE_LIST[][] = {
        {31,3,32,0},
        {31,4,32,0},
        {9,1,11,0},
        {9,1,247,0},
        {9,1,35,0},
        {9,2,11,0},
        {9,3,11,0},
        {9,4,11,0},
        {9,5,247,0},
        {9,6,247,0},
        {25,1,12,0},
        {25,2,12,0},
        {25,3,12,0},
        {16,1,247,0},
        {16,2,247,0},
        {9,7,11,0},
        {24,1,35,0},
        {24,1,34,0},
        {16,3,34,0},
        {39,2,40,0},
        {39,3,40,0},
        {16,3,52,0},
        {16,4,52,0},
        {16,5,52,0},
        {16,6,52,0},
        {24,2,52,0},
        {16,3,244,0},
        {24,1,244,0},
        {56,0,244,0},
        {9,1,244,1},
        {24,1,244,1},
        {56,1,244,1},
        {9,1,244,2},
        {9,5,244,2},
        {9,6,244,2},
        {16,1,244,2},
        {16,2,244,2},
        {56,1,244,2},
        {16,3,244,3},
        {16,4,244,3},
        {16,5,244,3},
        {16,6,244,3},
        {24,2,244,3},
        {56,0,244,3},
        {16,3,244,4},
        {56,0,244,4},
        {16,6,244,5},
        {56,0,244,5},
        {16,5,244,6},
        {56,0,244,6},
        {24,2,244,7},
        {56,0,244,7},
        {16,4,243,0},
        {56,0,243,0},
        {39,2,243,1},
        {39,3,243,1},
        {56,0,243,1},
        {39,2,243,2},
        {56,0,243,2},
        {24,1,243,3},
        {56,1,243,3},
        {39,3,243,4},
        {56,1,243,4},
        {9,1,243,5},
        {56,1,243,5},
        {16,1,243,6},
        {56,1,243,6},
        {9,5,243,7},
        {56,1,243,7},
        {24,4,242,0},
        {56,1,242,0},
        {9,6,242,1},
        {56,1,242,1},
        {24,6,242,2},
        {56,1,242,2},
        {16,2,242,3},
        {56,1,242,3},
        {24,3,242,4},
        {56,1,242,4},
        {39,4,242,5},
        {56,1,242,5},
        {39,1,242,6},
        {56,1,242,6},
        {16,7,242,7},
        {56,2,242,7},
        {62,1,236,0},
        {39,5,236,0},
        {66,0,231,3},
        {66,2,231,3},
        {66,1,231,4},
        {66,2,231,4}
    };

    /**
     * Days added to a new entry's timestamp; the constructor overwrites this default.
     */
    int trialDays = 7;
    String deviceId = null;
    boolean dirty = false;
    /**
     * RegistrationEntry objects in insertion order. findOrCreateEntry adds each pair once, but
     * load keeps records exactly as read, duplicates included.
     */
    Vector entries = new Vector();
    int appId;

    RegistrationInfo(int appID, int days) {
        appId = appID;
        trialDays = days;
    }

    /**
     * Reads int version and int count, then count records of int feature, int variant, boolean
     * enabled and long timestamp. Above version 1 a boolean flag follows and, if true, a
     * modified-UTF device id. Entries are cleared first, and a read error stops parsing silently,
     * keeping the records read so far. deviceId and dirty are left as they were when the stream
     * lacks them.
     */
    public void load(InputStream in) {
        entries.removeAllElements();

        DataInputStream is = new DataInputStream(in);
        try {
            int version = is.readInt();
            int count = is.readInt();
            while (count-- > 0) {
                int fid, vid;
                fid = is.readInt();
                vid = is.readInt();
                RegistrationEntry entry = new RegistrationEntry(fid, vid);
                entry.enabled = is.readBoolean();
                entry.timestamp = is.readLong();
                entries.addElement(entry);
            }

            if (version > 1 && is.readBoolean()) {
                deviceId = is.readUTF();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Always writes version 2 in the layout load reads, without closing the stream. For example,
     * one entry and no id give 4+4 header bytes, 17 record bytes and 1 flag byte, 26 in all.
     */
    void save(OutputStream out) throws IOException {
        DataOutputStream os = new DataOutputStream(out);
        os.writeInt(2);
        os.writeInt(entries.size());
        for (int i = 0; i < entries.size(); ++i) {
            RegistrationEntry e = (RegistrationEntry)entries.elementAt(i);
            os.writeInt(e.featureId);
            os.writeInt(e.variantId);
            os.writeBoolean(e.enabled);
            os.writeLong(e.timestamp);
        }

        if (deviceId != null) {
            os.writeBoolean(true);
            os.writeUTF(deviceId);
        } else {
            os.writeBoolean(false);
        }

        // Reached only after every field is written, so an IOException leaves the data dirty.
        dirty = false;
    }

    /**
     * The id can be set only once; a second call throws.
     */
    void setDeviceId(String value) {
        if (deviceId != null) {
            throw new RuntimeException("_deviceId MUST be null");
        }
        deviceId = value;
        dirty = true;
    }

    public boolean isFeatureEnabled(int featureId, int variantId) {
        // Feature 0 is always enabled and creates no entry.
        if (featureId == 0) {
            return true;
        }

        RegistrationEntry entry = findOrCreateEntry(featureId, variantId);
        return entry.enabled;
    }

    String getDeviceId() {
        return deviceId;
    }

    public void enableFeature(int featureId, int variantId) {
        RegistrationEntry entry = findOrCreateEntry(featureId, variantId);
        entry.enabled = true;
        dirty = true;
    }

    public void disableFeature(int featureId, int variantId) {
        RegistrationEntry entry = findOrCreateEntry(featureId, variantId);
        entry.enabled = false;
        dirty = true;
    }

    /**
     * Linear search by pair. A miss appends a disabled entry stamped now plus trialDays days, e.g.
     * trialDays 7 adds 7 × 86,400,000 = 604,800,000 ms, and marks the data dirty.
     */
    RegistrationEntry findOrCreateEntry(int featureId, int variantId) {
        RegistrationEntry entry;
        for (int i = 0; i < entries.size(); ++i) {
            entry = (RegistrationEntry)entries.elementAt(i);
            if (entry.featureId == featureId
                && entry.variantId == variantId) {
                return entry;
            }
        }
        entry = new RegistrationEntry(featureId, variantId);
        entry.timestamp = new Date().getTime();
        entry.timestamp += 86400000L * (long)trialDays;
        entries.addElement(entry);
        dirty = true;
        return entry;
    }

    public boolean isDirty() {
        return dirty;
    }
}
