/*
 * Mutable holder for one message's fields, such as text, media, addressing, display and selection
 * state, which can be copied with clone.
 */
package com.huawei.hotalk.ui.message;

import java.util.ArrayList;

public final class MessageRecord implements Cloneable{
    public String attachmentText;
    public String caption;
    public String extra;
    public String mediaId;
    public String mediaUrl;
    public String path;
    public String text;
    public String thumbnailPath;
    public int contentType;
    public int mediaSize;
    public long timestamp;
	
    public long date;
    public String body;
    public String address;
    public String type;
    public String thread;
    public String sendTime;
    
    public String subject;
    public String photoUri;
    public String displayNumber;
    public String title;
    public String contactName;
	
    public boolean selected;
    public int status;
    
    public ArrayList recipients;
    
    public int count;
    
    /**
     * super.clone makes a shallow copy, so the original and the copy share the same recipients
     * list. Because the class implements Cloneable, Object.clone does not throw here.
     */
    private MessageRecord cloneRecord(){
    	try {
			return (MessageRecord) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return new MessageRecord();
		}
    }
    
    @Override
    public final Object clone(){
    	return cloneRecord();
    }
    
}
