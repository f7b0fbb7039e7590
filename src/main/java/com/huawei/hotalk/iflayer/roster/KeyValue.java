/*
 * Mutable pair of a public string key and string value.
 */
package com.huawei.hotalk.iflayer.roster;

public final class KeyValue {
    public String key;
    public String value;

    public KeyValue(String str, String str2) {
        this.key = str;
        this.value = str2;
    }
}
