/*
 * Copies the code field's text, untrimmed, into AccountSmsCodeLoginActivity.authCode on every
 * change, so the activity always holds the field's current contents.
 */
package com.huawei.hotalk.ui.login;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 首次登录输入手机号等信息验证码输入框响应回调
 *
 */
final class SmsPhoneWatcher implements TextWatcher {
    private AccountSmsCodeLoginActivity activity;

    SmsPhoneWatcher(AccountSmsCodeLoginActivity accountSmsCodeLoginActivity) {
        this.activity = accountSmsCodeLoginActivity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Reads authCodeEdit itself rather than the callback's charSequence, taking the whole
        // field each time.
        activity.authCode = activity.authCodeEdit.getText().toString();
    }

}
