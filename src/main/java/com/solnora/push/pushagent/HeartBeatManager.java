/*
 * Adapts the heartbeat interval by searching between a lower and an upper bound. A reply on the
 * current interval raises the lower bound and lengthens the next interval. A second reconnect in a
 * row lowers the upper bound and shortens it, until the gap is 90000 ms or less and the interval
 * is marked best. sendHeartBeat sends a one-byte probe through the service, and
 * onHeartBeatResponse and retrySendHeartBeat react to the reply or its absence; each re-arms a
 * repeating alarm with getHeartBeat. The alarmTriggered, reconnecting and ipChanged flags carry
 * state from the send side to the response side, while netType, timeoutCount and serverIp are
 * shared with the service. Bounds are saved per SIM operator or under wifi, and restored for
 * mobile networks at construction.
 */
package com.solnora.push.pushagent;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

final class HeartBeatManager {
    final SafePushChannelService service;
    private HeartBeatRunnable heartBeatRunnable;

    /**
     * All intervals are in milliseconds; the defaults are 420000 (7 minutes) for min and 3120000
     * (52 minutes) for max, and curHeartBeat starts at min.
     */
    long heartBeatStep;
    long maxHeartBeat;
    long minHeartBeat;
    long curHeartBeat;
    /**
     * Stays zero unless the fixed-heartbeat setting holds a number; a positive value replaces
     * curHeartBeat in getHeartBeat once the best flag is set.
     */
    long customHeartBeat;
    boolean isBestHeartBeat;
    /**
     * Set only once the search has settled and the custom interval is longer than curHeartBeat;
     * from then on an alarm tick reconnects instead of sending a probe. It is not set back to
     * false after construction in this class.
     */
    boolean bestHeartBeatFound;
    /**
     * True when the last successful probe came from the alarm or a reconnect; only replies to such
     * probes move the bounds in onHeartBeatResponse.
     */
    boolean alarmTriggered;
    boolean ipChanged;
    boolean reconnecting;
    /**
     * Counts reconnect replies in a row; a normal reply resets it, and the upper bound drops only
     * when it reaches 2.
     */
    int reconnectCount;
    /* package */ Context context;
    /* package */ Handler handler;

    /**
     * Until the first downward step, upward steps use heartBeatStep; the first downward step is
     * half of heartBeatStep, and every later step in either direction is 90000 ms.
     */
    boolean firstAdjustDone;

    public HeartBeatManager(SafePushChannelService service, Context context) {
        this.service = service;
        this.bestHeartBeatFound = false;
        this.isBestHeartBeat = false;
        this.alarmTriggered = true;
        this.ipChanged = false;
        this.reconnecting = false;
        this.reconnectCount = 0;
        this.firstAdjustDone = false;
        this.context = context;

        this.heartBeatRunnable = new HeartBeatRunnable(this);
        new Thread(heartBeatRunnable, "mHeartBeatHandlerThread").start();

        // netType 1 uses a 60000 ms step and any other type 300000 ms; both use the same bounds.
        if (1 == this.service.serviceStatus.netType) {
            this.minHeartBeat = 420000L;
            this.maxHeartBeat = 3120000L;
            this.heartBeatStep = 60000L;
        } else {
            this.minHeartBeat = 420000L;
            this.maxHeartBeat = 3120000L;
            this.heartBeatStep =  300000L;
        }
        this.curHeartBeat = this.minHeartBeat;

        String ms = PushUtils.getSettingsString(this.context, "hw_push_fixed_heartbeat");
        if (null != ms) {
            // Long.parseLong throws NumberFormatException for a non-numeric setting, and that
            // exception escapes the constructor.
            this.customHeartBeat = Long.parseLong(ms);
            Log.i("SafePushChannelService", "mCustomizeBestHeartBeat=" + this.customHeartBeat);
        }

        // restoreStatus runs last, so stored or reset values override the defaults chosen above.
        this.restoreStatus(context);
        Log.i("SafePushChannelService", "current heart beat: "
                + "max=" + this.maxHeartBeat
                + ", min=" + this.minHeartBeat);
    }

    /**
     * Returns false when no network is connected (type -1) or the service fails to send; in that
     * case the repeating alarm is re-armed, so another beat follows after getHeartBeat ms.
     */
    boolean sendHeartBeat(String action) {
        boolean success = true;
        // Once the search has settled and the custom interval applies, an alarm tick reconnects
        // with reconnect mode 2 and counts as success; reconnecting = true sends the next reply
        // down the reconnect path.
        if (("com.huawei.ALARM_ACTION".equals(action)) && this.service.heartBeat.isBestHeartBeat && this.service.heartBeat.bestHeartBeatFound) {
            this.service.serviceStatus.timeoutCount = 0;
            this.service.heartBeat.reconnecting = true;
            this.service.connectToPushServer(false, 2);
        } else {
            if (-1 != PushUtils.getConnectedNetworkType(this.context)) {
                // The probe is the single byte 0xd0 sent as packet type 101; the receive thread
                // reports the 0xd1 reply to the handler with arg1 101.
                byte[] data = new byte[] {(byte) 0xd0};

                Log.i("SafePushChannelService", "send heart beat to push server.");
                success = this.service.sendPacket(101, data);
            } else {
                success = false;
            }
            if (!success) {
                Log.i("SafePushChannelService", "send heart beat failed.");
                PushUtils.setRepeatingAlarm(this.service.context, System.currentTimeMillis(),
                        getHeartBeat());
            } else {
                // Records where the probe came from, so onHeartBeatResponse can tell whether the
                // reply should move the bounds.
                if (("com.huawei.ALARM_ACTION".equals(action)) || (this.reconnecting)) {
                    this.alarmTriggered = true;
                } else {
                    this.alarmTriggered = false;
                }
            }
            Log.i("SafePushChannelService", "send heart beat message complete.");
        }
        return success;
    }

    /**
     * Adjusts the heart beat interval after a valid heart beat response and stores the new state.
     */
    void onHeartBeatResponse() {
        Log.i("SafePushChannelService", "received valid heartbeat packet.");
        // A reply to a probe that came from neither the alarm nor a reconnect only re-arms the
        // alarm; the bounds and the stored state stay unchanged.
        if (!this.alarmTriggered) {
            Log.i("SafePushChannelService", "heart beat packet not from alarm broadcast. don't update heart beat.");
            PushUtils.setRepeatingAlarm(this.service.context, System.currentTimeMillis(), getHeartBeat());
            return;
        }

        // Keeps the flag's value from before this reply, so the reply that first reaches best can
        // be detected and saved.
        boolean wasBestHeartBeat = this.isBestHeartBeat;
        if (this.reconnecting) {
            this.reconnecting = false;
            Log.i("SafePushChannelService", "reconnect successfully.");
            // The first reconnect reply only counts; a second one in a row lowers the upper bound
            // below.
            if (++this.reconnectCount >= 2) {
                this.reconnectCount = 0;
                // A new server IP drops the earlier result: the lower bound goes back to 420000
                // and the best flag is cleared, so the downward step below runs.
                if (this.ipChanged) {
                    Log.i("SafePushChannelService", "==get new ip from TRS, try to turn down the heartbeat.==");
                    this.ipChanged = false;
                    if (0 == this.service.serviceStatus.netType) {
                        this.minHeartBeat = 420000L;
                    } else if (1 == this.service.serviceStatus.netType) {
                        this.minHeartBeat = 420000L;
                    }
                    this.isBestHeartBeat = false;
                    wasBestHeartBeat = false;
                }
                if (!this.isBestHeartBeat) {
                    // Example: min 420000, cur 480000, step 60000, firstAdjustDone false: max
                    // becomes 480000 and cur 450000, then 480000 - 420000 = 60000 <= 90000 snaps
                    // cur to 420000 and marks it best.
                    long previous = this.curHeartBeat;
                    this.maxHeartBeat = this.curHeartBeat;
                    if (!this.firstAdjustDone) {
                        this.firstAdjustDone = true;
                        this.curHeartBeat -= this.heartBeatStep / 2L;
                    } else {
                        this.curHeartBeat -= 90000L;
                    }
                    if (previous - this.minHeartBeat <= 90000L) {
                        Log.i("SafePushChannelService", "find out the best heart beat: " + this.minHeartBeat);
                        this.curHeartBeat = this.minHeartBeat;
                        this.isBestHeartBeat = true;
                    }
                } else {
                    Log.i("SafePushChannelService", "received packet with the best heart beat after reconnect.");
                }
            } else {
                Log.i("SafePushChannelService", "reconnect first time.");
            }
        } else {
            // A normal reply means the interval worked, so the reconnect streak ends.
            this.reconnectCount = 0;
            // On a new IP the upper bound goes back to 3120000 for netType 0 or 1, and the search
            // restarts upward from the current interval.
            if (this.ipChanged) {
                Log.i("SafePushChannelService", "==get new ip from TRS, try to turn up the heartbeat.==");
                this.ipChanged = false;
                if (0 == this.service.serviceStatus.netType) {
                    this.maxHeartBeat = 3120000L;
                } else if (1 == this.service.serviceStatus.netType) {
                    this.maxHeartBeat = 3120000L;
                }
                this.isBestHeartBeat = false;
                wasBestHeartBeat = false;
            }
            if (!this.isBestHeartBeat) {
                Log.i("SafePushChannelService", "try to find the best heart beat in the next periods.");
                // Example: min 420000, cur 420000, max 3120000, step 60000: cur becomes 480000
                // and, since the gap exceeds 90000, the search goes on; later, with cur 3060000,
                // the gap 60000 ends it and cur stays 3060000.
                long previous = this.curHeartBeat;
                this.minHeartBeat = this.curHeartBeat;
                if (!this.firstAdjustDone) {
                    this.curHeartBeat += this.heartBeatStep;
                } else {
                    this.curHeartBeat += 90000L;
                }
                if (this.maxHeartBeat - previous <= 90000L) {
                    Log.i("SafePushChannelService", "find out the best heart beat: " + previous);
                    this.curHeartBeat = previous;
                    this.isBestHeartBeat = true;
                }
            } else {
                Log.i("SafePushChannelService", "received packet with the best heart beat.");
            }
        }

        // The custom interval counts as found only when it is longer than the settled interval.
        if (this.isBestHeartBeat && this.customHeartBeat > 0L && this.curHeartBeat < this.customHeartBeat) {
            this.bestHeartBeatFound = true;
        }
        // The alarm is re-armed after any change to the bounds, so the next tick uses the new
        // interval.
        PushUtils.setRepeatingAlarm(this.service.context, System.currentTimeMillis(), getHeartBeat());

        // State is saved while searching and on the reply that first reaches best; replies that
        // arrive while already best skip the write.
        if (!this.isBestHeartBeat || !wasBestHeartBeat) {
            Context ctx = this.context;
            Log.i("SafePushChannelService", "save the current heart beat status.cur=" + this.curHeartBeat
                    + ",curMax=" + this.maxHeartBeat + ",curMin=" + this.minHeartBeat
                    + ",curIp=" + this.service.serverIp);

            TelephonyManager phone = (TelephonyManager) this.context.getSystemService("phone");
            String operator = null;
            // Without a ready SIM, operator stays null.
            if (phone.getSimState() == android.telephony.TelephonyManager.SIM_STATE_READY) {
                operator = phone.getSimOperator();
            }

            HeartbeatInfoStore store = new HeartbeatInfoStore(ctx);
            int networkType = this.service.serviceStatus.netType;
            long max = this.maxHeartBeat;
            long min = this.minHeartBeat;
            long cur = this.curHeartBeat;
            boolean isBest = this.isBestHeartBeat;
            String ip = this.service.serverIp;

            boolean saved = false;
            // Nothing is written unless all three intervals are positive, the server IP is known
            // and netType is 0 or 1; in that case saved stays false and no success is logged.
            if (max > 0L && min > 0L && cur > 0L && !TextUtils.isEmpty(ip)
                    && (0 == networkType || 1 == networkType)) {
                // mobile networks are stored per SIM operator, wifi under a fixed prefix
                String prefix = (0 == networkType) ? operator : "wifi";

                ContentValues values = new ContentValues();
                values.put(prefix + "." + "cur_max_heartbeat", Long.valueOf(max));
                values.put(prefix + "." + "cur_min_heartbeat", Long.valueOf(min));
                values.put(prefix + "." + "cur_heartbeat", Long.valueOf(cur));
                values.put(prefix + "." + "cur_is_heartbeat", Boolean.valueOf(isBest));
                values.put(prefix + "." + "cur_ip", ip);
                if (!TextUtils.isEmpty(operator)) {
                    values.put(prefix + "." + "cur_sim", operator);
                }
                // A failed commit throws NullPointerException out of this method after the alarm
                // has already been re-armed.
                if (!store.saveValues(values)) {
                    throw new NullPointerException("Save heart beat info error!");
                }
                saved = true;
            }
            if (saved) {
                Log.i("SafePushChannelService", "saveHeartBeatStatus success.");
            }
        }
        Log.i("SafePushChannelService", "the next alarm heart beat maybe happend at: "
                + PushUtils.formatTime(System.currentTimeMillis() + this.curHeartBeat));
    }

    /**
     * Retries the heart beat after a missing response; recreates the connection on the second retry.
     */
    boolean retrySendHeartBeat() {
        boolean success = false;
        // timeoutCount is shared with the service; sendHeartBeat's reconnect branch and the second
        // retry here reset it to 0.
        this.service.serviceStatus.timeoutCount++;
        if (this.service.serviceStatus.timeoutCount < 2) {
            Log.i("SafePushChannelService", "retry times:" + this.service.serviceStatus.timeoutCount);
            // Resends with the same origin as the lost probe, so the reply still moves the bounds
            // if the lost one would have.
            success = this.alarmTriggered ? sendHeartBeat("com.huawei.ALARM_ACTION") : sendHeartBeat(null);
        } else if (this.service.serviceStatus.timeoutCount == 2) {
            Log.i("SafePushChannelService",
                    "retry 3 times, close the current connection, and recreate a new connection, then send a heart beat packet.");
            this.service.serviceStatus.timeoutCount = 0;
            // Set before reconnecting so the first reply on the new connection takes the reconnect
            // path in onHeartBeatResponse.
            this.reconnecting = true;
            if (!this.service.reconnectToPushServer(this.service.context)) {
                Log.e("SafePushChannelService", "recreate connection failed.");
                this.reconnecting = false;
            } else {
                success = true;
            }
        } else {
            // Reached only when timeoutCount already stood at 2 or more before the increment; the
            // method then returns false.
            Log.i("SafePushChannelService", "response timeout when reconnect fater retry 3 times.");
            this.reconnecting = false;
            PushUtils.setRepeatingAlarm(this.service.context, System.currentTimeMillis(), getHeartBeat());
        }
        return success;
    }

    void markIpChanged() {
        this.ipChanged = true;
    }

    /**
     * Example: with the best flag set and a custom value of 1800000, the result is 1800000;
     * otherwise it is curHeartBeat.
     */
    public final long getHeartBeat() {
        long result = this.curHeartBeat;
        if ((this.service.heartBeat.isBestHeartBeat) && (this.service.heartBeat.customHeartBeat > 0L))
        {
            Log.i("SafePushChannelService", "use customize best heartbeat.");
            result = this.customHeartBeat;
        }else {
            Log.i("SafePushChannelService", "use current heartbeat.");
            result = this.curHeartBeat;
        }
        return result;
    }

    /**
     * Returns false only on a mobile network whose stored record is missing or whose ready SIM
     * reports no operator; the fields then keep their earlier values.
     */
    public final boolean restoreStatus(Context context)
    {
        // Any network type other than 0 resets to the defaults on every call instead of restoring.
        if (0 != this.service.serviceStatus.netType)
        {
            Log.i("SafePushChannelService", "update heart beat every times in wifi network.");

            this.minHeartBeat = 420000L;
            this.maxHeartBeat = 3120000L;
            this.curHeartBeat = this.minHeartBeat;
        }
        else
        {
            HeartbeatInfoStore localStore = new HeartbeatInfoStore(context);

            ContentValues localContentValues = localStore.get(this.service.serviceStatus.netType, this.context);
            if (null == localContentValues)
            {
                return false;
            }

            String operator = null;
            String ip = null;

            TelephonyManager phone = (TelephonyManager)this.context.getSystemService("phone");

            if (phone.getSimState() == android.telephony.TelephonyManager.SIM_STATE_READY) {
                operator = phone.getSimOperator();
                if (null == operator) {
                    return false;
                }

                Log.i("SafePushChannelService", "operator=" + operator);
            }

            ip = localContentValues.getAsString("cur_ip");
            Log.i("SafePushChannelService", "oldIp=" + ip + ",mServerIp="
                    + this.service.serverIp);
            // Stored bounds are reused only when PushUtils.isSameSubnet puts the stored IP and the
            // current server IP in one subnet; otherwise the search restarts from the defaults.
            if (PushUtils.isSameSubnet(ip, this.service.serverIp))
            {
                Log.i("SafePushChannelService", "It has heart beat infomation of the corresponding operator.");

                // Keys carry the operator prefix, matching the mobile entries written in
                // onHeartBeatResponse.
                this.curHeartBeat = localStore.getLong(new StringBuilder().append(operator).append(".")
                        .append("cur_heartbeat").toString());
                this.maxHeartBeat = localStore.getLong(new StringBuilder().append(operator).append(".")
                        .append("cur_max_heartbeat").toString());
                this.minHeartBeat = localStore.getLong(new StringBuilder().append(operator).append(".")
                        .append("cur_min_heartbeat").toString());
                this.isBestHeartBeat = localStore.getBoolean(new StringBuilder().append(operator).append(".")
                        .append("cur_is_heartbeat").toString());
            }
            else
            {
                this.minHeartBeat = 420000L;
                this.maxHeartBeat = 3120000L;
                this.curHeartBeat = this.minHeartBeat;
                Log.i("SafePushChannelService", "the two ip comes from different subnetwork.");
            }
        }

        return true;
    }
}
