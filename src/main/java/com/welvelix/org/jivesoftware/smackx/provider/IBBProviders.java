package com.welvelix.org.jivesoftware.smackx.provider;

/**
 * In-Band Bytestreams providers; see IBBProviders$Open, IBBProviders$Close and IBBProviders$Data.
 * 
 */
public class IBBProviders {
}
