/*
 * Watches the phone field of AccountSmsCodeLoginActivity. Each edit first disables the get-code
 * button; a valid mobile number then has its tail saved as the shared phone, enables confirming,
 * and moves focus and the keyboard to the code field.
 */
package com.huawei.hotalk.ui.login;

import android.text.Editable;
import android.text.TextWatcher;

import com.solnora.R;
import com.huawei.hotalk.util.CommonUtil;

/**
 * 手机号输入框响应回调
 *
 */
final class PhoneAutoFillWatcher implements TextWatcher {
    private AccountSmsCodeLoginActivity activity;

    PhoneAutoFillWatcher(AccountSmsCodeLoginActivity accountSmsCodeLoginActivity) {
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
        String temp = activity.phoneEdit.getText().toString().trim();
        activity.disableGetAuthCodeButton();
        if (temp != null && temp.length() > 0 && CommonUtil.isValidMobileNumber(activity, temp)) {
            // Passes when countDownMillis is 0 or the number differs from the stored phone, so it
            // is skipped only while a countdown runs for the same number.
            if (AccountSmsCodeLoginActivity.countDownMillis == 0 || !temp.equals(AccountSmsCodeLoginActivity.phone)) {
                // Keeps the last def_telephone_length_to_save characters: with a value of 11, a
                // 14-character input gives substring(3, 14).
                AccountSmsCodeLoginActivity.phone = temp.substring(
                        temp.length() - activity.getResources().getInteger(R.integer.def_telephone_length_to_save), temp.length());
                activity.enableConfirmButton();
                activity.authCodeEdit.requestFocus();
                activity.showKeyboardDelayed(activity.authCodeEdit);
            }
        }
    }

}
