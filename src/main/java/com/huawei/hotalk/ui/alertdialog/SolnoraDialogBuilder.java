package com.huawei.hotalk.ui.alertdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solnora.R;

/**
 * Builds a SolnoraDialog from values set by chained setters. The button and item listeners hold
 * this builder and read its package fields on every click.
 */
public final class SolnoraDialogBuilder {
    /**
     * 要显示的内容
     */
    CharSequence[] items;

    /**
     * 工具条上的图标
     */
    private int iconResId;

    /**
     * 工具条上的标题
     */
    private String title;

    /**
     * 内容的自定义View
     */
    private View customView;

    
    /**
     * 内容显示的消息
     */
    private String message;

    /**
     * 底部左侧按钮的显示内容
     */
    private String positiveText;

    /**
     * 底部左侧按钮的监听事件
     */
    DialogInterface.OnClickListener positiveListener;

    /**
     * 底部中间按钮的显示内容
     */
    private String neutralText;

    /**
     * 底部中间按钮的监听事件
     */
    DialogInterface.OnClickListener neutralListener;

    /**
     * 底部右侧按钮的显示内容
     */
    private String negativeText;

    /**
     * 底部右侧按钮的监听事件
     */
    DialogInterface.OnClickListener negativeListener;

    /**
     * 列表单击事件的监听对象
     */
    DialogInterface.OnClickListener itemClickListener;

    /**
     * 列表复选框单击的监听对象
     */
    DialogInterface.OnMultiChoiceClickListener multiChoiceListener;

    /**
     * 是否通过返回键撤销对话框
     */
    private boolean cancelable = true;

    /**
     * 撤销对话框的监听对象
     */
    private DialogInterface.OnCancelListener cancelListener;

    /**
     * 按键事件的监听对象
     */
    private DialogInterface.OnKeyListener keyListener;

    /**
     * 如果点击底部左侧按钮，是否保持对话框不关闭
     */
    boolean keepOpenOnPositive = false;

    /**
     * 如果点击底部右侧按钮，是否保持对话框不关闭
     */
    boolean keepOpenOnNegative = false;

    /**
     * 如果点击底部中间按钮，是否保持对话框不关闭
     */
    boolean keepOpenOnNeutral = false;

    /**
     * 如果点击列表上的Item，是否保持对话框不关闭
     */
    boolean keepOpenOnItemClick = false;

    /**
     * 选择的项数组
     */
    boolean[] checkedItems;

    /**
     * 是否为多选对话框
     */
    boolean multiChoice;

    /**
     * 是否为单选对话框
     */
    boolean singleChoice;

    /**
     * 存放选择项的索引
     */
    int checkedItem;

    /**
     * 当前环境上下文
     */
    Context context;
    /**
     * This context inflates every view, resolves resource text and becomes the dialog's context.
     */
    public SolnoraDialogBuilder(Context context) {
        this.context = context;
    }
    
    /**
     * 测量列表的高度
     *
     * @param listView 被测量的列表对象
     */
    private static void measureListHeight(ListView listView) {
        // Fixes the list height to the sum of all rows plus dividers, so the whole list is laid
        // out inside the dialog's ScrollView content area.
        ListAdapter adapter = listView.getAdapter();

        if (adapter != null) {
            int height = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                View item = adapter.getView(i, null, listView);
                // Zero for both specs means UNSPECIFIED, so each row reports its natural height.
                item.measure(0, 0);

                height += item.getMeasuredHeight();
            }

            // The list must already have layout params. It gets them from its parent in the
            // inflated list layout.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Example: three rows of 48 px with 1 px dividers give 144 + 1 × 2 = 146 px.
            params.height = height + (listView.getDividerHeight() * (adapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }

    /**
     * 根据样式创建列表对象
     */
    private void inflateListView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This replaces customView and listView, so the last list setter wins and any earlier
        // setCustomView is overwritten.
        customView = inflater.inflate(R.layout.hotalkdialog_list, null);

        listView = (ListView) customView.findViewById(R.id.ListDialog_Listview);
        Drawable lineDrawable = context.getResources().getDrawable(R.drawable.list_line);
        listView.setDivider(lineDrawable);
    }

    /**
     * 单击底部左侧按钮后不关闭对话框
     *
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setKeepOpenOnPositive() {
        keepOpenOnPositive = true;
        return this;
    }
    
    /**
     * Set the Dialogs message display from a resource.
     *
     * @param messageId
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setMessageRes(int messageId) {
        // The resource must be plain text. Styled text is not a String, and the cast throws.
        message = (String) context.getText(messageId);
        return this;
    }

    /**
     * Set a list of items to be displayed in the dialog as the content, you will be notified of the selected item viaRes the
     * supplied listener. This should be an array type i.e. R.array.foo
     *
     * @param itemsId
     * @param selectedIndex
     * @param listener
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setSingleChoiceItems(int itemsId, int selectedIndex, final DialogInterface.OnClickListener listener) {
        items = context.getResources().getTextArray(itemsId);
        itemClickListener = listener;
        // selectedIndex is the row marked at first. Any index outside the array leaves no row
        // marked.
        checkedItem = selectedIndex;
        singleChoice = true;

        // Create and Set The Adapter
        inflateListView();
        listView.setAdapter(new DialogListAdapter(this, context));
        // The height is measured once, from the items present now.
        measureListHeight(listView);

        return this;
    }

    /**
     * Set a list of items to be displayed in the dialog as the content, you will be notified of the selected item viaRes the
     * supplied listener. This should be an array type i.e. R.array.foo
     *
     * @param itemsId
     * @param listener
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setItems(int itemsId, final DialogInterface.OnClickListener listener) {
        items = context.getResources().getTextArray(itemsId);
        itemClickListener = listener;

        // Create and Set The Adapter
        inflateListView();
        listView.setAdapter(new DialogListAdapter(this, context));
        measureListHeight(listView);

        return this;
    }

    /**
     * Register a callback to be invoked when the dialog is canceled.
     *
     * @param onCancelListener The {@link android.content.DialogInterface.OnCancelListener} to use.
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        cancelListener = onCancelListener;
        return this;
    }

    /**
     * Set a listener to be invoked when a key is dispatched to the dialog.
     *
     * @param onKeyListener The {@link android.content.DialogInterface.OnKeyListener} to use.
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        keyListener = onKeyListener;
        return this;
    }

    /**
     * Set a custom content as a view for the Dialog. If a message is set, the contentView is not
     * added to the SolnoraDialog...
     *
     * @param customView
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setCustomView(View customView) {
        this.customView = customView;
        return this;
    }

    /**
     * Set a list of items to be displayed in the dialog as the content, you will be notified of the selected item viaRes the
     * supplied listener. The list will have a check mark displayed to the right of the text for each checked item. Clicking
     * on an item in the list will not dismiss the dialog. Clicking on a button will dismiss the dialog.
     *
     * @param items
     * @param checkedItems
     * @param listener
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, final DialogInterface.OnMultiChoiceClickListener listener) {
        this.items = items;
        multiChoiceListener = listener;
        // The array is kept, not copied. ItemClickListener toggles it in place, so the caller sees
        // the final states. It must be at least as long as items.
        this.checkedItems = checkedItems;
        multiChoice = true;

        // Create and Set The Adapter
        inflateListView();
        listView.setAdapter(new DialogListAdapter(this, context));
        measureListHeight(listView);

        return this;
    }

    /**
     * Set a list adapter for the dialog.
     *
     * @param adapter   A {@link ListAdapter}
     * @param listener  The {@link android.content.DialogInterface.OnClickListener#onClick}
     *                  will be called when an item in the list is selected.
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setAdapter(ListAdapter adapter, final DialogInterface.OnClickListener listener) {
        itemClickListener = listener;

        // Create and Set The Adapter
        inflateListView();
        // A caller's adapter bypasses DialogListAdapter, so no choice icons are drawn. Clicks
        // still reach listener.
        listView.setAdapter(adapter);
        measureListHeight(listView);

        return this;
    }

    /**
     * Listview
     */
    ListView listView;


    /**
     * Set the Dialogs message display.
     *
     * @param message
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Set a listener to be invoked when the positive button of the dialog is pressed.
     *
     * @param positiveText
     * @param listener
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setPositiveButton(String positiveText, final DialogInterface.OnClickListener listener) {
        this.positiveText = positiveText;
        // create() shows and wires this button only when both the text and the listener are
        // non-null.
        positiveListener = listener;
        return this;
    }

    /**
     * Set a list of items to be displayed in the dialog as the content, you will be notified of the selected item viaRes the
     * supplied listener.
     *
     * @param items
     * @param listener
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setItemsList(CharSequence[] items, final DialogInterface.OnClickListener listener) {
        this.items = items;
        itemClickListener = listener;

        // Create and Set The Adapter
        inflateListView();
        listView.setAdapter(new DialogListAdapter(this, context));
        measureListHeight(listView);

        return this;
    }

    /**
     * 单击后不关闭对话框
     *
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setKeepOpenOnItemClick() {
        // This only matters for single-choice lists. Every other item click still dismisses the
        // dialog.
        keepOpenOnItemClick = true;
        return this;
    }
    
    /**
     * Set the Dialogs Title from a resource.
     *
     * @param titleId
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setTitleRes(int titleId) {
        // The same plain-text rule as setMessageRes applies.
        title = (String) context.getText(titleId);
        return this;
    }

    /**
     * Set the Dialogs Title from a String.
     *
     * @param title
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Set a listener to be invoked when the negative button of the dialog is pressed.
     *
     * @param negativeText
     * @param listener
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setNegativeButton(String negativeText, final DialogInterface.OnClickListener listener) {
        this.negativeText = negativeText;
        negativeListener = listener;
        return this;
    }

    /**
     * Set a listener to be invoked when the positive button of the dialog is pressed.
     *
     * @param positiveTextId
     * @param listener
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setPositiveButtonRes(int positiveTextId, DialogInterface.OnClickListener listener) {
        // The same plain-text rule as setMessageRes applies.
        positiveText = (String) context.getText(positiveTextId);
        positiveListener = listener;
        return this;
    }

    /**
     * Set the Dialogs icon to the system alert icon
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setIcon() {
        // This always selects the system alert icon. No other icon can be chosen here.
        iconResId = android.R.drawable.ic_dialog_alert;

        return this;
    }

    /**
     * Set a listener to be invoked when the negative button of the dialog is pressed.
     *
     * @param negativeTextId
     * @param listener
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setNegativeButtonRes(int negativeTextId, final DialogInterface.OnClickListener listener) {
        // The same plain-text rule as setMessageRes applies.
        negativeText = (String) context.getText(negativeTextId);
        negativeListener = listener;

        return this;
    }

    /**
     * Makes the dialog not cancelable. Default is cancelable.
     *
     * @return SolnoraDialogBuilder
     */
    public SolnoraDialogBuilder setNotCancelable() {
        // Passed to Dialog.setCancelable in create(). A non-cancelable dialog ignores the back
        // key, so cancelListener is not called for it.
        cancelable = false;

        return this;
    }
    
    /**
     * Creates a SolnoraDialog with the arguments supplied to this builder. It does not
     * {@link SolnoraDialog#show()} the dialog. This allows the user to do any extra processing
     * before displaying the dialog. Use {@link #show()} if you don't have any other processing
     * to do and want this to be created and displayed.
     */
    public SolnoraDialog create() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Get the Dialog and Inflate It
        SolnoraDialog dialog = new SolnoraDialog(context);
        View layout = inflater.inflate(R.layout.hotalkdialog_floating, null);

        dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Set the Title
        if (!TextUtils.isEmpty(title)) {
			// The title bar is shown only for a non-null, non-empty title.
			layout.findViewById(R.id.TitieView).setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.title)).setText(title);
        }
        // Set the Positive Button
        if (positiveText != null) {
            // Set text and visibility
            ((Button) layout.findViewById(R.id.button1)).setText(positiveText);
            // If No listener is set, the button will be hidden.
            if (positiveListener != null) {
            	// The button bar becomes visible as soon as any one button has both text and a
            	// listener.
            	layout.findViewById(R.id.buttons_view).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.button1).setVisibility(View.VISIBLE);

                ((Button) layout.findViewById(R.id.button1)).setOnClickListener(new PositiveButtonListener(this, dialog));
            }

        } else {
           // With no text set, the button is removed from layout entirely.
           layout.findViewById(R.id.button1).setVisibility(View.GONE);
        }


        // Set the Negative Button
        if (negativeText != null) {
            // Set text and visibility
            ((Button) layout.findViewById(R.id.button3)).setText(negativeText);
            // If No listener is set, the button will be hidden.
            if (negativeListener != null) {
            	layout.findViewById(R.id.buttons_view).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.button3).setVisibility(View.VISIBLE);

                ((Button) layout.findViewById(R.id.button3)).setOnClickListener(new NegativeButtonListener(this, dialog));
            }

        } else {
        	layout.findViewById(R.id.button3).setVisibility(View.GONE);
        }

        // Set the Neutral Button
        if (neutralText != null) {
            // Set text and visibility
 
            ((Button) layout.findViewById(R.id.button2)).setText(neutralText);

            // If No listener is set, the button will be hidden.
            if (neutralListener != null) {
            	layout.findViewById(R.id.buttons_view).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.button2).setVisibility(View.VISIBLE);

                ((Button) layout.findViewById(R.id.button2)).setOnClickListener(new NeutralButtonListener(this, dialog));
            }

        } else {
        	layout.findViewById(R.id.button2).setVisibility(View.GONE);
        }

        // Set the Message
        if (message != null) {
            // A message replaces any custom view or list as the content. listView, if set, still
            // gets an item listener below.
            customView = View.inflate(context, R.layout.hotalkdialog_content, null);
            ((TextView)customView.findViewById(R.id.Message)).setText(message);
        }

        // Set the Icon
        if (iconResId != 0) {
            ((ImageView) layout.findViewById(R.id.IconImage)).setImageResource(iconResId);
        }

        // Clear the content area before adding the content view
        ((ScrollView) layout.findViewById(R.id.content)).removeAllViews();

        // Add the content view, or the custom view
        if (customView != null) {
            if (customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            ((ScrollView) layout.findViewById(R.id.content)).addView(customView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            ((ScrollView) layout.findViewById(R.id.content)).setPadding(0, 0, 0, 0);
        }

        dialog.setContentView(layout);

        if (keyListener != null)
            dialog.setOnKeyListener(keyListener);

        // Some extra modding for specific views
        if (listView != null) {
            ((ScrollView) layout.findViewById(R.id.content)).setPadding(0, 0, 0, 0);
            // Attached per dialog, so item clicks report this dialog to the listeners.
            listView.setOnItemClickListener(new ItemClickListener(this, dialog));
        }
        dialog.setCancelable(cancelable);
        // This is set even when null, which leaves no cancel listener on the dialog.
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    /**
     * 显示对话框
     *
     * @return a SolnoraDialog
     */
    public SolnoraDialog show() {
        // Each call builds a new dialog through create().
        SolnoraDialog dialog = create();
        dialog.show();
        return dialog;

    }
}
