/*
 * Waits for broadcasts and asks the helper it was built with to refresh, but only when the action
 * is update_msg_formula.
 */
package com.huawei.hotalk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class FormulaUpdateReceiver extends BroadcastReceiver {
    private MsgFormulaHelper formulaUtil;

    FormulaUpdateReceiver(MsgFormulaHelper formulaUtil) {
        this.formulaUtil = formulaUtil;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("update_msg_formula".equals(intent.getAction())) {
            this.formulaUtil.refresh();
        }
    }
}
