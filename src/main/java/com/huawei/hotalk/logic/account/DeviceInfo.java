/*
 * Builds the tab-indented deviceInfo XML fragment that UserSmsAuthRequest embeds in its body.
 */
package com.huawei.hotalk.logic.account;

public final class DeviceInfo {
    
    public static int DEFAULT_VALUE = 0;
    
    private int deviceType = 0;//默认为0    
    
    private String deviceId = null;
    
    private String terminalType = null;
    
    
    /**
     * 生成设备信息的XML片段。
     */
    public final String toXml () {
        // deviceType is always written, as 0 unless it was set; deviceID and terminalType appear
        // only when they are non-null, so an unset instance gives just the wrapper and deviceType.
        StringBuilder buf = new StringBuilder();
        
        buf.append("\t<deviceInfo>\n");
        buf.append("\t\t<deviceType>" + deviceType + "</deviceType>\n");
        if (deviceId != null) buf.append("\t\t<deviceID>" + deviceId + "</deviceID>\n");
        if (terminalType != null) buf.append("\t\t<terminalType>" + terminalType + "</terminalType>\n");
        buf.append("\t</deviceInfo>\n");
        
        return buf.toString();
    }

    public final void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public final void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }
}
