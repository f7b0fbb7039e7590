/*
 * Listener for the confirm dialog that resends the SMS code. It dismisses the dialog, records the
 * resend in ResendRecord, then either requests a new code or shows the too-frequent dialog.
 */
package com.huawei.hotalk.ui.login;

import android.content.DialogInterface;

import com.solnora.R;

/**
 *
 * 重新获取短信验证码确认取消处理逻辑
 *
 */
final class ResendVerifyListener implements DialogInterface.OnClickListener {
    private AccountSmsCodeLoginActivity activity;

    ResendVerifyListener(AccountSmsCodeLoginActivity accountSmsCodeLoginActivity) {
        this.activity = accountSmsCodeLoginActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (activity.confirmDialog != null) {
            activity.confirmDialog.dismiss();
            AccountSmsCodeLoginActivity.clearConfirmDialog(activity);
        }
        long currentTime = System.currentTimeMillis();
        // Times are written to the array only while resendCount is below max_resend_verify_times,
        // so the index stays in range: with a maximum of 3, clicks one to three fill slots 0 to 2
        // and the fourth goes to recordVerifyTime.
        if (ResendRecord.resendCount < activity.getResources().getInteger(R.integer.max_resend_verify_times)) {
            if (null == ResendRecord.resendTimes) {
                ResendRecord.resendTimes = new long[AccountSmsCodeLoginActivity.currentContext.getResources().getInteger(
                        R.integer.max_resend_verify_times)];
            }
            ResendRecord.resendTimes[ResendRecord.resendCount] = currentTime;
            // This listener only ever sets the flag to true, so once a slot has been filled, every
            // later click requests a code.
            ResendRecord.resendLimitReached = true;
        } else {
            activity.recordVerifyTime(currentTime);
        }
        // The count goes up on both branches, so every click moves the position for the next
        // record.
        ResendRecord.resendCount++;
        if (!ResendRecord.resendLimitReached) {
            activity.showVerifyTooFrequentDialog();
        } else {
            AccountSmsCodeLoginActivity.requestAuthCode(activity);
        }
    }

}
