/*
 * The SDK's clock and its analytics events; an event is written to the Android log under the tag
 * "XSSdk" as "name json".
 */
package com.valrera.android.xsbusi;

import android.util.Log;

import com.valrera.android.xsbusi.service.TimeService;

public class XSSdk {
    public static long getCurrentTime() {
        return ServiceManager.getService(TimeService.class).getCurrentTime();
    }

    public static void onEvent(String name, String json) {
        Log.i("XSSdk", name + " " + json);
    }
}
