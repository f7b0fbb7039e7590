package com.solnora.push.pushagent;

/**
 * State of the push connection, shared by the service, the heartbeat and the connect threads.
 * status: 0 idle, 1 a send or connect in progress, 2 failed. netType: the connected network's
 * type (0 mobile, 1 wifi, -1 unknown).
 */
final class ConnectionState {
    int status = 0;
    long lastActiveTime = 0L;
    int netType = -1;
    int connectCount = 0;
    /** Heartbeats and packets sent without an answer since the last one that got one. */
    int timeoutCount = 0;
}
