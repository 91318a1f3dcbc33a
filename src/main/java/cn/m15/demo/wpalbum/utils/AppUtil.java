package cn.m15.demo.wpalbum.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppUtil {

    /** Opens the store page of the given package. */
    public static void gotoDownloadApk(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
