/*
 * Loads once per process the expression description strings, their image names and the matching
 * drawables into static arrays. The first get call reads both arrays from string-array resources.
 * Each image name is looked up as a field of DrawableIds by reflection, and its int value is used
 * as the drawable id. If the two arrays differ in length, icons stays null. instance is set before
 * loading, so if a name has no field, NoSuchFieldException ends the first call and later calls
 * return without retrying.
 */
package com.huawei.hotalk.logic.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.solnora.DrawableIds;
import com.solnora.R;

import java.lang.reflect.Field;

public final class ExpressionResources {
    public static String[] descriptions;
    public static String[] images;
    public static Drawable[] icons;
    private static ExpressionResources instance = null;
    private static Context context;

    public ExpressionResources() {
    }

    public static ExpressionResources get(Context context) throws IllegalAccessException, NoSuchFieldException {
        if (instance == null) {
            ExpressionResources.context = context.getApplicationContext();
            instance = new ExpressionResources();
            descriptions = ExpressionResources.context.getResources().getStringArray(R.array.solnora_expression_definition);
            images = ExpressionResources.context.getResources().getStringArray(R.array.solnora_expression_images);
            if (descriptions.length == images.length) {
                icons = new Drawable[descriptions.length];
                for (int i = 0; i < descriptions.length; ++i) {
                    // Resolve the drawable id by its resource field name
                    Field field = DrawableIds.class.getDeclaredField(images[i]);
                    // The field is static, so the object passed to getInt is ignored.
                    int id = field.getInt(DrawableIds.class);
                    icons[i] = ExpressionResources.context.getResources().getDrawable(id);
                }
            }
        }

        return instance;
    }
}
