/*
 * The SDK's start. The host game calls init once with its activity, the game server's address
 * and its side of the bridge; init keeps them where the SDK reads them and loads the configs that
 * the game's calls need before they can run.
 */
package com.valrera.android.xsbusi;

import android.app.Activity;
import android.content.Context;

import com.valrera.android.sdk.mediation.AdVideoHelper;
import com.valrera.android.xsbusi.bridge.BridgeHelper;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.WithdrawServiceV8;

import java.lang.ref.WeakReference;

public class XSBusi {
    public static Context context;
    /**
     * The game server's address setting, e.g. "http://127.0.0.1:8080"; every action is posted
     * under it.
     */
    public static String serverUrl;

    public static void init(Activity activity, String serverUrl, BridgeHelper.Bridge bridge) {
        context = activity.getApplicationContext();
        XSBusi.serverUrl = serverUrl;
        AdVideoHelper.mainActivity = new WeakReference<>(activity);
        BridgeHelper.setBridge(bridge);
        ServiceManager.reset();
        XSAdSdk.init();
        // Both updates block, so the game's first calls find their configs loaded.
        ServiceManager.getService(InitConfigService.class).checkConfigUpdate();
        ServiceManager.getService(RedPacketServiceV3.class).checkConfigUpdate();
        XSBusiSdk.refreshAccount();
        ServiceManager.getService(WithdrawServiceV8.class).checkConfigUpdate();
    }
}
