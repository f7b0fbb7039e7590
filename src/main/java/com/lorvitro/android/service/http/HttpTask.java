/*
 * Runs one HTTP GET or POST for a listener and turns the outcome into callbacks. execute calls
 * doRequest, which builds the request and starts a GetRequestThread or PostRequestThread for the
 * client call. doRequest then waits on lock until that thread, or a timeout task scheduled on
 * timer, wakes it. The status code selects the onSuccess or onResponse hook, which subclasses
 * override to read inputStream, or an exception that execute routes to onException, onInterrupted
 * or the report methods. The helper threads share lock, request, response and httpClient, and
 * closeConnection runs in finally blocks on every path.
 */
package com.lorvitro.android.service.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.lorvitro.android.service.executor.SchedulableTask;
import com.lorvitro.android.service.executor.ServiceListener;
import com.huawei.hotalk.config.GlobalState;

public abstract class HttpTask implements SchedulableTask {
	
	/**
	 * The default comes from a system property with a built-in fallback; configureProxy overwrites
	 * this static, so every task sees the same value.
	 */
	public static String proxyHost = System.getProperty("solnora.wap.proxy", "10.0.0.172");
    /**
     * Replaced by the platform-reported port whenever configureProxy finds a proxy host.
     */
    public static int proxyPort = 80;
	
    // Returns true when a non-wifi network has a proxy; host and port are read from the application context.
    public static boolean configureProxy(Context context) {
    	boolean flg = false;
    	// The string is the value of Context.CONNECTIVITY_SERVICE.
    	ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");
    	NetworkInfo info = cm.getActiveNetworkInfo();
    	// With no active network this is null, so the method returns false and the static proxy
    	// fields keep their values.
    	if (info != null) {
           int type = info.getType();
           if (type == ConnectivityManager.TYPE_WIFI){
        	   flg = false;
           }else{
        	   String proxyHost = null;
        	   // The lookup uses GlobalState.context, not the argument; the argument is only used
        	   // to reach the connectivity service.
        	   proxyHost = Proxy.getHost(GlobalState.context);
        	 
               // A null host leaves the static host and port as they were, and the method returns
               // false.
               if (proxyHost != null){
            	   HttpTask.proxyHost= proxyHost;
            	   flg = true;
            	   HttpTask.proxyPort = Proxy.getPort(GlobalState.context);
               }
           }
        }
    	
    	return flg;
    }
    
    public abstract ServiceListener getResult();
	
	/**
	 * The exception's toString text, class name included, becomes the connection error message.
	 */
	private void reportException(Exception e) {
		String error = e.toString();
		reportConnError(error);
	}
	
	private void reportConnError(String error) {
		Logger.log("--- ConnectionTask ---", "setConnError " + statusCode
				+ " and the exception is " + error);
		// Connection errors are dropped for a canceled or paused task, when there is no listener,
		// or when notifyError is false; only the log line remains.
		if (!this.canceled && !this.paused && this.listener != null && notifyError) {
			this.listener.onConnError(error);
		}
	}
	
	private void reportTimeout(String error) {
		Logger.log("--- ConnectionTask ---", "setTimeOut " + statusCode
				+ " and the exception is" + error);
		if (!this.canceled && !this.paused && this.listener != null && notifyError) {
			this.listener.onTimeout(error);
		}
	}
	
	/**
	 * Set only by handleStatus for status 1 or 2. Once set, onException stays silent and doRequest
	 * throws InterruptedException after handling a reply.
	 */
	private boolean timedOut = false;
	/**
	 * Gate checked by all three report methods before calling the listener.
	 */
	private boolean notifyError =true; 
	
	/**
	 * Values other than 0, 1 and 2 do nothing. Status 1 or 2 marks the task timed out and sends
	 * onTimeout("TIMEOUT") before closing; 0 only closes.
	 */
	public final void handleStatus(int status) {
		switch (status) {
		case 1:
		case 2:
			this.timedOut = true;
			reportTimeout("TIMEOUT");
			// falls through: a timeout also closes the connection
		case 0:
			closeConnection();
			break;
		}
	}
	
	protected String contentType;
	/**
	 * Entity length stored by onSuccess or onResponse; HttpEntity returns a negative value when
	 * the length is unknown.
	 */
	public long contentLength;
	
	/**
	 * Output file that subclasses open; closeConnection closes it and sets it to null.
	 */
	protected RandomAccessFile file;
	
	/**
	 * Hosts the per-request timeout tasks that doRequest schedules.
	 */
	private Timer timer;
	
	/**
	 * cancel only sets this flag; read loops and doRequest check it between steps, while stop also
	 * closes the connection.
	 */
	public boolean canceled = false;
	public boolean paused = false;
	
	public TaskListener listener;
	/**
	 * Last HTTP status code, or a code a subclass assigns; passed to onError and written into log
	 * lines.
	 */
	protected int statusCode;
	
	protected String fileName;
	
	protected String url;
	
	/**
	 * 1 selects GET; any other value, including the default 0, selects POST.
	 */
	private int method = 0;
	/**
	 * Milliseconds doRequest waits before the timeout task clears the response. This is separate
	 * from the client's own 30000 ms connection and socket limits.
	 */
	protected int timeout = 30000;
	
	/**
	 * Raw POST body; when set it takes precedence over params and is sent as multipart/form-data.
	 */
	private byte[] body = null;
	/**
	 * Appended after the fixed run of dashes in the Content-Type boundary parameter.
	 */
	private String boundary;
	
	/**
	 * Body stream stored by onSuccess or onResponse; it stays null when the task was paused or
	 * canceled or the reply had no entity.
	 */
	protected InputStream inputStream = null;
	
	/**
	 * Raw table; applyHeaders casts every key and value to String, so entries of other types fail
	 * with ClassCastException.
	 */
	private Hashtable headers = null;
	
	/**
	 * Byte count of an earlier partial download. RangeDownloadTask adds it to progress values and
	 * subtracts it from a Content-Range total.
	 */
	public long breakpoint = 0L;
	
	/**
	 * Externally set task that cancelTimeout and resumeTimeout act on; the timeout tasks built
	 * inside doRequest are separate locals.
	 */
	protected TimerTask timeoutTask;
	
	public HttpTask(TaskListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Called from the finally blocks of doRequest and execute and from stop, so it can run more
	 * than once. closeLock serializes callers, and clearing the fields makes later calls skip the
	 * stream and file, though the request is aborted on each call.
	 */
	private void closeConnection() {
		synchronized (closeLock) {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (this.request != null){
					this.request.abort();
				}
				if (this.file != null){
					this.file.close();
				}
			} catch (Exception e) {
				// A failure in one close skips the remaining steps but is only logged; finally
				// still clears file and stream.
				Logger.log("clear net Exception:",
						e.toString());
			} finally {
				file = null;
				inputStream = null;
			}
		}
	}
	
	public final void setBreakpoint(long breakpoint) {
		this.breakpoint = breakpoint;
	}
	
	/**
	 * Skipped after a timeout, so the listener gets onTimeout without an extra onConnError.
	 */
	protected void onException(Exception ex) {
		if (!this.timedOut) {
			reportException(ex);
		}
	}
	
	/**
	 * When canceled or paused this only logs, because reportConnError drops callbacks in that
	 * state. Otherwise the message goes to onError with the current statusCode; a 503 reply, for
	 * example, gives onError(503, "Connection busy").
	 */
	protected void onInterrupted(InterruptedException ex) {
		if (this.canceled || this.paused) {
			reportException(ex);
		} else {
			reportError(ex.getMessage());
		}
	}
	
	public final void setBoundary(String boundary) {
		this.boundary = boundary;
	}
	
	public final void setHeaders(Hashtable headers) {
		this.headers = headers;
	}
	
	/**
	 * A null argument is ignored and keeps any earlier timer.
	 */
	public final void setTimer(Timer timer) {
		if (timer == null){
			return;
		}
		this.timer = timer;
	}
	
	public final void setTimeoutTask(TimerTask task) {
		this.timeoutTask = task;
	}

	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * Called by doRequest only for status 400. Like onSuccess, it stores the entity length and
	 * stream, and skips both when paused or canceled.
	 */
	protected void onResponse(HttpResponse response) throws IOException, InterruptedException {
		if ((!this.paused) && (!this.canceled) && (response != null)
				&& (response.getEntity() != null)) {
			this.contentLength = response.getEntity().getContentLength();
			this.inputStream = response.getEntity().getContent();
		}
	}
	
	public final void setBody(byte[] body) {
		this.body = body;
	}
	
	/**
	 * Entry point run by the pool: every failure from doRequest becomes a listener callback
	 * instead of propagating, and closeConnection runs whatever the outcome.
	 */
	public final void execute() {
		try {
			this.doRequest();
		} catch (SecurityException ex1) {
			reportException(ex1);
		} catch (InterruptedIOException ex2) {
			this.onException(ex2);
		} catch (InterruptedException ex3) {
			this.onInterrupted(ex3);
		} catch (SocketException ex4) {
			reportException(ex4);
		} catch (UnsupportedEncodingException ex5) {
			reportConnError(ex5.getMessage());
		} catch (NetException ne){
			reportConnError(ne.getMessage());
		} catch (IOException ex6) {
			reportException(ex6);
		} catch (Exception ex7) {
			reportException(ex7);
		} catch (Error er) {
			if (!this.timedOut) {
				reportError(er.toString());
			}else{
				reportConnError(er.toString());
			}
		} finally {
			closeConnection();
		}
	}
	
	public final void setMethod(int method) {
		this.method = method;
	}
	
	/**
	 * Schedules the field timeoutTask once, timeout ms from now. Timer.schedule throws
	 * IllegalStateException for a TimerTask that was already scheduled or canceled, so a fresh
	 * task must be set first.
	 */
	public final void resumeTimeout() {
		if (this.timer != null){
			this.timer.schedule(this.timeoutTask, this.timeout);
		}
	}
	
	public final void cancelTimeout() {
		if (this.timeoutTask != null){
			this.timeoutTask.cancel();
		}
	}
	
	/**
	 * A blocked read keeps going until it returns; only the flag changes.
	 */
	public final void cancel() {
		Logger.log("--- ConnectionTask ---", "canceled");
		this.canceled = true;
	}
	
	/**
	 * One client per task; doRequest sets the proxy and redirect handler on it, and the request
	 * threads call it directly.
	 */
	DefaultHttpClient httpClient = new DefaultHttpClient();
	HttpRequestBase request = null;
	/**
	 * Written by the request thread on success and cleared by it or by the timeout task; doRequest
	 * reads it after waking.
	 */
	HttpResponse response = null;
	/**
	 * Monitor shared with the request and timeout threads; whichever finishes first calls
	 * notifyAll to wake doRequest.
	 */
	Object lock = new Object();
	/**
	 * Body length a subclass takes from the Content-Length or Content-Range header, as opposed to
	 * contentLength, which comes from the entity.
	 */
	public long contentLen = 0L;
	/**
	 * Bytes written during this request, not counting breakpoint.
	 */
	public long downloaded = 0L;
	
	/**
	 * Form fields for a url-encoded POST, encoded as UTF-8; ignored when body is set.
	 */
	public List params = null;
	
	private Object closeLock = new Object();
	
	/**
	 * Unlike the other report methods, this reaches the listener even when the task is canceled or
	 * paused.
	 */
	protected final void reportError(String errorMsg) {
		Logger.log("--- ConnectionTask ---", "setError " + statusCode
				+ " and the exception is" + errorMsg);
		if ((this.listener != null) && notifyError) {
			this.listener.onError(statusCode, errorMsg);
		}
	}
	
	
	/**
	 * Called for 200 and 206 replies; subclasses call it first and then read inputStream.
	 */
	protected void onSuccess(HttpResponse response) throws IOException, InterruptedException {
		if ((!this.paused) && (!this.canceled) && (response != null)
				&& (response.getEntity() != null)) {
			this.contentLength = response.getEntity().getContentLength();
			this.inputStream = response.getEntity().getContent();
		}
	}
	
	/**
	 * Aborting the request and closing the stream make a read in progress on the worker end with
	 * an exception, which the canceled flag then routes.
	 */
	public void stop() {
		canceled = true;
		closeConnection();
	}
	
	protected void doRequest() throws IOException, InterruptedException, NetException {
		
		// A task canceled or paused before it starts sends no request; the exception reaches
		// onInterrupted.
		if (this.canceled || paused) {
			throw new InterruptedException();
		}
		
		// Proxy settings are re-read on every request, and once set they stay on this client.
		if (configureProxy(GlobalState.context)) { 
			HttpHost host = new HttpHost(proxyHost, proxyPort);
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, host);
		}
		long beginTime = System.currentTimeMillis();
		Logger.log("--- ConnectionTask ---", "---------setting http requesr timeout = " + timeout);
		if (this.method == 1) {
			try {
				request = new HttpGet(url);
				applyHeaders();
				// Client-level limits are fixed at 30000 ms; the timeout field only bounds the
				// wait below.
				httpClient.getParams().setIntParameter("http.connection.timeout", 30000);
				httpClient.getParams().setIntParameter("http.socket.timeout", 30000);
				// Redirects go through a TaskRedirectHandler built with this task.
				TaskRedirectHandler redirectHandler = new TaskRedirectHandler(this);
				((AbstractHttpClient)httpClient).setRedirectHandler(redirectHandler);
				Thread httpThread = new GetRequestThread(this);
				TimerTask timeoutTask = new GetTimeoutTask(this,httpThread);
				// Both threads are scheduled and started inside the lock, so neither can call
				// notifyAll before wait releases the monitor. No wake-up is lost even if the
				// request finishes at once.
				synchronized (lock) {
					// setTimer must have supplied a timer before execute, because this call has no
					// null check.
					timer.schedule(timeoutTask, (long)timeout);
					httpThread.start();
				
					lock.wait();
				}
				
				// Stops the timeout task if the reply arrived first; has no effect if the task
				// already ran.
				timeoutTask.cancel();
				
				// A null response means either the timeout task fired or the request thread caught
				// an exception. Both are reported as a timeout, timedOut stays false, and the
				// method returns normally.
				if (response == null){
					reportTimeout("TimeOut");
				}else{
					
					this.statusCode = this.response.getStatusLine()
							.getStatusCode();
					
					Header typeHeader = response.getFirstHeader("Content-Type");
					String contentType = typeHeader != null ? typeHeader.getValue() : null;
					
					this.contentType = contentType;
					
					
					Header disposition = response.getFirstHeader("Content-Disposition");
					String fileName = disposition != null ? disposition.getValue() : null;
					if(!TextUtils.isEmpty(fileName)){
						// Keeps text after the last '=', e.g. "attachment; filename=a.apk" gives
						// "a.apk".
						// Surrounding quotes are removed.
						String name = fileName.substring(fileName.lastIndexOf("=")+1).trim();
						if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
							name = name.substring(1, name.length() - 1);
						}
						this.fileName = name;
					}
					
					// 500, 502 and 403 become InterruptedException("Connection bad request"), and
					// 503 becomes "Connection busy"; onInterrupted passes these to onError with
					// the code. 200 and 206 go to onSuccess and 400 to onResponse. 401 is accepted
					// without reading, and any other code becomes an IOException reported as a
					// connection error.
					switch (statusCode) {
					case 500: 
					case 502:
						throw new InterruptedException("Connection bad request");
					case 403:
						throw new InterruptedException("Connection bad request");
					case 503:
						throw new InterruptedException("Connection busy");
					case 200:
						
						onSuccess(response);
						
						break;
					case 206:
						//sucess
						onSuccess(response);
						
						break;
					case 400:
						onResponse(response);
						break;
					case 401:
						//Unauthorized
						
						break;
					default:
						throw new IOException(
								"Connection response error:" + statusCode);
					}
					
					// Even a fully handled reply ends as an interruption if the task was canceled,
					// paused or timed out in the meantime.
					if (this.canceled || this.paused || timedOut) {
						throw new InterruptedException();
					}
			}
			} finally {
				// The connection is closed after every outcome, so subclasses must finish reading
				// inside their hooks.
				closeConnection();
			}
		}else{
			try {
				request = new HttpPost(url);
				if (body != null) {
					// This cancels the externally set timeoutTask field, not the per-request task
					// created further down.
					cancelTimeout();
					//multipart model
					ByteArrayEntity entity = new ByteArrayEntity(body);
					((HttpPost)request).setEntity(entity);
					request.setHeader("Content-Type",
							"multipart/form-data; boundary=----------"
							+ boundary);
				} else if (params != null){
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
					((HttpPost)request).setEntity(entity);
				}
				if (headers!= null && headers.containsKey("RANGE")) {
					request.setHeader("RANGE",(String) headers.get("RANGE"));
				}
				applyHeaders();
				// Client read and connect limits are set only for posts without a raw body; a
				// multipart upload keeps whatever the client already has.
				if (body == null) { 
					httpClient.getParams().setIntParameter("http.socket.timeout", 30000);
					httpClient.getParams().setIntParameter("http.connection.timeout", 30000);
				}
				
				TaskRedirectHandler redirectHandler = new TaskRedirectHandler(this);
				((AbstractHttpClient)httpClient).setRedirectHandler(redirectHandler);
				Thread httpThread = new PostRequestThread(this);
				TimerTask timeoutTask = new PostTimeoutTask(this, httpThread);
				synchronized (lock) {
					timer.schedule(timeoutTask, timeout);
					httpThread.start();
				
					lock.wait();
				}
				
				timeoutTask.cancel();
				
				if (response == null) {
					reportTimeout("TimeOut");
				}else{
				this.statusCode = this.response.getStatusLine()
							.getStatusCode();
					
					// Same mapping as the GET branch except that there is no 401 case, so a 401
					// here becomes an IOException with the status line appended.
					switch (statusCode) {
					case 500: 
					case 502:
						throw new InterruptedException("Connection bad request");
					case 403:
						throw new InterruptedException("Connection bad request");
					case 503:
						throw new InterruptedException("Connection busy");
					case 200:
						
						onSuccess(response);
						
						break;
					case 206:
						//sucess
						onSuccess(response);
						
						break;
					case 400:
						onResponse(response);
						break;
					default:
						throw new IOException(
								"Connection response error:" + statusCode+" reason:"+response.getStatusLine().toString());
					}
					
					if (this.canceled || this.paused || timedOut) {
						throw new InterruptedException();
					}
				}
			} finally {
				closeConnection();
			}
		}
		// Reached only when no exception escaped, so failed requests log no total time.
		long realCost = System.currentTimeMillis() - beginTime;
		Logger.log("--- ConnectionTask ---", "---------http request total time = " + realCost + " ms");
	}
	
	/**
	 * Copies every entry with setHeader, replacing any header of the same name already on the
	 * request.
	 */
	private void applyHeaders(){
		if (request != null && headers != null) {
			Set<String> keys = headers.keySet();
			Iterator it = keys.iterator();
			String key;
			while (it.hasNext()){
				key = (String)it.next();
				request.setHeader(key, (String)headers.get(key));
			}
		}
	}
	
}
