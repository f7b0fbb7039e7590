/*
 * Singleton that runs one registration by up SMS at a time. execute2 resets the per-run state
 * (random code, carrier, recheck count). When the feature flag is on and the carrier is known, it
 * starts a worker thread. The static helpers take the manager as argument, share its package
 * fields and post numbered messages to its handler. Across them, the code fetches SP numbers,
 * sends the SMS to the carrier's number, rechecks with the server at most three times and sends
 * the register request. notifyResult ends a run: it tells and clears the listeners, clears running
 * and reports the outcome.
 */
package com.huawei.hotalk.logic.upsms;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.lorvitro.android.core.ExtraJsonArray;
import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.Carrier;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.account.DeviceInfo;
import com.huawei.hotalk.logic.register.RegisterRequest;
import com.huawei.hotalk.logic.account.RequestSender;
import com.huawei.hotalk.logic.register.RegisterReportManager;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class UpSmsRegisterManager implements RegisterSmsSentCallback {
	/**
	 * Maps each carrier to its SP number string. httpGetSupportOperators fills it, and execute2
	 * resets it to null at the start of each run.
	 */
	Map spNumbers;
	Carrier operator;
	/**
	 * Six-character random code made once per run; it goes into the check and register requests
	 * and to the SMS requester.
	 */
	String randomCode;
	/**
	 * execute2 resets this to 0; recheckUpSms starts a new check only while it is below 3.
	 */
	int recheckCount;
	Context context;
	Handler handler;
	TimerTask timeoutTask;
	/**
	 * Cleared at the start of each SP list download; once set by markTimedOut, that download posts
	 * no result message.
	 */
	boolean timedOut;
	/**
	 * Listeners waiting for the outcome of the current run. They are added and iterated under
	 * their own monitor and emptied after each result.
	 */
	private List callbacks;
	private final String tag = "UpSMSRegisterManager";
	boolean running = false;
	private boolean started = false;
	private static UpSmsRegisterManager instance = null;
	
	private UpSmsRegisterManager(Context context) {
		this.handler = new UpSmsManagerHandler(this);
		this.callbacks = new ArrayList();
		this.context = context;
	}
	
	/**
	 * Creates the instance on the first call; later calls return that instance and ignore their
	 * context argument.
	 */
	public static UpSmsRegisterManager getInstance(Context context) {
		if(instance == null){
			instance = new UpSmsRegisterManager(context);
		}
		return instance;
	}

	static void deliverResult(UpSmsRegisterManager manager, boolean successful, int reason) {
		manager.notifyResult(successful, reason);
	}

	/**
	 * Calls each non-null listener once, choosing the method by the successful flag. It holds this
	 * manager's lock for the whole call, including the one second sleep.
	 */
	private synchronized void notifyResult(boolean successful, int reason) {
		if (callbacks == null) {
			Logger.debug("UpSMSRegisterManager", "notifyResult - upSMSRegCallbacks is null");
			return;
		} else {
			
			try {
				// Because the manager's lock is held here, execute2 blocks until the listeners
				// have been told.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Logger.error("UpSMSRegisterManager", e.toString());
			}
			
			Logger.debug("UpSMSRegisterManager", "notifyResult - cb size:" + callbacks.size());
			if (successful) {
				synchronized (callbacks) {
					Iterator iterator = callbacks.iterator();
					for (; iterator.hasNext();) {
						RequestListener listener = (RequestListener) iterator.next();
						if (listener != null) {
							listener.onFailure();
							Logger.debug("UpSMSRegisterManager", "notifyResult"+ " :"+ listener.getClass());
						}
					}
				}
			} else {
				synchronized (callbacks) {
					Iterator iterator = callbacks.iterator();
					for (; iterator.hasNext();) {
						RequestListener listener = (RequestListener) iterator.next();
						if (listener != null) {
							listener.onError();
							Logger.debug("UpSMSRegisterManager", "notifyResult"+ " :"+ listener.getClass());
						}
					}
				}
			}
			// Listeners are one-shot and are dropped once told. Clearing running lets the next
			// execute2 start a new run.
			callbacks.clear();
			running = false;
		}
		// Success is reported as 2 and failure as 3, together with the reason passed in.
		int reportValue = successful ? 2 : 3;
		// -2 means up SMS registration is disabled, nothing to report
		if(reason != -2){
			RegisterReportManager.getInstance(context).report(reportValue, reason);
		}
	}

	// Looks up the SP number of the current operator and sends the register SMS to it
	static void sendUpSms(UpSmsRegisterManager manager) {
		// address stays null when the list is null or empty, the carrier is UNKNOWN, or the
		// carrier has no entry. For example, operator CT with a list holding only CMCC gives null,
		// and message 6 with reason 4 is posted.
		String address;
		if (manager.spNumbers != null && manager.spNumbers.size() != 0) {
			if (manager.operator == Carrier.UNKNOWN) {
				Logger.debug("UpSMSRegisterManager", "your Telecom Operators is UNKNOWN");
				address = null;
			} else if (manager.spNumbers != null && manager.operator != null && manager.spNumbers.containsKey(manager.operator)) {
				address = (String) manager.spNumbers.get(manager.operator);
			} else {
				address = null;
			}
		} else {
			Logger.debug("UpSMSRegisterManager", "get up sms sp number list size is 0");
			address = null;
		}
		Logger.debug("UpSMSRegisterManager", "getUpSMSRegisterSMSAdress:" + address);
		if (TextUtils.isEmpty(address)) {
			Logger.debug("UpSMSRegisterManager", "now, up sms regist not suppoty your Telecom Operators: " + manager.operator.name());
			manager.handler.sendMessage(manager.handler.obtainMessage(6, Integer.valueOf(4)));
		} else {
			// Sending runs on a new thread, using a fresh requester that carries this run's
			// address and random code.
			UpSmsSendRequester requester = new UpSmsSendRequester(manager.context, manager, address, manager.randomCode);
			new Thread(new SmsSendRunnable(requester)).start();
		}
	}

	// Checks the up SMS registration again, at most 3 times
	static void recheckUpSms(UpSmsRegisterManager manager) {
		// With recheckCount at 3 or more, message 6 with reason 5 is posted instead of a new
		// check.
		if (manager.recheckCount < 3) {
			new RecheckTask(manager).execute(new String[0]);
		} else {
			Logger.error("UpSMSRegisterManager", "reChkUpSMS too mush times=" + manager.recheckCount + ",allow max MAX_RECHECK_UPSMS_TIMES=3");
			manager.handler.sendMessage(manager.handler.obtainMessage(6, Integer.valueOf(5)));
		}
	}

	static void checkUpSmsResult(UpSmsRegisterManager manager) {
		// The device is known to the server by the request key that the up SMS carries.
		ChkUpSmsAuthReq request = new ChkUpSmsAuthReq();
		request.setClientId(manager.randomCode);
		ChkUpSmsAuthCallback listener = new ChkUpSmsAuthCallback(manager);
		RequestSender.send(ChkUpSmsAuthReq.url, request, listener);
	}

	static void sendRegisterRequest(UpSmsRegisterManager manager) {
		RegisterRequest request = new RegisterRequest();
		// The params string and the device id both use GlobalState.virtualPhone, and the timestamp
		// is the current time in milliseconds as a string.
		request.setParams("virtualphone=" + GlobalState.virtualPhone);
		request.setRandomCode(manager.randomCode);
		DeviceInfo device = new DeviceInfo();
		device.setDeviceId(GlobalState.virtualPhone);
		device.setTerminalType(Build.MODEL);
		request.setDeviceInfo(device);
		request.setTimestamp("" + System.currentTimeMillis());
		RegisterResponseListener listener = new RegisterResponseListener(manager);
		RequestSender.send(RegisterRequest.URL, request, listener);
	}

	static void markRunning(UpSmsRegisterManager manager) {
		manager.running = true;
	}

	// Downloads the SP number of every supported operator
	static void httpGetSupportOperators(UpSmsRegisterManager manager) {
		// This is a blocking HTTP POST with no body. Its outcome is posted as message 7 when the
		// list was read, or message 8 on any error.
		Logger.debug("UpSMSRegisterManager", "in httpGetSupportOperators, start get sp list.");
		manager.timedOut = false;
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		DefaultHttpClient client = new DefaultHttpClient(params);
		HttpPost post = new HttpPost("https://m.upsms.example/g/splist");
		Timer timer = new Timer();
		try {
			manager.timeoutTask = new RegisterTimeoutTask(manager);
			// The timeout task fires after 10 s, sooner than the 30 s connect and 60 s read
			// limits. Each post below is skipped once timedOut is true.
			timer.schedule(manager.timeoutTask, 10000L);
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream content = response.getEntity().getContent();
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				try {
					// Line breaks are dropped while the body is joined; the JSON parser does not
					// need them.
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						builder.append(line);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The map is replaced before the code is checked, so a non-zero code leaves an
				// empty map behind.
				manager.spNumbers = new HashMap();
				String result = builder.toString();
				Logger.debug("UpSMSRegisterManager", "http get splist result:" + result);
				ExtraJson json = new ExtraJson(result);
				// Only code 0 counts as success. A non-numeric or missing code throws, and the
				// catch then posts 8.
				if (Integer.parseInt(json.getString("code")) == 0) {
					ExtraJsonArray spList = json.getArray("spList");
					for (int i = 0; spList != null && i < spList.length(); i++) {
						ExtraJson item = spList.get(i);
						String id = item.getString("id");
						String telNum = item.getString("telNum");
						// The ids cm, cu and ct map to CMCC, CU and CT, and other ids are skipped.
						// A list of only unknown ids still posts 7, leaving sendUpSms an empty
						// map.
						if ("cm".equals(id)) {
							manager.spNumbers.put(Carrier.CMCC, telNum);
						} else if ("cu".equals(id)) {
							manager.spNumbers.put(Carrier.CU, telNum);
						} else if ("ct".equals(id)) {
							manager.spNumbers.put(Carrier.CT, telNum);
						}
					}
					if (!manager.timedOut) {
						manager.handler.sendEmptyMessage(7);
					}
				} else if (!manager.timedOut) {
					manager.handler.sendEmptyMessage(8);
				}
			} else if (!manager.timedOut) {
				manager.handler.sendEmptyMessage(8);
			}
		} catch (Exception e) {
			Logger.error("UpSMSRegisterManager", e.toString());
			if (!manager.timedOut) {
				manager.handler.sendEmptyMessage(8);
			}
		} finally {
			// On every path the pending timeout task is stopped, and the client's connections are
			// shut down.
			timer.cancel();
			client.getConnectionManager().shutdown();
		}
	}

	static void markTimedOut(UpSmsRegisterManager manager) {
		manager.timedOut = true;
	}

	@Override
	public final void onSuccess() {
		// The SMS sender's success and failure become messages 1 and 2, so they are handled on the
		// handler's thread.
		handler.sendEmptyMessage(1);
	}

	/**
	 * forceNew drops all earlier listeners first. cb must be non-null because its class is logged.
	 */
	public final void registerCallback(boolean forceNew, RequestListener cb) {
		if (forceNew && callbacks != null){
			Logger.debug("UpSMSRegisterManager", "forceNew: "+forceNew +" clear all cb:" +callbacks.size());
			callbacks.clear();
		}
		Logger.debug("UpSMSRegisterManager", "registerCallback: " + cb.getClass());
		synchronized(callbacks)
		{
			callbacks.add(cb);
		}
	}

	@Override
	public final void onFailure() {
		handler.sendEmptyMessage(2);
	}

	/**
	 * Returns at once while a run is in progress; otherwise it resets the run state. running is
	 * not set to true here.
	 */
	public final synchronized void execute2() {
		if (running) {
			Logger.debug("UpSMSRegisterManager", "cancel excuteUpSMSRegister task ,isRunning:" + running);
			return;
		}
		recheckCount = 0;
		randomCode = CommonUtil.generateRandomString(6);
		spNumbers = null;
		operator = StringUtil.getCarrier(context);
		running = false;
		started = false;
		started = true;
		// ServerConfig.sslEnabled gates the whole flow. When it is false, message 6 with -2 is
		// posted and no thread starts.
		if (!ServerConfig.sslEnabled) {
			Logger.debug("UpSMSRegisterManager", "cancel excuteUpSMSRegister, ServerInfo.IS_ENABLE_UPSMS_REGIST:" + ServerConfig.sslEnabled);
			handler.sendMessage(handler.obtainMessage(6, Integer.valueOf(-2)));
			return;
		}
		// An UNKNOWN carrier ends the run with reason 3 before any network work; otherwise a
		// worker thread takes over.
		if(operator == Carrier.UNKNOWN){
			Logger.debug("UpSMSRegisterManager", "cacel your Telecom Operators is UNKNOWN.");
			handler.sendMessage(handler.obtainMessage(6, Integer.valueOf(3)));
		}else{
			Thread worker = new Thread(new ManagerLooperRunnable(this));
			worker.start();
		}

	}

	public final boolean isRunning() {
		return running;
	}

	/**
	 * Stays true from the first execute2 that gets past the running check onward.
	 */
	public final boolean isStarted() {
		return started;
	}

}
