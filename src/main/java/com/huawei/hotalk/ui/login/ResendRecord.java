/*
 * Static, process-wide record of SMS code resends, filled in by ResendVerifyListener; resendTimes
 * stays null until the first resend is recorded.
 */
package com.huawei.hotalk.ui.login;

/**
 * 记录重新获取验证码的次数
 *
 */
public final class ResendRecord {
    public static int     resendCount        = 0;    // 记录用户重新获取短信验证码的次数
    public static long[]  resendTimes        = null;
    public static boolean resendLimitReached = false;
}
