package cn.m15.demo.wpalbum.activity;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {

    /** False when the activity is null, finishing or destroyed. */
    public static boolean isAvailable(BaseActivity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
