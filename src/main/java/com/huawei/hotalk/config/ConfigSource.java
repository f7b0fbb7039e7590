package com.huawei.hotalk.config;

/**
 * Where the MMS settings come from; USER means the user's own settings apply.
 */
public enum ConfigSource {
    USER
}
