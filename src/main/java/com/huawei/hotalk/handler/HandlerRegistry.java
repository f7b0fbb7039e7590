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

	public static void unregister(int viewKey)
	{
		if (registry == null) {
			registry = new HashMap();
		}
		if (registry.get(viewKey) != null) {
			registry.remove(Integer.valueOf(viewKey));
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
		registry.put(viewKey, registerHander);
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
