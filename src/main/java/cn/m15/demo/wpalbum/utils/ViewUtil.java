/*
 * The return type is inferred from the caller's target, and a wrong type fails there with a
 * ClassCastException.
 */
package cn.m15.demo.wpalbum.utils;

import android.view.View;

public class ViewUtil {

    /** Finds a view by id and returns it as the caller's type. */
    public static <T extends View> T findView(View parent, int id) {
        return parent.findViewById(id);
    }
}
