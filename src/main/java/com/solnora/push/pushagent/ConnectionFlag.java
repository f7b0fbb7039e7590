package com.solnora.push.pushagent;

/**
 * The last network event PushBroadcastReceiver saw: BUT_FLAG before any, START_FLAG after a
 * connect and STOP_FLAG after a disconnect.
 */
enum ConnectionFlag {
    BUT_FLAG, START_FLAG, STOP_FLAG
}
