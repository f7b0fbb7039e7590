/*
 * Keeps AccountLoginRegisterActivity.name in step with the trimmed name field and enables the
 * register button only while that name is non-empty.
 */
package com.huawei.hotalk.ui.login;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 输入的昵称等信息监听
 * 
 */
final class RegisterInputWatcher implements TextWatcher {
    private AccountLoginRegisterActivity activity;

    RegisterInputWatcher(AccountLoginRegisterActivity accountLoginRegisterActivity) {
        this.activity = accountLoginRegisterActivity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        activity.name = activity.nameEdit.getText().toString().trim();
        // The name is trimmed first, so whitespace-only input counts as empty and disables the
        // button.
        if (activity.name.length() > 0) {
            activity.registerButton.setEnabled(true);
        } else {
            activity.registerButton.setEnabled(false);
        }
    }

}
