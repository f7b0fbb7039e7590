/*
 * Singleton front end for settings operations. Its request methods only post a coded message to a
 * SettingsHandler on the service thread's looper and return 0 at once, so the real outcome arrives
 * later. Replies passed to onResponse are mapped from their flags and packet to a
 * SettingsResultEvent and handed to every registered ResultCallback. A successful code-20 reply is
 * the exception: it is written to GlobalState and shared preferences instead. checkAppVersion runs
 * a blocking HTTP POST on the calling thread and parses the XML reply into GlobalState and
 * ServerConfig.
 */
package com.huawei.hotalk.iflayer.dispatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.iflayer.PacketCallback;
import com.huawei.hotalk.iflayer.PacketResponse;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.settings.PubInfoParams;
import com.huawei.hotalk.iflayer.settings.SettingsApi;
import com.huawei.hotalk.iflayer.settings.SettingsResultEvent;
import com.huawei.hotalk.logic.channel.ChannelReporter;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.SolnoRaPrefs;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.PubInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public final class SettingsImpl implements PacketCallback,SettingsApi{
	private final String tag = "IfSettingsImpl";
	/**
	 * Built during class initialisation, so the service thread must already have a looper when
	 * this class is first used; its getInstance call fills context and instance, which keep those
	 * values because their declarations below have no initializers.
	 */
	private static SettingsHandler handler = new SettingsHandler(
			getInstance(), SolnoraService.getSolnoraThread().getLooper());
	private static Context context;
	private static String phoneCache = "";
	private static String emailCache = "";
	private static SettingsImpl instance;
	
    /**
     * Created lazily by registerCallback and used as its own lock; it holds ResultCallback
     * objects.
     */
    private ArrayList listeners = null;

    private SettingsImpl() {
    }

	/**
	 * Not synchronized: the first call creates the single instance, and any call retries filling
	 * context from the connection manager while it is still null.
	 */
	public static SettingsImpl getInstance() {

		if (context == null){
			context = XmppConnectionManager.getInstance().getContext();
		}
		if (instance == null) {
			instance = new SettingsImpl();
		}

		return instance;

	}

	@Override
	public int setPushEnable(int enable) {
	    Logger.log("jdoe", "in setPushEnable");
		// Returns 0 as soon as the message is queued; the outcome reaches listeners later as an
		// event with state 22.
		Message msg = handler.obtainMessage(22, new Integer(
				enable));
		handler.sendMessage(msg);

		return 0;

	}

	@Override
	public int registerCallback(ResultCallback callback) {
	    Logger.log("jdoe", "in registerCallback");
		// The list is created before locking because the list itself is the lock object.
		if (listeners == null)
			listeners = new ArrayList();

		synchronized (listeners) {
			// Duplicates are not checked, so a callback registered twice is called twice for each
			// event.
			listeners.add(callback);
		}
		return 0;

	}

	@Override
	public int setPublicInfo(String pubInfo, String searchable) {
        Logger.log("jdoe", "in setPublicInfo");
		PubInfoParams params = new PubInfoParams();
		// One value sets both email and phone visibility, so this method cannot set them
		// separately.
		params.emailPub = pubInfo;
		params.mobilePub = pubInfo;
		params.searchablePub = searchable;
		
		Message msg = handler.obtainMessage(21, params);
		handler.sendMessage(msg);

		return 0;

	}

	/**
	 * Calls each callback on the caller's thread while holding the list lock, passing the event's
	 * flags and the event itself.
	 */
	protected void notifyListeners(SettingsResultEvent event) {
		if (null != listeners) {
            synchronized (listeners) {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    ResultCallback callback = ((ResultCallback) it.next());
                    callback.onResult(event.getFlags(), event);
                }
            }
        } else {
            Logger.log("jdoe", "notify mListenerList is null");
        }
	}

	@Override
	public void onResponse(PacketResponse response) {
		if (null != response && null != response.getPacket()) {
			int eventType = response.getState();
			Logger.log("jdoe", "event is: " + eventType);
			SettingsResultEvent resultEvent;
			// results of the get-public-info request (20) are not passed to listeners
			if (-21 == response.getFlags()
					|| -22 == response.getFlags()) {
				resultEvent = new SettingsResultEvent(eventType,
						-21);
				if (eventType != 20) {
					notifyListeners(resultEvent);
				}

			} else if (-23 == response.getFlags() || -20 == response.getFlags() || -24 == response.getFlags()) {
                resultEvent = new SettingsResultEvent(eventType,
                        -24);
				if (eventType != 20) {
				    notifyListeners(resultEvent);
				}

			} else if (response.getPacket() instanceof IQ) {
				IQ callBack = (IQ) response.getPacket();
				switch (eventType) {
				
				case 20: // GETPUBINFO_EVENT
					// The cast assumes that a code-20 reply is a PubInfo; any other IQ class
					// throws ClassCastException here.
					PubInfo pubInfo_getResponse = (PubInfo) callBack;

					GlobalState.pubInfoEmail = pubInfo_getResponse.getIsemailpub();
					GlobalState.pubInfoPhone = pubInfo_getResponse.getIsmobilepub();
					GlobalState.searchEnable = pubInfo_getResponse.getIssearchable();

					SharedPreferences.Editor editor = context.getSharedPreferences(
							"SolnoRa_Properties",
							android.content.Context.MODE_PRIVATE).edit();
					// Null or empty values are not written, so each such key keeps its stored
					// value; commit writes synchronously before SolnoRaPrefs.savePublicInfo runs.
					if (!TextUtils.isEmpty(GlobalState.pubInfoPhone)) {
					
					    editor.putString("pubinfo_phone", GlobalState.pubInfoPhone);
					} 
	                if (!TextUtils.isEmpty(GlobalState.pubInfoEmail)) {
	                
                        editor.putString("pubinfo_email", GlobalState.pubInfoEmail);
	                } 
	                if(!TextUtils.isEmpty(GlobalState.searchEnable)){
	                    editor.putString("search_enable", GlobalState.searchEnable);
	                }
	                editor.commit();
					SolnoRaPrefs.savePublicInfo();
					break;
				
				case 22: // SETPUSHENABLE_EVENT
				case 21: // SETPUBINFO_EVENT
				    Logger.log(tag, "in SETPUSHENABLE_EVENT or SETPUBINFO_EVENT");
					// Type RESULT is reported as flag 0, and any other IQ type, such as ERROR, as
					// -1.
					if (callBack.getType() == IQ.Type.RESULT) {
                        resultEvent = new SettingsResultEvent(
                                eventType, 0);

                            notifyListeners(resultEvent);

					} else {
                        resultEvent = new SettingsResultEvent(
                                eventType, -1);

                        notifyListeners(resultEvent);
					}
					break;
                // Feature reports produce no listener event, whatever the reply.
                case 24: // SETREPORT_FEATURES_EVENT
                    Logger.log(tag, "response:SETREPORT_FEATURES_EVENT");
                    break;

                // A code not handled above is reported with flag -21.
                default:
                    resultEvent = new SettingsResultEvent(
                            eventType,
                            -21);
                    notifyListeners(resultEvent);
                }
				
			} else {
				// A non-IQ packet without a failure flag is reported as -24.
				resultEvent = new SettingsResultEvent(eventType,
						-24);
				if (eventType != 20) {
					notifyListeners(resultEvent);
				}
			}
			
		}
	}

	@Override
	public int getPublicInfo() {
	    Logger.log("jdoe", "in getPublicInfo");
		// Code 20 carries no payload, and its successful answer goes to GlobalState rather than to
		// listeners.
		Message msg = handler.obtainMessage(20);
		handler.sendMessage(msg);
		return 0;
	}

	@Override
	public void unRegisterCallback(ResultCallback callback) {
	    Logger.log("jdoe", "in unRegisterCallback");
		if (listeners == null)
			return;
		
        synchronized (listeners) {
            // Removing a callback that was never added does nothing, and one call removes only one
            // copy.
            listeners.remove(callback);
        }
	}

    @Override
    public boolean checkAppVersion(String pkgName, String currentVersion){
        Logger.log("jdoe", "in checkAppVersion");
        boolean isUpgrade = false;
        DefaultHttpClient httpclient = null;
        HttpPost httpPost;
        HttpResponse response;
        InputStream is = null;
        try {
            httpclient = new DefaultHttpClient();
            
            GlobalState.currentVersion = currentVersion;
            // latestVersion starts equal to the current version, so a failed request or a non-zero
            // status leaves no newer version in GlobalState.
            GlobalState.latestVersion = GlobalState.currentVersion;

            XmlSerializer ps = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            ps.setOutput(writer);
            
            String nullNameSpace ="";
            // The body is a root element with two rule elements, named platform and version,
            // holding pkgName and the current version.
            ps.startDocument("UTF-8", true);
            ps.startTag(nullNameSpace, "root");
    
            ps.startTag(nullNameSpace, "rule");
            ps.attribute(nullNameSpace, "name", "platform");
            ps.text(pkgName);
            ps.endTag(nullNameSpace, "rule");

            ps.startTag(nullNameSpace, "rule");
            ps.attribute(nullNameSpace, "name", "version");
            ps.text(GlobalState.currentVersion);
            ps.endTag(nullNameSpace, "rule");
    
            ps.endTag(nullNameSpace, "root"); 
            ps.endDocument(); 
   
            String postString = writer.toString();
            
            
            httpPost = new HttpPost("https://update.example/app/update");
            
            httpPost.setEntity(new ByteArrayEntity(postString.getBytes()));
            
            httpPost.setHeader("Accept-Language", "zh-cn");
            httpPost.setHeader("Accept", "*/*");
            httpPost.setHeader("Cache-Control", "no-cache");
        
            response = httpclient.execute(httpPost);
        
            // Only status 200 is handled; any other status leaves isUpgrade false.
            switch (response.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK:
                    is = response.getEntity().getContent();
                    DocumentBuilderFactory factory = DocumentBuilderFactory
                        .newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document doc = builder.parse(is);
                    doc.getDocumentElement().normalize();
    
                    Node n;
                    NodeList pushAgentVersionList = doc
                        .getElementsByTagName("pushagentversion");
                    // pushagentversion and pushagenturl are optional: if a tag is missing, the old
                    // GlobalState value stays.
                    n = pushAgentVersionList.item(0);
                    if(n != null){
                        GlobalState.pushAgentVersion = n.getFirstChild().getNodeValue();
                    }
                    NodeList pushAgentUrlList = doc
                    .getElementsByTagName("pushagenturl");
                    n = pushAgentUrlList.item(0);
                    if(n != null){
                        GlobalState.pushAgentUrl = n.getFirstChild().getNodeValue();
                    }
                    int code = 0;
                    NodeList status = doc.getElementsByTagName("status");
                    n = status.item(0);
                    // status is required: a missing tag or non-numeric text throws, the catch
                    // below swallows it, and the method returns false.
                    code = Integer.parseInt(n.getFirstChild().getNodeValue());
                    boolean updateSuccess = true;
                    if (code != 0) {
                        updateSuccess = false;
                    }
    
                    // version, description, forcedUpdate and url are read only when status is 0.
                    // Each must be present, or the same catch returns false while values already
                    // written stay set.
                    if (updateSuccess) {
                        NodeList version = doc.getElementsByTagName("version");
                        n = version.item(0);
                        GlobalState.latestVersion = n.getFirstChild().getNodeValue();
    
                        NodeList description = doc.getElementsByTagName("description");
                        n = description.item(0);
                        GlobalState.updateDescription = n.getFirstChild().getNodeValue();
                        if (GlobalState.updateDescription != null) {
                            // Pipe characters become line breaks, so a|b becomes two lines.
                            GlobalState.updateDescription = GlobalState.updateDescription.replace('|', '\n');
                        }
    
                        NodeList forcedUpdate = doc
                            .getElementsByTagName("forcedUpdate");
                        n = forcedUpdate.item(0);
                        // The forcedUpdate text is parsed as an int into ServerConfig.defaultSlot,
                        // and the url text goes to ServerConfig.defaultValue.
                        ServerConfig.defaultSlot = Integer.parseInt(n.getFirstChild().getNodeValue());
    
                        NodeList url = doc.getElementsByTagName("url");
                        n = url.item(0);
                        ServerConfig.defaultValue = n.getFirstChild().getNodeValue();
                    }
    
                    int upgraderesult = 0;
                    if (GlobalState.latestVersion != null) {
                        upgraderesult = CommonUtil.compareVersion(
                            CommonUtil.getAppVersionName(),
                            GlobalState.latestVersion);
                    }
                    // Example: status 0 and a comparison result of 1 give true, while a non-zero
                    // status leaves updateSuccess false and gives false even if the comparison is
                    // positive.
                    if (upgraderesult > 0) {
                        isUpgrade = updateSuccess;
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        return isUpgrade;
    }
    

	@Override
	public int clearCache() {
	    
	    // Without a context nothing is reported, and the method returns 0 either way.
	    if(context != null){
          new ChannelReporter(context).reportChannel();// 渠道上报
        }
	    
		return 0;
	}

    @Override
    public int reportFeatures() {
        // Queues code 24, which SettingsHandler sends without an authentication check and whose
        // reply notifies no listener.
        Message report = handler.obtainMessage(24);
 
        handler.sendMessage(report);
        
        return 0;
    }

}
