/*
 * Runs settings requests on the looper it is given: each message code builds an XMPP packet and
 * sends it, with resend enabled, through the shared connection manager. The reply arrives later in
 * SettingsImpl.onResponse under the same code. Codes 20, 21 and 22 first require the connection to
 * be both connected and authenticated. If it is not, they skip sending and report flag -24
 * straight to the SettingsImpl listeners. Code 24 sends without that check, and the message object
 * carries the payload: an Integer for 22 and a PubInfoParams for 21.
 */
package com.huawei.hotalk.iflayer.dispatch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.settings.PubInfoParams;
import com.huawei.hotalk.iflayer.settings.SettingsResultEvent;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.welvelix.com.solnora.packet.DeviceToken;
import com.welvelix.com.solnora.packet.ReportFeatures;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.PubInfo;

public final class SettingsHandler extends Handler {
	/**
	 * Owner of the listener list; failures detected here before sending are reported through its
	 * notifyListeners.
	 */
	private SettingsImpl settings;

	public SettingsHandler(SettingsImpl settingsImpl, Looper looper) {
		super(looper);
		this.settings = settingsImpl;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		// msg.obj must be an Integer, since a null or non-Integer object makes the unboxing throw
		// on the handler thread.
		case 22: // SETPUSHENABLE_EVENT
			DeviceToken dp = new DeviceToken();
			dp.setTo("im.example");
			int enable = ((Integer) msg.obj).intValue();
			String appid = AppConstants.solnoraPackage;
			Logger.log("IfSettingsImpl", "enable is: " + enable);
			dp.setEnable(enable);
			dp.setAppId(appid);
			// The device token is attached only when enabling, so a request with enable 0 goes out
			// without one.
			if (1 == enable) {
				dp.setDevicetoken(GlobalState.deviceToken);
				Logger.log("IfSettingsImpl", "device_token is: "
						+ GlobalState.deviceToken);
			}

			if (XmppConnectionManager.getInstance().isConnected()
                    && XmppConnectionManager.getInstance().isAuthenticated2()) {
				// The code 22 passed here is the event type that onResponse later reads back
				// through getState to route the reply.
				XmppConnectionManager.getInstance().sendPacketWithResend(
						dp, 22, true);

			} else {
				// -24: not authenticated
				SettingsResultEvent resultEvent = new SettingsResultEvent(
						22,
						-24);
				this.settings.notifyListeners(resultEvent);
				Logger.log("IfSettingsImpl", "SETPUSHENABLE_EVENT " +
                        " not Authenticated");
			}
			break;
			
		// Unlike codes 20 to 22, this is sent without checking connection or authentication, so
		// this case never reports -24.
		case 24: // SETREPORT_FEATURES_EVENT
		    Logger.log("IfSettingsImpl", "SETREPORT_FEATURES_EVENT");
            ReportFeatures report = new ReportFeatures();
            report.setAppid(GlobalState.packagePrefix);
            report.setFeature("01");
            XmppConnectionManager.getInstance().sendPacketWithResend(report,
                    24, true);
            break;
		case 20: // GETPUBINFO_EVENT
			// A GET request with no payload; onResponse stores the reply in GlobalState and
			// preferences rather than notifying listeners.
			PubInfo getpubinfo_sender = new PubInfo();
			getpubinfo_sender.setType(IQ.Type.GET);
			getpubinfo_sender.setFrom(GlobalState.jid);
			getpubinfo_sender.setTo("im.example");
			if (XmppConnectionManager.getInstance().isConnected()
                    && XmppConnectionManager.getInstance().isAuthenticated2()) {
				XmppConnectionManager.getInstance().sendPacketWithResend(
						getpubinfo_sender, 20,
                        true);

			} else {
				Logger.log("jdoe", "GETPUBINFO_EVENT " +
                        " not Authenticated");
				SettingsResultEvent resultEvent = new SettingsResultEvent(
						20,
						-24);
				// This is the only path where a code-20 failure reaches listeners, because
				// onResponse drops code-20 events on its failure branches.
				this.settings.notifyListeners(resultEvent);

			}
			break;

		case 21: // SETPUBINFO_EVENT
			PubInfo setpubinfo_sender = new PubInfo();
			setpubinfo_sender.setType(IQ.Type.SET);
			// msg.obj must be a PubInfoParams; setPublicInfo fills mobilePub and emailPub with the
			// same string.
			PubInfoParams params = (PubInfoParams) msg.obj;
			setpubinfo_sender.setIsmobilepub(params.mobilePub);
			setpubinfo_sender.setIsemailpub(params.emailPub);
			setpubinfo_sender.setIssearchable(params.searchablePub);
			setpubinfo_sender.setFrom(GlobalState.jid);
			setpubinfo_sender.setTo("im.example");
			Logger.log("jdoe", "in SETPUBINFO_EVENT---------1----");

			if (XmppConnectionManager.getInstance().isConnected()
                    && XmppConnectionManager.getInstance().isAuthenticated2()) {
				Logger.log("jdoe", "in SETPUBINFO_EVENT---------2----");
				XmppConnectionManager.getInstance().sendPacketWithResend(
						setpubinfo_sender, 21,
                        true);

			} else {

				SettingsResultEvent resultEvent = new SettingsResultEvent(
						21,
						-24);
				this.settings.notifyListeners(resultEvent);
				Logger.log("jdoe", "SETPUBINFO_EVENT " +
                        " not Authenticated");
			}
			break;
		default:
			break;

		}

	}

}
