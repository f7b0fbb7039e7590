/*
 * Shows the service agreement and privacy statement under a scaled, tiled title bar like the other
 * login screens. buildLinkedText turns each occurrence of the setting_copyright_uri string in the
 * body text into a clickable LinkSpan.
 */
package com.huawei.hotalk.ui.login;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.util.LinkSpan;

import java.util.regex.PatternSyntaxException;

public class LoginDeclarationActivity extends SolnoraActivity{

	private TextView titleText = null;
	private TextView declarationText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_declaration);
		titleText = (TextView)findViewById(R.id.title_text);
		titleText.setText("服务协议与隐私声明");
		//handle title layout --begin
		RelativeLayout titleLayout = (RelativeLayout)findViewById(R.id.title_layout);
		// Bar height is 65 times density/1.5, e.g. 86 px at density 2.0.
		double incise = (double)GlobalState.density/1.5;
		ViewGroup.LayoutParams para;
		para = titleLayout.getLayoutParams();
		para.height = (int) (65 * incise);
		titleLayout.setLayoutParams(para);
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.bg_bar_top);
        BitmapDrawable bmp = new BitmapDrawable(bitmap);
        bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bmp.setDither(true); // 开启抖动效果
        titleLayout.setBackgroundDrawable(bmp);
		//handle title layout --end
        declarationText = (TextView)findViewById(R.id.login_declatation_text);
        Spannable spanable = buildLinkedText(getString(R.string.login_declatation_text), getString(R.string.setting_copyright_uri));
        declarationText.setText(spanable);
	}

	private static Spannable buildLinkedText(String text, String linkText) {
		SpannableStringBuilder builder;

		int textLen = text.length();
		if (textLen <= 0) {
			builder = new SpannableStringBuilder();
		} else {
			if (linkText == null || linkText.length() <= 0) {
				builder = new SpannableStringBuilder(text);
			} else {
                builder = new SpannableStringBuilder();
				try {
					String[] items = text.split(linkText);
					int textLength = text.length();
					for (int i = 0; i < items.length; i++) {
						if (items[i] != null) {
							builder.append(items[i]);
						}
						if (builder.length() < textLength) {
							builder.append(linkText);
                            builder.setSpan(new LinkSpan("http://" + linkText), builder
                                    .length()
                                    - linkText.length(), builder.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				} catch (PatternSyntaxException e) {
					// On either exception, whatever was appended so far is returned.
					Logger.log("LoginDeclarationActivity", "getSpanable-PatternSyntaxException");
				} catch (NullPointerException e) {
					Logger.log("LoginDeclarationActivity", "getSpanable-NullPointerException");
				}
			}
		}

		return builder;
	}

}
