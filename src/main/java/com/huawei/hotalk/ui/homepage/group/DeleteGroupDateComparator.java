/*
 * Orders SessionItem objects by the millisecond time kept as text in their phone field, with the
 * most recent first.
 */
package com.huawei.hotalk.ui.homepage.group;

import com.huawei.hotalk.logic.model.SessionItem;

import java.util.Comparator;
import java.util.Date;

final class DeleteGroupDateComparator implements Comparator
{
    private GroupListDeleteActivity activity;

    DeleteGroupDateComparator( GroupListDeleteActivity activity )
    {
        this.activity = activity;
    }

    public int compare(Object a,Object b)
    {
        SessionItem c = (SessionItem) a;
        SessionItem d = (SessionItem) b;

        String aTime = c.phone;
        String bTime = d.phone;

        // Newest first; items without a time go after those with one and compare as equal to each other
        boolean aHas = aTime != null && aTime.length() > 0;
        boolean bHas = bTime != null && bTime.length() > 0;
        if( aHas != bHas )
        {
            return aHas ? -1 : 1;
        }
        if( aHas && bHas )
        {
            // Both strings must be decimal longs, or parseLong throws NumberFormatException out of
            // the sort. Example: a "2000" against b "1000" makes c_time after d_time, so compare
            // returns -1 and a sorts first.
            Date c_time = new Date(Long.parseLong(c.phone));
            Date d_time = new Date(Long.parseLong(d.phone));

            if( c_time.before(d_time) )
            {
                return 1;
            }
            if( c_time.after(d_time) )
            {
                return -1;
            }
        }

        return 0;
    }
}
