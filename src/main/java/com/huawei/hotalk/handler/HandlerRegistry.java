package com.huawei.hotalk.handler;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public final class HandlerRegistry
{
	private static HashMap registry = new HashMap();

	public static int slot13 = 13;
	public static int slot14 = 14;
	public static int slot15 = 15;
	public static int slot16 = 16;
	public static int slot17 = 17;
	private static int slot18 = 18;
	public static int slot19 = 19;
	public static int slot21 = 21;
	public static int slot22 = 22;
	public static int slot24 = 24;
	public static int slot25 = 25;
	public static int slot26 = 26;

	// Keys named by their callers. The chat screens register the bless slot (and the video key)
	// before opening the bless list or video screen, which post back through chatHandler.
	public static int chatHandler = 6;
	public static int blessSlot = 6;
	public static int VIDEO_HANDLER_KEY = 6;
	public static int MSG_CHAT = 6;
	public static int controller = 6;
	// The group chat screen; it takes the outbox notices (138).
	public static int OutboxSlot = 7;
	// The launcher's upload handler (11010).
	public static int DUMMY_HANDLER = 9;
	// The broadcast chat screen, also told about MMS uploads.
	public static int broadcastChat = 3;
	public static int messageHandler = 3;
	// The launcher's tab badges (1111, 1112).
	public static int tabSlot = 14;
	public static int chatListHandler = 14;
	public static int sessionListHandler = 14;
	public static int mainTabHandler = 14;
	public static int searchFriendSlot = 16;

	public static void unregister(int viewKey)
	{
		if (registry == null) {
			registry = new HashMap();
		}
		synchronized (registry) {
			if (registry.get(viewKey) != null) {
				registry.remove(Integer.valueOf(viewKey));
			}
		}
	}

	public static void sendEmpty(int viewKey, int sendWhat)
	{
		if (registry == null) {
			registry = new HashMap();
		}
		synchronized (registry) {
			Handler h = (Handler)registry.get(viewKey); //得到指定的mainHandler.
			if (h != null)
			{
				h.sendEmptyMessage(sendWhat);
			}
		}
	}
	
	public static void send(int viewKey, int sendWhat, Object obj)
	{
		if (registry == null) {
			registry = new HashMap();
		}
		synchronized (registry) {
			Handler h = (Handler)registry.get(viewKey); //得到指定的mainHandler.
			if (h != null)
			{
				h.sendMessage(h.obtainMessage(sendWhat, obj));
			}
		}
	}

	public static void register(int viewKey, Handler registerHander)
	{
		if (registry == null) {
			registry = new HashMap();
		}
		synchronized (registry) {
			registry.put(viewKey, registerHander);
		}
	}

	public static void sendMessage(int viewKey, Message message)
	{
		dispatch(viewKey, message);
	}

	public static void dispatch(int viewKey, int what)
	{
		sendEmpty(viewKey, what);
	}

	public static void dispatch(int viewKey)
	{
		sendEmpty(viewKey, 0);
	}

	public static void dispatch(int viewKey, Message message)
	{
		if (registry == null) {
			registry = new HashMap();
		}
		synchronized (registry) {
			Handler h = (Handler)registry.get(viewKey);
			if (h != null) {
				h.sendMessage(message);
			}
		}
	}
}
