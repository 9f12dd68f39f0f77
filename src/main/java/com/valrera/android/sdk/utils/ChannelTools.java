/*
 * The distribution channel, read from the host app's manifest meta-data "CHANNEL"; "" when none is
 * given.
 */
package com.valrera.android.sdk.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.valrera.android.xsbusi.XSBusi;

public class ChannelTools {
    public static String getChannel() {
        try {
            ApplicationInfo info = XSBusi.context.getPackageManager().getApplicationInfo(XSBusi.context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("CHANNEL") != null) {
                return String.valueOf(info.metaData.get("CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the SDK's own package is always found
        }
        return "";
    }
}
