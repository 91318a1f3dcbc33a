/*
 * Gives activities a static check that an activity is non-null and neither finishing nor
 * destroyed.
 */
package cn.m15.demo.wpalbum.activity;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {

    public static boolean isAvailable(BaseActivity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
