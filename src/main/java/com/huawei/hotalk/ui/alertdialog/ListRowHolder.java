/*
 * Caches one dialog list row's icon and text views; the adapter stores it as the row's tag.
 */
package com.huawei.hotalk.ui.alertdialog;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 列表Item容器类
 * <p/>
 * 注意：开发中，非必要情况，请不要重写下列代码 
 * 
 */
public final class ListRowHolder {
	ImageView icon;
	TextView text;
}
