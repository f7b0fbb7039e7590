/*
 * Feeds an expandable help list of questions and answers. It reads both straight from the
 * activity's questions and answers lists, not from the lists passed to the constructor. Group i is
 * questions[i] and its children are the entries of answers[i], so the two lists must stay in step
 * by index and answers must hold a list for every question. Each group row and child row is
 * inflated fresh, without reusing convertView.
 */
package com.huawei.hotalk.ui.system;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnora.R;

import java.util.List;

final class HelpExpandableAdapter extends BaseExpandableListAdapter {
    private List children;
    private Context context;
    private List groups;

    private SettingUseHelpActivity activity;

    public HelpExpandableAdapter(final SettingUseHelpActivity parent,
            final Context context, final List children, final List groups) {
        super();
        this.activity = parent;
        this.children = children;
        this.groups = groups;
        this.context = context;
    }

    @Override
    public final Object getChild(final int groupPosition,
            final int childPosition) {
        // Casts answers[groupPosition] to a List; an entry of any other type throws
        // ClassCastException.
        return ((List) activity.answers.get(groupPosition)).get(childPosition);
    }

    @Override
    public final long getChildId(final int groupPosition, final int childPosition) {
        // Ids are only positions, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public final View getChildView(final int groupPosition,
            final int childPosition, final boolean isLastChild, View convertView,
            final ViewGroup parent) {
        // The child row is a static layout; the looked-up answer is not shown here.
        ((List) activity.answers.get(groupPosition)).get(childPosition);
        return (LinearLayout) ((LayoutInflater) this.context
                .getSystemService("layout_inflater")).inflate(
                R.layout.child, null);
    }

    @Override
    public final int getChildrenCount(final int groupPosition) {
        return ((List) activity.answers.get(groupPosition)).size();
    }

    @Override
    public final Object getGroup(final int groupPosition) {
        return activity.questions.get(groupPosition);
    }

    @Override
    public final int getGroupCount() {
        return activity.questions.size();
    }

    @Override
    public final long getGroupId(final int groupPosition) {
        return groupPosition;
    }

    @Override
    public final View getGroupView(final int groupPosition,
            final boolean isExpanded, View convertView, final ViewGroup parent) {
        final String questionString = (String) activity.questions.get(groupPosition);
        final LinearLayout ll = (LinearLayout) ((LayoutInflater) this.context
                .getSystemService("layout_inflater")).inflate(
                R.layout.group, null);
        ((TextView) ll.findViewById(R.id.textView01)).setText(questionString);
        final ImageView iv = (ImageView) ll.findViewById(R.id.imageView01);
        final TextView tv = (TextView) ll.findViewById(R.id.textView02);
        // The start icon is set first and replaced by the arrow when the group is collapsed, so
        // expanded groups show icon_start and collapsed ones show icon_arrow.
        iv.setImageResource(R.drawable.icon_start);
        if (!isExpanded) {
            iv.setImageResource(R.drawable.icon_arrow);
        }
        // When the group is expanded, its own row shows the first answer with a leading space. The
        // answer list for that group must not be empty, or get(0) throws
        // IndexOutOfBoundsException.
        if (isExpanded) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(" " + ((List) activity.answers.get(groupPosition)).get(0));
        }
        return ll;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final boolean isChildSelectable(final int groupPosition,
            final int childPosition) {
        // Child rows accept clicks even though their layout carries no answer text.
        return true;
    }
}
