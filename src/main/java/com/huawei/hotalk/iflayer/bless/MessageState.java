/*
 * Mutable carrier that the service fills and hands to its listener. getState selects the path in
 * handleState: 3 goes on to handleType, and 1, 2, 4 and 12 are treated as failures. getType then
 * chooses the branch inside handleType. msgId holds a message type id, and -1 stands for the sent
 * list. The list carries HotMessages and the map carries type ids mapped to names.
 */
package com.huawei.hotalk.iflayer.bless;

import java.util.ArrayList;
import java.util.HashMap;

public final class MessageState {
    // states
    public static final int STATE_PENDING = 3;
    public static final int STATE_SMS_EMPTY = 11;

    // types
    public static final int STATE_REQUEST_TYPE_OK = 6;
    public static final int STATE_REQUEST_LIST_OK = 7;
    public static final int STATE_UPDATE_SENT = 9;

    // results of setListener()
    public static final int ERR_NULL_LISTENER = 2;
    public static final int ERR_SETTINGS_OK = 5;

    private int msgId;
	private int state = 0;
	private int status = 0;
    /**
     * -1 matches no case in handleType, so a state whose type was never set falls to its default
     * and is ignored.
     */
    private int type = -1;
    /**
     * After a message list arrives, the service stores this value in preferences under "maxDate&"
     * plus msgId.
     */
    private long maxDate = 0;
	
	/**
	 * ArrayList of HotMessage for the type named by msgId.
	 */
	private ArrayList list = null;
	/**
	 * Message type id (Integer) mapped to its display name.
	 */
	private HashMap map = null;

    public final long getMaxDate() {
        return this.maxDate;
    }

   public final void setType(int type) {
       this.type = type;
   }

    public final void setMaxDate(long lastMsgId) {
        this.maxDate = lastMsgId;
    }
    public final void setList(ArrayList list2) {
        this.list = list2;
    }
    public final void setMap(HashMap mapMsgTypes) {
        this.map = mapMsgTypes;
    }
    public final int getStatus() {
        return this.status;
    }
    
    public final void setMsgId(int msgId) {
        this.msgId = msgId;
    }
    
    public final void resetStatus() {
        this.status = 10;
    }
    public final void setState(int state) {
        this.state = state;
    }
    public final HashMap getMap() {
        return this.map;
    }
    public final int getType() {
        return this.type;
    }
    public final int getMsgId() {
        return this.msgId;
    }
    public final ArrayList getList() {
        return this.list;
    }
    public final int getState() {
        return this.state;
    }

}
