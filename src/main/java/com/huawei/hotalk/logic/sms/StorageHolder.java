package com.huawei.hotalk.logic.sms;

/**
 * The Class StorageHolder.
 */
final class StorageHolder {
    
    /** Owning storage. */
    private SmsDbHelper storage;
    
    /** Index to data. */
    public int index;
    
    /** Data identifier. */
    public String name;
    
    /**
     * Instantiates a new holder.
     *
     * @param dbstorage the owning storage
     */
    StorageHolder(final SmsDbHelper dbstorage) {
        this(dbstorage, (byte) 0);
    }

    private StorageHolder(final SmsDbHelper dbstorage, byte unused) {
        
        // State initialization
        this.storage = dbstorage;
    }
}
