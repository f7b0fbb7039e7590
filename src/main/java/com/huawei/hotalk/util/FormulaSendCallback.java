/*
 * Turns server replies about a telephone number into a message formula that is posted to the
 * helper's handler. Only replies whose request state is 8 are acted on; other states and other
 * response codes are ignored. On the error codes -1 and -21 to -24 it posts the formula computed
 * with false. On 0 it records the number's flag and user type, recomputes the formula and sends a
 * message carrying the formula and the helper's formulaResult.
 */
package com.huawei.hotalk.util;

import android.os.Bundle;
import android.os.Message;
import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.roster.RosterWorker;

final class FormulaSendCallback implements ResultCallback {
    private MsgFormulaHelper formulaUtil;

    FormulaSendCallback(MsgFormulaHelper formulaUtil) {
        this.formulaUtil = formulaUtil;
    }

    @Override
    public final void onResult(int response, RequestState state) {
        // User type 1 is the default. It becomes 2 when the server returns a non-empty solnora id.
        int userType = 1;
        int stateId = state.getState();
        int msgformula;
        switch (response) {
            case -24:
            case -23:
            case -22:
            case -21:
            case -1 :
                // On an error the handler gets an empty message whose what is the formula; no
                // number is removed or stored.
                if (stateId == 8) {
                    msgformula = this.formulaUtil.computeFormula(false);
                    this.formulaUtil.handler.sendEmptyMessage(msgformula);
                    break;
                }
                break;
            case 0 :
                if (stateId == 8) {
                    boolean isSolnoraUser;
                    // State 8 is cast to RosterWorker. requestId holds the telephone number and
                    // requestTag the solnora id.
                    String telephoneNum = ((RosterWorker) state).requestId;
                    String solnora_id = ((RosterWorker) state).requestTag;
                    // Once the server has answered for this number, it is taken out of the
                    // helper's pending entries.
                    this.formulaUtil.removePending(telephoneNum);
                    // An empty id counts the same as a missing one, so only a non-empty id marks a
                    // solnora user.
                    if (solnora_id != null && !"".equals(solnora_id)) {
                        isSolnoraUser = true;
                    } else {
                        isSolnoraUser = false;
                    }
                    Logger.log("MsgSendFormulaUtil", "server response: isHotalkuser = " + isSolnoraUser + "  telephone:" + telephoneNum);
                    this.formulaUtil.putFlag(telephoneNum, isSolnoraUser);
                    MsgFormulaHelper msgFormulaHelper = this.formulaUtil;
                    if (isSolnoraUser) {
                        userType = 2;
                    }
                    msgFormulaHelper.putFormula(telephoneNum, userType);
                    // This runs after putFlag and putFormula, so the answer for this number is
                    // already stored when allFlagsTrue is checked.
                    msgformula = this.formulaUtil.computeFormula(this.formulaUtil.allFlagsTrue());
                    // The message's what is the formula, arg1 is the helper's formulaResult and
                    // arg2 is always 0.
                    Message msg = this.formulaUtil.handler.obtainMessage(msgformula, this.formulaUtil.formulaResult, 0);
                    // The number and id are attached only for solnora users.
                    if (isSolnoraUser) {
                        Bundle data = new Bundle();
                        data.putString("telephoneNum", telephoneNum);
                        data.putString("solnora_id", solnora_id);
                        msg.setData(data);
                    }
                    Logger.log("MsgSendFormulaUtil", "msgformula: " + msgformula);
                    this.formulaUtil.handler.sendMessage(msg);
                    break;
                }
                break;
            default:
                break;
        }
    }
}
