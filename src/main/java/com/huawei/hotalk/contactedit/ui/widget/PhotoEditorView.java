/*
 * Photo widget for the contact editor that shows the stored picture with rounded corners, or a
 * placeholder, and writes a picked picture into the bound ValuesDelta as PNG bytes.
 * onFinishInflate must run before bind, since it creates the image view. bind must run before
 * setPhoto or setSuperPrimary, since both write into the ValuesDelta it stores. Clicks on the view
 * or its image go to the listener as model position 1. photoSet records whether a real picture is
 * shown and backs hasPhoto.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solnora.R;
import com.huawei.hotalk.contactedit.model.DataKind;
import com.huawei.hotalk.contactedit.model.EditorWidget;
import com.huawei.hotalk.contactedit.model.EntityDelta;
import com.huawei.hotalk.contactedit.model.EntityDelta.ValuesDelta;
import com.huawei.hotalk.contactedit.model.ContactModelListener;
import com.huawei.hotalk.contactedit.ui.ViewIdGenerator;
import com.huawei.hotalk.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 *  联系人编辑的头像View
 * 
 * 
 */
public class PhotoEditorView extends RelativeLayout implements View.OnClickListener,
        EditorWidget
{
    
    private ImageView photoView;
    
    private RelativeLayout container;
    
    private ContactModelListener listener;
    
    /**
     * True only while a decoded or chosen bitmap is shown; resetPhoto clears it.
     */
    private boolean photoSet = false;
    
    private ValuesDelta valuesDelta;
    
    /**
     * Set in bind; it decides which placeholder is shown and whether the image can be clicked.
     */
    private boolean readOnly;
    
    private Context context;
    
    public PhotoEditorView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }
    
    /**
     * Falls back to the placeholder: read-only views get a disabled contact picture and editable
     * ones an enabled add-picture icon. The bound values are marked as from template again,
     * undoing the false set by bind or setPhoto.
     */
    private void resetPhoto()
    {
        photoView.setScaleType(ImageView.ScaleType.FIT_XY);
        if (readOnly)
        {
            photoView.setImageResource(R.drawable.ic_contact_picture);
            photoView.setEnabled(false);
        }
        else
        {
            photoView.setImageResource(R.drawable.ic_menu_add_picture2);
            photoView.setEnabled(true);
        }
        photoSet = false;
        if (valuesDelta != null)
        {
            valuesDelta.setFromTemplate(true);
        }
    }
    
    public final void setPhoto(final Bitmap bitmap)
    {
        // A null bitmap clears the stored photo bytes, so valuesDelta must already be bound.
        if (bitmap == null)
        {
            valuesDelta.put(Photo.PHOTO, (byte[])null);
            resetPhoto();
        }
        else
        {
            // The initial capacity allows four bytes per pixel, for example 96 x 96 gives 36864
            // bytes; the stream still grows if the PNG is larger.
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream(bitmap.getWidth()
                    * bitmap.getHeight() * 4);
            try
            {
                // PNG is lossless, so the quality value of 100 has no effect on the bytes.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
                buffer.flush();
                buffer.close();
                // The full-size PNG is stored, and only the displayed copy gets rounded corners.
                valuesDelta.put(Photo.PHOTO, buffer.toByteArray());
                final Bitmap btc = bitmap != null ? CommonUtil.roundCorners(bitmap) : null;
                photoView.setImageBitmap(btc);
                photoView.setEnabled(true);
                photoSet = true;
                // A chosen photo is marked as not from template and as the contact's super-primary
                // photo.
                valuesDelta.setFromTemplate(false);
                valuesDelta.put(Photo.IS_SUPER_PRIMARY, 1);
            }
            catch (IOException e)
            {
                // On a stream error only a warning is logged; the stored bytes, the image and
                // photoSet are left as they were, because the put comes after the stream calls.
                Log.w("PhotoEditorView", "Unable to serialize photo: " + e.toString());
            }
        }
    }
    
    /**
     * Stores the values and the read-only flag, takes the view id from ViewIdGenerator with index
     * 0, then shows the stored photo bytes or the placeholder.
     */
    public final void bind(final DataKind kind, final ValuesDelta values,
            final EntityDelta state, final boolean readOnly, final ViewIdGenerator vig)
    {
        valuesDelta = values;
        this.readOnly = readOnly;
        setId(vig.getId(state, kind, values, 0));
        if (values != null)
        {
            final byte[] data = values.getAsByteArray(Photo.PHOTO);
            if (data != null)
            {
                final Bitmap originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Bytes that do not decode to a bitmap are treated as no photo, so a corrupt photo
                // shows the placeholder.
                if (originalBitmap == null)
                {
                    resetPhoto();
                    return;
                }
                final Bitmap bitmap = originalBitmap != null ? CommonUtil
                        .roundCorners(originalBitmap) : null;
                photoView.setImageBitmap(bitmap);
                photoView.setEnabled(true);
                photoSet = true;
                valuesDelta.setFromTemplate(false);
            }
            else
            {
                resetPhoto();
            }
        }
        else
        {
            resetPhoto();
        }
    }
    
    public final void setListener(final ContactModelListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Writes 1 or 0 to IS_SUPER_PRIMARY, so bind must have supplied non-null values first.
     */
    public final void setSuperPrimary(final boolean isSuperPrimary)
    {
        valuesDelta.put(Photo.IS_SUPER_PRIMARY, isSuperPrimary ? 1 : 0);
    }
    
    public final boolean hasPhoto()
    {
        return photoSet;
    }
    
    @Override
    public void onClick(final View v)
    {
        if (listener != null)
        {
            // Every click reports position 1, and with no listener set the click does nothing.
            listener.onModelPositionChanged(1);
        }
    }
    
    /**
     * Inflates item_photo_view into this layout and routes clicks on both the image and the whole
     * view to onClick.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        container = ((RelativeLayout)LayoutInflater.from(context).inflate(
                R.layout.item_photo_view, this));
        photoView = ((ImageView)container.findViewById(R.id.edit_contact_imageview));
        photoView.setOnClickListener(PhotoEditorView.this);
        setOnClickListener(this);
    }
    
}
