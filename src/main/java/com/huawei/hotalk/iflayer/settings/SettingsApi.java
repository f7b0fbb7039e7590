/*
 * Settings operations for clients; SettingsImpl queues the push, public-info and feature requests,
 * returns 0 at once, and reports most outcomes later through registered callbacks.
 */
package com.huawei.hotalk.iflayer.settings;

import com.huawei.hotalk.iflayer.base.ResultCallback;

public interface SettingsApi{
    public int setPushEnable(int enable);  
	public int getPublicInfo();  
	public int setPublicInfo(String pubInfo,String searchable) ;
	public int registerCallback(ResultCallback callback);   
    public void  unRegisterCallback( ResultCallback callback); 
    public boolean checkAppVersion(String platform, String version) ;
    public int clearCache();
    public int reportFeatures();

}
