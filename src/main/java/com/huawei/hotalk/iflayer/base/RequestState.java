package com.huawei.hotalk.iflayer.base;

/**
 * flags defaults to 0, and state stays 0 until setState is called.
 */
public class RequestState {
    protected int flags = 0;
    protected int state;

    public final void setState(int state) {
        this.state = state;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * The request type is kept in state.
     */
    public final void setType(int type) {
        this.state = type;
    }

    /**
     * The error code is kept in flags.
     */
    public final void setErrorCode(int errorCode) {
        this.flags = errorCode;
    }

    public final int getState() {
        return this.state;
    }

    public final int getFlags() {
        return this.flags;
    }
}
