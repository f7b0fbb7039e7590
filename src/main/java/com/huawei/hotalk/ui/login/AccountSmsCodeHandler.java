/*
 * Runs on the SMS code sign-in screen's thread and turns numeric message codes into UI and account
 * changes. TipsTimerTask posts 1018, SmsReadThread posts 4001 and SmsRequestCallback posts 2006 to
 * 2009, while 2001 to 2004 are the codes LoginRequestCallback posts. Each outcome shows a toast or
 * an error, reports to RegisterReportManager, or on a verified code saves the service token and
 * session, starts SolnoraService and leaves the screen. Most branches call static helpers on
 * AccountSmsCodeLoginActivity that take the screen as an argument.
 */
package com.huawei.hotalk.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.account.UserSmsAuthResponse;
import com.huawei.hotalk.logic.register.RegisterReportManager;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.ui.homepage.Launcher;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.SolnoRaPrefs;

/**
 * 短信验证码验证流程中的本地事务分发Handler
 *
 */
final class AccountSmsCodeHandler extends Handler {
    /**
     * The screen whose views, toasts and static helpers every branch uses; set once in the
     * constructor.
     */
    private AccountSmsCodeLoginActivity activity;

    AccountSmsCodeHandler(AccountSmsCodeLoginActivity accountSmsCodeLoginActivity) {
        super();
        this.activity = accountSmsCodeLoginActivity;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1018:
                activity.findViewById(R.id.layout_tips).setVisibility(View.VISIBLE);
                break;
            case 2001:
                // A null obj (no parsed response) still gets the failure toast but skips the
                // report, because there is no result code to send.
                UserSmsAuthResponse authResponse = (UserSmsAuthResponse) message.obj;
                if (null != authResponse && 0 == authResponse.resultCode) {
                    activity.showToast(R.string.send_verifycode);
                } else {
                    activity.showToast(R.string.smsauthcodereq_fail);
                    if (null != authResponse) {
                        RegisterReportManager.getInstance(activity.appContext).report(5, authResponse.resultCode);
                    }
                }
                break;
            case 2002:
            case 2004:
                activity.showToast(R.string.smsauthcodereq_fail);
                // These codes carry no response, so a fixed result code 1 is reported under the
                // same first argument 5 used by the other failures.
                RegisterReportManager.getInstance(activity.appContext).report(5, 1);
                break;
            case 2003:
                activity.showToast(R.string.smsauthcodereq_timeout);
                RegisterReportManager.getInstance(activity.appContext).report(5, 1);
                break;
            case 2006:
                // Progress is dismissed before the response is checked, so even a null response
                // clears it; a null response does nothing else here and leaves the requesting
                // state as it was.
                AccountSmsCodeLoginActivity.dismissProgress(activity);
                UserSmsAuthResponse smsAuthResponse = (UserSmsAuthResponse) message.obj;
                if (smsAuthResponse != null && smsAuthResponse.resultCode == 0) {
                    RegisterReportManager.getInstance(activity.appContext).report(4, -1);
                    // The raw token and its CommonUtil.buildEncodedParams form both go into
                    // GlobalState, and tokens and session are written to SolnoRaPrefs before
                    // SolnoraService is started with action "2".
                    GlobalState.serviceToken = smsAuthResponse.serviceToken;
                    GlobalState.base64ServiceToken = CommonUtil.buildEncodedParams(smsAuthResponse.serviceToken);
                    SolnoRaPrefs.saveServiceTokens();
                    SolnoRaPrefs.saveSession();
                    GlobalState.phoneNumber = AccountSmsCodeLoginActivity.phone;
                    SolnoRaPrefs.initialized = true;
                    Intent intent = new Intent("2");
                    intent.setClass(activity, SolnoraService.class);
                    activity.startService(intent);
                    AccountSmsCodeLoginActivity.resetRequesting(activity);
                    activity.showToast(R.string.msg_regist_success);
                    // A screen opened with intentFrom "invalid_token" goes on to Launcher; any
                    // other caller gets RESULT_OK back and this screen finishes.
                    if ("invalid_token".equals(activity.intentFrom)) {
                        AccountSmsCodeLoginActivity.launchActivity(activity, Launcher.class);
                    } else {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }
                } else if (smsAuthResponse != null) {
                    RegisterReportManager.getInstance(activity.appContext).report(5, smsAuthResponse.resultCode);
                    AccountSmsCodeLoginActivity.resetRequesting(activity);
                    // The message code is passed to showRegisterError here, the same way the
                    // shared failure branch below passes it.
                    AccountSmsCodeLoginActivity.showRegisterError(activity, message.what);
                    AccountSmsCodeLoginActivity.dismissProgress(activity);
                }
                break;
            case 2007:
            case 2008:
            case 2009:
                // No break: after reporting, these codes fall through into the default branch's
                // reset, error and progress handling.
                RegisterReportManager.getInstance(activity.appContext).report(5, 1);
                // 继续执行通用的失败处理
            default:
                // Codes not listed anywhere in the switch also land here, so any unknown message
                // resets the requesting state and shows an error.
                AccountSmsCodeLoginActivity.resetRequesting(activity);
                AccountSmsCodeLoginActivity.showRegisterError(activity, message.what);
                AccountSmsCodeLoginActivity.dismissProgress(activity);
                break;
            // Sitting after default does not matter, since switch matches 4001 directly; it
            // arrives from SmsReadThread once SMS ids are synced.
            case 4001:
                AccountSmsCodeLoginActivity.checkIncomingAuthCode(activity);
                break;
        }
    }
}
