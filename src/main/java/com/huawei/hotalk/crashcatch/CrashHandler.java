/*
 * Catches uncaught exceptions for the process, logs them to a file and uploads that file later.
 * init must run first, because it stores the Context that the other methods use; it also installs
 * this singleton as the default handler. On a crash, uncaughtException gathers version, SDK level,
 * time and Build fields into extraInfo, writeCrashLog appends them with stack traces to crash.txt,
 * and the process arms restartIntent and kills itself. sendCrashReport posts the sid, the
 * decrypted service token and crash.txt as multipart form data, and deletes the file when the
 * server answers error 0.
 */
package com.huawei.hotalk.crashcatch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接管程序,并记录发送错误报告.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Fired by AlarmManager just before uncaughtException kills the process; it is assigned from
	 * outside this class.
	 */
	public static PendingIntent restartIntent = null;

	/** 系统默认的UncaughtException处理类 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	/** CrashHandler实例 */
	private static CrashHandler instance;
	/** 程序的Context对象 */
	private Context context;
	private StringBody sidParam;
	private StringBody stParam;
	private InputStreamBody crashFile = null;
	
	/** 用来存储设备信息 */
	private Map extraInfo = new HashMap();

	/** 保证只有一个CrashHandler实例 */
	private CrashHandler() {
	}

	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}
	
	/**
	 * Resolved under the app's private files directory; writeCrashLog appends to it, and
	 * sendCrashReport uploads it and deletes it on success.
	 */
	private final String fileName = "crash.txt";

	/**
	 * 保存错误信息到文件中
	 */
	private void writeCrashLog(Throwable ex) {
		StringBuffer sb = new StringBuffer();

		// Each device field becomes a key=value line. Only a key exactly equal to TIME is skipped,
		// so CRASH_TIME is written, and a null Build field prints as key=null.
		for (Map.Entry entry : (Set<Map.Entry>) this.extraInfo.entrySet()) {
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();

			if (!key.equals("TIME")) {
				sb.append(key + "=" + value + "\n");
			}
		}
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);

		Throwable cause = ex.getCause();

		// Each cause gets its own full trace after the top-level one: for A caused by B caused by
		// C, traces of A, B and C follow in that order.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		String result = writer.toString();
		printWriter.close();
		sb.append(result);
		
		try {
			// MODE_APPEND lets logs from several crashes pile up until an upload deletes the file.
			// Any write failure is swallowed, so logging cannot throw inside the crash handler.
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_APPEND);
			fos.write(sb.toString().getBytes());
			fos.flush();
			fos.close();
			
		} catch (Exception e) {

		}
	}

	/**
	 * 初始化
	 */
	public void init(Context context) {
		// Must run before a crash or an upload, since both read this context.
		this.context = context;
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void sendCrashReport() {
		SharedPreferences preferences = null;
		String sid = null;
		String st = null;
		String urlServer1 = "https://crash.example/u/log";
		final HttpParams params = new BasicHttpParams();

		// Sets 60 s connect and read timeouts and an 8 KB socket buffer, with no stale-connection
		// check before the request.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		HttpConnectionParams.setConnectionTimeout(params, 60000);

		HttpConnectionParams.setSoTimeout(params, 60000);

		HttpConnectionParams.setSocketBufferSize(params, 8192);

		final HttpClient httpClient = new DefaultHttpClient(params);

		HttpPost putRequest = new HttpPost(urlServer1);
		
		MultipartEntity s = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		preferences = context.getSharedPreferences(
				"SolnoRa_Properties", Context.MODE_PRIVATE);
		sid = preferences.getString("solnora_base64_sid_uid", "");
		
		try {
			// The stored token is decrypted only when it is non-blank. If decryption throws, the
			// token is sent empty, and both stored token keys and the GlobalState token copies are
			// cleared.
			st = preferences.getString("solnora_base64_service_token", "");
			if (!TextUtils.isEmpty(st.trim())) {
				st = CommonUtil.decrypt(st);
			} else {
				st = "";
			}
		} catch (Exception e) {
			st = "";
			
			preferences.edit().remove("solnora_service_token").commit();
			preferences.edit().remove("solnora_base64_service_token").commit();
			
			GlobalState.serviceToken = null; 
			GlobalState.base64ServiceToken = null;
		}
		
		try {
			// StringBody can throw UnsupportedEncodingException, which is only logged; below, a
			// part is added only when its field is non-null.
			if (sid != null) {
				sidParam = new StringBody(sid);
			}
			
			if (st != null) {
				stParam = new StringBody(st);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (sidParam != null) {
			s.addPart("sid", sidParam);
		}

		if (stParam != null) {
			s.addPart("st", stParam);
		}

		try {
			// A missing crash.txt raises FileNotFoundException, which is only logged.
			crashFile = new InputStreamBody(new FileInputStream(context.getFilesDir()+"/"+fileName), fileName);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		if (crashFile != null) {
			s.addPart("file", crashFile);
		}
		
		putRequest.setEntity(s);
		
		HttpResponse response = null;
		try {
			response = httpClient.execute(putRequest);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Only status 200 is examined. The body is read line by line with line breaks dropped and
		// parsed as JSON, and the crash file is deleted only when its error field is 0, so any
		// other outcome keeps it for the next upload.
		if(response!=null && response.getStatusLine()!=null){
			switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				InputStream contentStream=null;
				try {
					contentStream = response.getEntity().getContent();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (contentStream == null) {
					break;
				}
				StringBuilder contentBuilder = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(contentStream));
				String line =null;
				try {
					line = reader.readLine();
					while (line!=null) 
					{
					  contentBuilder.append(line);
					  line = reader.readLine();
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
				
				if(contentBuilder.length()!=0){
					try {
						JSONObject json = new JSONObject(contentBuilder.toString());
						// getInt throws JSONException when error is absent or not numeric; that
						// exception is caught below and the file is kept.
						int errorCode = json.getInt("error");
						Logger.log("CrashHandler", ""+errorCode);

						if (errorCode == 0) {
							final File file = new File(context.getFilesDir()+"/"+fileName);
							if(file.exists()){
								file.delete();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Releases the client's connections once the response, if any, has been handled.
		httpClient.getConnectionManager().shutdown();
	}

	/**
	 * 当UncaughtException发生时会转入该重写的方法来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A null throwable skips log collection, but the process is still torn down and restarted
		// below.
		if (ex != null) {
			final Context context = this.context;
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 1);

				if (pi != null) {
					this.extraInfo.put("versionName", pi.versionName == null ? "not set" : pi.versionName);
					this.extraInfo.put("versionCode", pi.versionCode + "");
				}

				this.extraInfo.put("versionSdkInt", Build.VERSION.SDK_INT+"");
				this.extraInfo.put("CRASH_TIME", System.currentTimeMillis() + "");
			} catch (PackageManager.NameNotFoundException e) {
				;
			}

			// Reads every static field of Build, such as MODEL and BRAND, by reflection; a field
			// that cannot be read is skipped.
			for (Field field : Build.class.getDeclaredFields()) {
				try {
					field.setAccessible(true);
					this.extraInfo.put(field.getName(), field.get(null) == null ? null : field.get(null).toString());
				} catch (Exception e) {
					;
				}
			}
			writeCrashLog(ex);
		}
		
 		// Teardown order is: release service resources, finish activities, arm the alarm at the
 		// current time, then kill the process. The alarm is set before the kill so the system can
 		// still fire restartIntent once the process is gone.
 		if(SolnoraService.getInstance() != null)
 			SolnoraService.getInstance().releaseResources();

 		CommonUtil.finishAllActivities();
		
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis(),
				restartIntent);
				
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(2);
	}
}
