package com.huawei.hotalk.ui.chat;

/**
 * Told about text that the input method commits or composes in a MyEditText.
 */
public interface InputListener {
    void onTextInput(CharSequence text);
}
