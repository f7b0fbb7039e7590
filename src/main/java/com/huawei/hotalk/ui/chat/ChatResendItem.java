/*
 * Mutable record for one message queued for resending, exposed through public fields; the
 * constructor keeps the resend activity and starts status at 0.
 */
package com.huawei.hotalk.ui.chat;

/**
 * 被重发ITEM
 * 
 */
public final class ChatResendItem {

    /**
     * activity
     */
    private ChatMessageResendActivity activity;

    /**
     * 文件路径或内容
     */
    public String filePath;

    /**
     * 发送次数
     */
    public int sendCount;

    /**
     * 文件大小
     */
    public long fileSize;

    /**
     * 状态
     */
    public int status;

    /***
     * 消息重试
     */
    public int retryCount;

    /**
     * 消息类型
     */
    public int type;

    /**
     * 构造方法
     * 
     * @param activity activity对象
     */
    public ChatResendItem(ChatMessageResendActivity activity) {
        this.activity = activity;
        // Status is set to 0 explicitly; the other counters rely on Java's default of 0.
        status = 0;
    }
}
