/*
 * Shows one image passed by the caller and lets the user accept or reject it. onCreate turns the
 * intent's URI into a file path, decodes it (scaled down when the file is large) and keeps the
 * screen on. onClick closes the screen, reporting RESULT_OK and clearing
 * GlobalState.needImagePreview only on commit.
 */
package com.huawei.hotalk.ui.chat;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;

/**预览一张图片**/
public class ImagePreviewActivity extends SolnoraActivity implements
        View.OnClickListener {
    private final String TAG = "ImagePreviewActivity";

    private ImageView previewImage;

    private Button commitButton;

    private Button cancelButton;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Commit has no break, so it falls through to the cancel case, which calls finish.
            // Cancel alone sets no result, so the caller gets the default cancelled result.
            case R.id.image_preview_commit:
                GlobalState.needImagePreview = false;

                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
            case R.id.image_preview_cancel:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.image_preview_commit);

        previewImage = (ImageView) findViewById(R.id.image_preview);
        commitButton = (Button) findViewById(R.id.image_preview_commit);
        cancelButton = (Button) findViewById(R.id.image_preview_cancel);

        commitButton.setOnClickListener(ImagePreviewActivity.this);
        cancelButton.setOnClickListener(ImagePreviewActivity.this);

        Bitmap photo = null;

        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            String filePath1 = "";
            if (("" + uri).contains("/sdcard")) {
                filePath1 = uri.toString().substring(
                        uri.toString().indexOf("/sdcard"));
            } else if (("" + uri).contains("/data")) {
                filePath1 = uri.toString().substring(
                        uri.toString().indexOf("/data"));
            } else {
                Cursor cursor = getContentResolver().query(uri, null, null,
                        null, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        filePath1 = cursor.getString(1);
                    }
                    cursor.close();
                }
            }

            File file = new File(filePath1);

            // Because of integer division, only files of at least 103424 bytes (101 KB) are scaled
            // to GlobalState.imageMaxSize. Smaller files go straight to BitmapFactory, which
            // returns null for anything it cannot decode.
            if (file.exists() && file.length() / 1024 > 100) {
                photo = CommonUtil.loadScaledBitmap(filePath1,
                        GlobalState.imageMaxSize);
            } else {
                photo = BitmapFactory.decodeFile(filePath1);
            }
        }

        // A null URI or a file that cannot be decoded leaves photo null, so the format-error toast
        // is shown instead.
        if (null != photo) {
            previewImage.setImageBitmap(photo);
        } else {
            // 错误提示
            Toast.makeText(
                    this,
                    this.getResources().getString(
                            R.string.upload_file_format_error),
                    Toast.LENGTH_SHORT).show();
        }

        // 保持屏幕一直点亮状态
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
