/*
 * Counts down the resend wait for AccountSmsCodeLoginActivity at one tick per second, writing the
 * remaining time into shared static state and the waiting label; when it ends it shows the
 * finished text and enables the confirm button again.
 */
package com.huawei.hotalk.ui.login;

import android.os.CountDownTimer;

import com.solnora.R;

final class CodeCountDownTimer extends CountDownTimer {
    private AccountSmsCodeLoginActivity activity;

    public CodeCountDownTimer(AccountSmsCodeLoginActivity accountSmsCodeLoginActivity, long millisInFuture) {
        super(millisInFuture, 1000);
        this.activity = accountSmsCodeLoginActivity;
    }

    @Override
    public void onFinish() {
        AccountSmsCodeLoginActivity.cancelCountDown();
        // The label and button are static fields and may be null; the countdown is still
        // cancelled, but no view is touched.
        if (null == AccountSmsCodeLoginActivity.recheckWaitingText || null == AccountSmsCodeLoginActivity.getAuthCodeButton) {
            return;
        }
        AccountSmsCodeLoginActivity.recheckWaitingText.setText(R.string.count_down_finished_text);
        activity.enableConfirmButton();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Stored on every tick so PhoneAutoFillWatcher can tell whether a countdown is still
        // running.
        AccountSmsCodeLoginActivity.countDownMillis = millisUntilFinished;
        if (null == AccountSmsCodeLoginActivity.recheckWaitingText) {
            return;
        }
        // Shows whole seconds left, truncated: 59500 ms remaining is displayed as 59.
        AccountSmsCodeLoginActivity.recheckWaitingText.setText(new StringBuilder(String.valueOf(activity.getString(R.string.counting_down_text_part1)))
                .append(millisUntilFinished / 1000).append(activity.getString(R.string.counting_down_text_part2)).toString());
    }

}
