/*
 * Application that publishes its application context to GlobalState at startup, and installs the
 * process-wide crash handler only when ServerConfig.keepAliveEnabled is set.
 */
package com.huawei.hotalk.crashcatch;

import android.app.Application;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.config.ServerConfig;

public class CrashApplication extends Application{
	
    @Override
    public void onCreate(){
        super.onCreate();
        GlobalState.context = getApplicationContext();

        if(ServerConfig.keepAliveEnabled){
			CrashHandler crashHandler = CrashHandler.getInstance();
			crashHandler.init(getApplicationContext());
        }

    }
}
