package com.fensanex.mohamed_ramadan;

/**
 * Told of every change of a cache record's state.
 */
public interface CacheListener {
    /**
     * key is the record's track uri; state is the state it now has.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
