package com.huawei.hotalk.config;

/**
 * Mobile operator of the SIM card, as far as the up-SMS registration needs it.
 */
public enum Carrier {
    CMCC, CU, CT, UNKNOWN
}
