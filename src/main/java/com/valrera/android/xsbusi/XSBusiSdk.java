/*
 * The SDK's facade for the screens and the game: each member hands on to the service that holds
 * the value or does the work.
 */
package com.valrera.android.xsbusi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.sdk.utils.WxHandler;
import com.valrera.android.xsbusi.bridge.android.WithdrawCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawNewConfigCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawRecordCallback;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.WithdrawServiceV8;

/**
 * Services are fetched from ServiceManager on every call and not cached here. After XSBusi.init
 * resets the services, these methods reach the new instances.
 */
public class XSBusiSdk {

    private static InitConfigService initConfig() {
        return ServiceManager.getService(InitConfigService.class);
    }

    private static GameDataService gameData() {
        return ServiceManager.getService(GameDataService.class);
    }

    private static WithdrawServiceV8 withdrawService() {
        return ServiceManager.getService(WithdrawServiceV8.class);
    }

    public static boolean isOPPOReview() {
        return initConfig().isReview();
    }

    /**
     * Opens the feedback QQ group in the QQ app.
     */
    public static void openQQ() {
        // The group number from the init config is put into a QQ group-card URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&card_type=group&uin=" + getQQNumber()));
        // NEW_TASK is needed because the start goes through the application context, not through
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            XSBusi.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SafeToast.show(XSBusi.context, "请先安装QQ", Toast.LENGTH_SHORT);
        }
    }

    public static String getQQNumber() {
        return initConfig().getQQNumber();
    }

    public static String getUserAmount() {
        return gameData().getAmountString();
    }

    /**
     * Reads the same amount string as getUserAmount.
     */
    public static String getCashAmount() {
        return gameData().getAmountString();
    }

    public static int get2048Count() {
        return ServiceManager.getService(RedPacketServiceV3.class).get2048Count();
    }

    /**
     * The config arrives through the callback, not as a return value.
     */
    public static void getWithdrawConfig(WithdrawNewConfigCallback callback) {
        withdrawService().getGameConfig(callback);
    }

    public static boolean hasDelete() {
        return initConfig().hasDelete();
    }

    public static int getWithdrawPhase() {
        return withdrawService().getWithdrawPhase();
    }

    public static boolean isWXBind() {
        return gameData().isWxBind();
    }

    /**
     * Asks the withdraw service to withdraw the tier itemId; the outcome arrives as a
     * WithdrawResult through the callback.
     */
    public static void withdraw(int itemId, WithdrawCallback callback) {
        withdrawService().withdraw(itemId, callback);
    }

    public static int getDailyWithdrawLimit() {
        return initConfig().getDailyWithdrawLimit();
    }

    public static String getUserName() {
        return gameData().getUserName();
    }

    public static boolean isCoopChannel() {
        return initConfig().isCoopChannel();
    }

    public static boolean hasAttr() {
        return initConfig().hasAttr();
    }

    public static void wxBind(WxHandler.WXLoginResultCallback callback) {
        gameData().wxBind(callback);
    }

    public static void getWithdrawRecord(int maxId, WithdrawRecordCallback callback) {
        withdrawService().getWithdrawRecord(maxId, callback);
    }

    /**
     * Runs the game-data service's config update again. XSBusi.init calls this after the
     * red-packet update and before the withdraw update.
     */
    public static void refreshAccount() {
        gameData().checkConfigUpdate();
    }

    public static int getSUCCCount() {
        return ServiceManager.getService(RedPacketServiceV3.class).getSUCCCount();
    }
}
