/*
 * Request state for one roster operation, with fields for results, search, presence and contact
 * data. It inherits state and flags from RequestState; RosterHandler sets the state to the failed
 * message code before notifying with -21.
 */
package com.huawei.hotalk.iflayer.roster;

import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.welvelix.com.solnora.packet.SearchContacts;
import com.welvelix.com.solnora.packet.probePresenceState;

import java.util.ArrayList;
import java.util.HashMap;

/// <summary>联系人管理请求状态</summary>
public final class RosterWorker extends RequestState {
    public ArrayList results;
    public String requestId;
    public String requestTag;
    public ProfileInfo listener = null;
    public SearchContacts searchContacts = null;
    public probePresenceState.stateType presenceState = probePresenceState.stateType.invalid;
    public String userName = null;
    public String contactId = null;
    public String[] queue;
    public HashMap lock;
}
