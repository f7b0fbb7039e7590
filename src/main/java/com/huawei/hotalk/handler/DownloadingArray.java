/*
 * Application subclass whose only state is a private static list, empty at start.
 */
package com.huawei.hotalk.handler;

import android.app.Application;

import java.util.ArrayList;

public class DownloadingArray extends Application {
	private static ArrayList downloads=new ArrayList();

}
