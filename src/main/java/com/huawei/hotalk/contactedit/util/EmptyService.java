/*
 * Service that returns a null binder for every bind request.
 */
package com.huawei.hotalk.contactedit.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EmptyService extends Service
{
	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}
}
