/*
 * Lifecycle states of a voice recording, from initializing through recording to stopped or error.
 */
package com.huawei.hotalk.ui.chat;

public enum VoiceRecordState {

    /**
     * 正在初始化
     */
    INITIALIZING,

    /**
     * 已就绪，但是未开始录音
     */
    READY,

    /**
     * 正在录音
     */
    RECORDING,

    /**
     * 错误状态
     */
    ERROR,

    /**
     * 录音已经结束
     */
    STOPPED;
}
