/*
 * Pairs styleable attribute arrays with index constants in the layout obtainStyledAttributes
 * expects: each RoundProgressBar_ or iaButton_ constant is the position of the matching R.attr
 * entry in its array, so values in the resulting TypedArray are read by these indices.
 */
package com.solnora;

public final class StyleableIds {
    /**
     * Attribute names:
     *     max, fill, Paint_Width, Paint_Color, Show_Bottom, Inside_Interval.
     */
    public static final int RoundProgressBar_max = 0;
    public static final int RoundProgressBar_fill = 1;
    public static final int RoundProgressBar_Paint_Width = 2;
    public static final int RoundProgressBar_Paint_Color = 3;
    public static final int RoundProgressBar_Show_Bottom = 4;
    public static final int RoundProgressBar_Inside_Interval = 5;
    /**
     * Entry order must stay in step with the index constants above, or each index reads a
     * different attribute.
     */
    public static final int[] RoundProgressBar = {
        R.attr.max, R.attr.fill, R.attr.Paint_Width, R.attr.Paint_Color, R.attr.Show_Bottom, R.attr.Inside_Interval
    };
    /**
     * Attribute names:
     *     upDrawable, downDrawable.
     */
    public static final int iaButton_upDrawable = 0;
    public static final int iaButton_downDrawable = 1;
    public static final int[] iaButton = {
        R.attr.upDrawable, R.attr.downDrawable
    };
}
