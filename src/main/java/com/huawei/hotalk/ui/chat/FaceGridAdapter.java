/*
 * Grid adapter showing one page of expression icons, 21 per page, copied as a slice of the shared
 * static ExpressionResources icons array; each cell inflates the face item layout and shows the
 * drawable at its position.
 */
package com.huawei.hotalk.ui.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solnora.R;
import com.huawei.hotalk.logic.model.ExpressionResources;

public final class FaceGridAdapter extends BaseAdapter {
    private Context context;
    private Drawable[] faceDrawables;

    /**
     * 构造方法
     * 
     * @param context 上下文
     * @param pageNum 切页的页数
     */
    public FaceGridAdapter(Context context, int pageNum) {
        this.context = context;
        // Always 21 slots, so getCount stays 21 even on a short page; unfilled slots stay null and
        // their cells show no image.
        this.faceDrawables = new Drawable[21];
        try {
            // Pages start at 1: page 2 covers icons 21 through 41, while page 0 would start at
            // -21, throw at once and leave every slot null.
            int startIndex = (pageNum - 1) * 21;
            int endIndex = pageNum * 21;

            ExpressionResources.get(this.context);
            Drawable[] icons = ExpressionResources.icons;

            for (int j = startIndex; j < endIndex; j++) {
                faceDrawables[j - startIndex] = icons[j];
            }

        }
        catch (Exception e) {
            // Any failure, such as an index past the end of icons, is printed, and the adapter
            // keeps whatever slots were filled before it.
            e.printStackTrace();
        }

    }

    @Override
    public int getCount() {
        return faceDrawables.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.chat_facegrid_item, parent, false);
        }
        ImageView imageView = (ImageView)convertView.findViewById(R.id.faceImage);
        imageView.setImageDrawable(faceDrawables[pos]);
        return convertView;
    }
}
