/*
 * Bounds the row cache that MessageListAdapter uses. Because get counts as an access, a row that
 * was just bound stays while untouched rows go first.
 */
package com.huawei.hotalk.ui.message;

import java.util.LinkedHashMap;
import java.util.Map;

// Access-ordered cache that keeps at most 50 entries.
final class LruEntryMap extends LinkedHashMap {
    
    private MessageListAdapter owner;
    
    LruEntryMap(MessageListAdapter messageListAdapter) {
        super(10, 1.0F, true);
        owner = messageListAdapter;
    }

    @Override
    protected final boolean removeEldestEntry(Map.Entry entry) {
        // Checked after each put: the 51st entry makes this true, and the least recently accessed
        // entry is dropped.
        return size() > 50;
    }
}
