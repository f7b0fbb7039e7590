/*
 * Welcome screen with a disclaimer checkbox that gates the start button. Start sets
 * SolnoRaPrefs.initialized, starts SolnoraService with action "6", then opens Launcher when the
 * stored upgrade-first-login value equals the current version, and LoginNewFunction otherwise,
 * which stores that version. The declaration text opens LoginDeclarationActivity.
 */
package com.huawei.hotalk.ui.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.solnora.R;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.homepage.Launcher;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.SolnoRaPrefs;

/**
 * 欢迎页客户端，其中包括同意免责声明的检测
 */
public class WelcomeActivity extends SolnoraActivity implements View.OnClickListener {
    private ImageView               agreeImage;
    private Button                  startButton;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_start:
                SolnoRaPrefs.initialized = true;
                Intent intent = new Intent("6");
                intent.setClass(this, SolnoraService.class);
                startService(intent);
                String version = CommonUtil.getAppVersionName();
                String upgradeFirstLogin = SolnoRaPrefs.getUpgradeFirstLogin();
                // An empty stored value, as before LoginNewFunction has ever run, or one from
                // another version sends the user to LoginNewFunction.
                if (!TextUtils.isEmpty(upgradeFirstLogin) && upgradeFirstLogin.equals(version)) {
                    launchActivity(Launcher.class, null, false, 0, true);
                } else {
                    launchActivity(LoginNewFunction.class, null, false, 0, true);
                }
                break;
            case R.id.textview_declaration:
                launchActivity(LoginDeclarationActivity.class, null, false, 0, false);
                break;
            case R.id.textview_agree_declaration:
            case R.id.image_agree_declaration:
                // The image's tag holds the state, 1 for checked and 0 for unchecked; onCreate
                // sets it before any click, and since it is stored as an Integer, toString parses
                // back. Unchecking greys the button text and disables start; checking restores
                // white text and enables it.
                if (1 == Integer.parseInt(agreeImage.getTag().toString())) {
                    agreeImage.setImageResource(R.drawable.ico_choose);
                    agreeImage.setTag(0);
                    startButton.setTextColor(getResources().getColor(R.color.login_btn_text));
                    startButton.setEnabled(false);
                } else {
                    agreeImage.setImageResource(R.drawable.ico_choose_on);
                    agreeImage.setTag(1);
                    startButton.setTextColor(Color.WHITE);
                    startButton.setEnabled(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        startButton = (Button) findViewById(R.id.button_start);
        startButton.setOnClickListener(this);
        // The screen starts in the agreed state, so the button is enabled and white to match the
        // tag 1 set below.
        startButton.setEnabled(true);
        startButton.setTextColor(Color.WHITE);
        findViewById(R.id.textview_declaration).setOnClickListener(this);
        findViewById(R.id.textview_agree_declaration).setOnClickListener(this);
        agreeImage = (ImageView) findViewById(R.id.image_agree_declaration);
        agreeImage.setOnClickListener(this);
        agreeImage.setImageResource(R.drawable.ico_choose_on);
        agreeImage.setTag(1);
    }

}
