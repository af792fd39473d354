package com.fenlerel.layout;

import com.fenlerel.debug.Assert;

/**
 * HashMap-like container, but with no auto-resizing.
 */
public class PropertyMap extends Object
{
    /**
     * The bucket count is fixed and the table never grows, so chains only get longer as entries
     * are added.
     */
    final static int COUNT_BUCKETS = 17; // prime number

    MapEntry[] buckets = new MapEntry[COUNT_BUCKETS];

    /**
     * Looks up given property in the map.
     *
     * @param name Property name, case-sensitive
     * @return null if not found.
     */
    public StyleProps get(String name)
    {
        StyleProps value = null;

        int index = hashIndex(name);
        MapEntry entry = buckets[index];
        while (entry != null)
        {
            if (name.equals(entry.key))
            {
                value = entry.value;
                break;
            }
            entry = entry.next;
        }
        return value;
    }

    /**
     * Removes ALL entries from the map.
     */
    void clear()
    {
        int i = 0;
        for (; i < COUNT_BUCKETS; i++)
        {
            MapEntry entry = buckets[i];
            while (entry != null)
            {
                entry.key = null;

                MapEntry next = entry.next;
                entry.next = null;
                entry = next;
            }
            buckets[i] = null;
        }
    }

    /**
     * Adds an entry at the head of its bucket.
     *
     * @return always true.
     **/
    public boolean put(String key, StyleProps value)
    {
        MapEntry updated = new MapEntry();
        updated.value = value;
        updated.key = key;

        int index = hashIndex(updated.key);
        // No search for an existing key here. A repeated key adds a second entry, and get finds
        // this newer one first because it sits at the head.
        updated.next = buckets[index];
        buckets[index] = updated;

        return true;
    }

    protected int hashIndex(String key)
    {
        Assert.assertTrue(key != null); // PRECONDITION

        int hashCode = key.hashCode();
        // The remainder lies in -16..16, so abs yields a valid index 0..16 and cannot overflow;
        // e.g. -20 % 17 = -3 gives index 3.
        return Math.abs(hashCode % COUNT_BUCKETS);
    }
}
