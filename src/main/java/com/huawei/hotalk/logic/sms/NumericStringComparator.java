/*
 * Orders strings by the int value they parse to, so "9" sorts before "10". A null or empty string
 * on either side makes the pair compare equal.
 */
package com.huawei.hotalk.logic.sms;

import java.util.Comparator;

/**
 * 按数值比较数字字符串
 * 
 *
 */
public final class NumericStringComparator implements Comparator {
	
    /** Storage */
    private SmsDbHelper storage;
    
    /**
     * Construct a comparator with certain storage
     * 
     * @param store storage
     */
    public NumericStringComparator(SmsDbHelper store) {
        this.storage = store;
    }
    
    /** {@inheritDoc} */    
    @Override
    public final int compare(Object key0, Object key1) {
        String str0 = (String) key0;
        String str1 = (String) key1;
        
        if (str0 == null || str0.length() <= 0 
                || str1 == null || str1.length() <= 0) {
            return 0;
        }
        // Both strings must be decimal integers within int range, or parseInt throws
        // NumberFormatException.
        int num0 = Integer.parseInt(str0);
        int num1 = Integer.parseInt(str1);
        if (num0 < num1) {
            return -1;
        }
        if (num0 == num1) {
            return 0;
        }
        return 1;
    }
}
