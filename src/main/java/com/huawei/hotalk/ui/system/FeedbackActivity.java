/*
 * A feedback screen: the user types a message, and the draft is saved to SharedPreferences in
 * onDestroy and restored in onCreate. Tapping submit checks the XMPP connection, shows a spinner,
 * rejects blank text and starts a FeedbackSubmitThread with this activity. submitFeedback posts
 * the text with session and device details as JSON. It maps the server's "code" reply onto
 * messageHandler messages 0 to 3. The input field and the keyboard share a delayed-show helper on
 * the global timer.
 */
package com.huawei.hotalk.ui.system;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorvitro.android.core.NetException;
import com.lorvitro.android.core.ExtraJson;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.util.RequestUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class FeedbackActivity extends SolnoraActivity implements View.OnClickListener {
	EditText feedbackInput;
	/**
	 * Only a flag set by this class on each toggle; it does not ask the input method whether the
	 * keyboard is really showing.
	 */
	private boolean KeyboardVisible = false;
	InputMethodManager imm;
	private Button submitButton, cancelButton;
	private SharedPreferences h3gProperties;
	ProgressDialog progressDialog;
	String feedbackContent = "";
	private RelativeLayout topLayout = null;
	/**
	 * These values equal the server codes 0 to 3 that submitFeedback maps from, and they are sent
	 * as the message "what" to messageHandler.
	 */
	private final int resultCodeOk = 0;
	private final int resultCodeFailed = 1;

	/**
	 * Returns an empty string when the package lookup fails or yields no info, so the request
	 * always gets a non-null clientVer.
	 */
	final String getVersionName(){
        String version = "";
        try {
            // ---get the package info
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            if (pi != null) {
            	version = pi.versionName;
			}
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
		return version;
	}

	/**
	 * Schedules a ShowKeyboardTask on the shared GlobalState timer 500 ms later, not on the UI
	 * thread directly.
	 */
	private void showKeyboardDelayed(EditText v) {
		GlobalState.timer.schedule(new ShowKeyboardTask(this, v), 500);
	}

	/**
	 * Sends the feedback text as JSON and reports the server's result code
	 * to the message handler.
	 */
	static void submitFeedback(FeedbackActivity activity) {
		activity.feedbackContent = activity.feedbackInput.getText().toString();
		// Double quotes become single quotes before URL encoding, so say "hi" turns into say 'hi'
		// and is then sent as say+%27hi%27.
		activity.feedbackContent = activity.feedbackContent.replaceAll("\"", "'");
		try {
			activity.feedbackContent = URLEncoder.encode(activity.feedbackContent, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ExtraJson request = new ExtraJson();
		RequestUtil.prepare();
		try {
			request.put("sid", GlobalState.sid);
			request.put("serviceToken", GlobalState.serviceToken);
			request.put("content", activity.feedbackContent);
			request.put("clientVer", activity.getVersionName());
			// Gives a value such as 19-<model>-<display> built from the SDK level, model and build
			// display string.
			request.put("platform", Build.VERSION.SDK_INT + "-" + Build.MODEL
					+ "-" + Build.DISPLAY);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("https://m.service.example/f");
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.setEntity(new ByteArrayEntity(request.toString().getBytes()));
			try {
				// A 30-second FeedbackTimeoutTask is stored on the activity so the 200 branch
				// below can cancel it once a reply arrives.
				activity.timeoutTask = new FeedbackTimeoutTask(activity);
				GlobalState.timer.schedule(activity.timeoutTask, 30000);
				HttpResponse response = httpclient.execute(httpPost);
				if (response.getStatusLine().getStatusCode() == 200) {
					activity.timeoutTask.cancel();
					InputStream content = response.getEntity().getContent();
					StringBuilder builder = new StringBuilder();
					// Lines are joined without separators, which is enough to parse one JSON
					// object from the body.
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(content));
					try {
						for (String line = bufferedReader.readLine(); line != null; line = bufferedReader
								.readLine()) {
							builder.append(line);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							bufferedReader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					String body = builder.toString();
					// The reply's "code" string is parsed as an integer; 0 to 3 each send their
					// matching message, and any other value sends nothing.
					switch (Integer.parseInt(new ExtraJson(body).getString("code"))) {
					case 0:
						activity.messageHandler.sendEmptyMessage(activity.resultCodeOk);
						break;
					case 1:
						activity.messageHandler.sendEmptyMessage(activity.resultCodeFailed);
						break;
					case 2:
						activity.messageHandler.sendEmptyMessage(activity.resultCodeLimit);
						break;
					case 3:
						activity.messageHandler.sendEmptyMessage(activity.resultCodeRejected);
						break;
					default:
						break;
					}
				}
			} catch (ClientProtocolException e) {
				// A protocol or I/O failure closes the spinner if it is still up; no result
				// message is sent in this case.
				if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
					activity.progressDialog.dismiss();
				}
				e.printStackTrace();
			} catch (IOException e) {
				if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
					activity.progressDialog.dismiss();
				}
				e.printStackTrace();
			} finally {
				// Runs on success and failure alike, releasing the client's connections after each
				// request.
				httpclient.getConnectionManager().shutdown();
			}
		} catch (NetException e) {
			if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
				activity.progressDialog.dismiss();
			}
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.input_feedback:
			// Each tap on the field flips between showing the keyboard after the delay and hiding
			// it at once through the window token.
			if (!KeyboardVisible) {
				showKeyboardDelayed(feedbackInput);
				KeyboardVisible = true;
			} else {
				EditText et = feedbackInput;
				imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				KeyboardVisible = false;
			}
			break;
		case R.id.submit:
			// Submitting needs a live XMPP connection; without one only a toast is shown and no
			// dialog appears.
			if (!XmppConnectionManager.getInstance().isConnected()) {
				Toast.makeText(appContext,
						getResources().getString(R.string.internet_tag),
						Toast.LENGTH_SHORT).show();
				return;
			}
			progressDialog = new ProgressDialog(FeedbackActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(appContext.getResources().getString(
					R.string.submit_feedback));
			progressDialog.show();
			feedbackContent = feedbackInput.getText().toString();
			// The spinner is shown before the blank check, so it must be dismissed here; text that
			// is only spaces counts as empty.
			if (feedbackContent == null
					|| TextUtils.isEmpty(feedbackContent.trim())) {
				progressDialog.dismiss();
				Toast.makeText(appContext,
						getResources().getString(R.string.feedback_null),
						Toast.LENGTH_SHORT).show();
				return;
			}
			new FeedbackSubmitThread(this).start();
			break;
		case R.id.cancel:
			// Clearing first means the onDestroy that follows finish saves an empty draft, so
			// cancelling discards the saved text.
			feedbackInput.setText("");
			finish();
			break;

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_input);
		topLayout = (RelativeLayout) findViewById(R.id.top_bar);
		// The top bar is scaled from a 65 px height at density 1.5, so density 3.0 gives d = 2.0
		// and a height of 130 px.
		double d = GlobalState.density / 1.5;
		ViewGroup.LayoutParams params = topLayout.getLayoutParams();
		params.height = (int) ((65) * d);
		topLayout.setLayoutParams(params);
		// tile the top bar background

		Bitmap top_bar = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_bar_top);
		// The bar image is repeated on both axes instead of stretched to fill the scaled bar.
		BitmapDrawable top_draw = new BitmapDrawable(top_bar);
		top_draw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		top_draw.setDither(true);
		topLayout.setBackgroundDrawable(top_draw);
		feedbackInput = (EditText) findViewById(R.id.input_feedback);
		feedbackInput.setOnClickListener(this);
		submitButton = (Button) findViewById(R.id.submit);
		submitButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		h3gProperties = getSharedPreferences(
				"SolnoRa_Properties", Context.MODE_PRIVATE);
		// Restores the last saved draft, or an empty string on first use, and places the cursor
		// after its final character.
		feedbackContent = h3gProperties.getString("feedback_content", "");
		feedbackInput.setText(feedbackContent);
		feedbackInput.setSelection(feedbackContent.length());
		// The keyboard opens after a delay on start, so the flag is set to match.
		showKeyboardDelayed(feedbackInput);
		KeyboardVisible = true;
	}

	private final int resultCodeLimit = 2;
	private final int resultCodeRejected = 3;
	TimerTask timeoutTask = null;
	/**
	 * Built with this activity and receives the result codes that submitFeedback sends.
	 */
	Handler messageHandler = new FeedbackMessageHandler(this);

	@Override
	protected void onDestroy() {
		h3gProperties = getSharedPreferences(
				"SolnoRa_Properties", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = h3gProperties.edit();
		// The current text is committed synchronously under feedback_content before the activity
		// is torn down, so onCreate can restore it.
		feedbackContent = feedbackInput.getText().toString();
		editor.putString("feedback_content", feedbackContent);
		editor.commit();
		super.onDestroy();
	}

}
