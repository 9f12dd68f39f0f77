/*
 * The user's account as the game server last gave it: the cash balance, kept in DataCenter and
 * updated by every reward and withdrawal, and the Wx bind with its name. wxBind signs in with Wx
 * and has the server record the bind.
 */
package com.valrera.android.xsbusi.service;

import android.os.Handler;
import android.os.Looper;

import com.valrera.android.sdk.utils.WxHandler;
import com.valrera.android.stub.WxSignIn;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.module.Account;
import com.valrera.android.xsbusi.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches the server's Account in the base's config field, and keeps the cash balance as a string
 * in DataCenter so that it lasts apart from that field.
 */
public class GameDataService extends BaseService<Account> {
    private static final String KEY_BALANCE = "user_balance";
    /**
     * Posts the wxBind results to the main looper.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected String getRequestAction() {
        return "user/account";
    }

    @Override
    protected void onUpdateConfigSuccess() {
        // The base's work runs first, then the fetched balance overwrites whatever DataCenter
        // held.
        super.onUpdateConfigSuccess();
        DataCenter.putString(KEY_BALANCE, config.data.balance);
    }

    /**
     * Parses the stored text; text that cannot be read gives 0.
     */
    public float getAmount() {
        return Utils.getFloatValue(getAmountString());
    }

    public String getAmountString() {
        // Returns the server's text as it was stored, or "0" if no balance has been stored yet.
        return DataCenter.getString(KEY_BALANCE, "0");
    }

    /**
     * The server's new balance replaces the stored one outright; nothing is added to it here.
     */
    public void onReward(int source, String value, String balance) {
        DataCenter.putString(KEY_BALANCE, balance);
    }

    public void onWithdraw(String balance) {
        DataCenter.putString(KEY_BALANCE, balance);
    }

    /**
     * Stays false until an account has been fetched.
     */
    public boolean isWxBind() {
        return config != null && config.data != null && config.data.wxBind;
    }

    public String getUserName() {
        // Gives an empty name until an account has been fetched.
        return config != null && config.data != null ? config.data.wxName : "";
    }

    /**
     * The callback is answered on the UI thread.
     */
    public void wxBind(WxHandler.WXLoginResultCallback callback) {
        // Works in two steps: sign in for a code, then send that code to user/wx/bind.
        WxSignIn.signIn(XSBusi.context, new WxSignIn.Listener() {
            @Override
            public void onCode(String code) {
                Map<String, Object> params = new HashMap<>();
                params.put("code", code);
                postRequest("user/wx/bind", params, new RequestHandler<Account>() {
                    @Override
                    public void onPostRequestSuccess(String rawString, Account data, String msg) {
                        // Success is reported only after config holds the returned account, so
                        // isWxBind already reads true when the callback runs.
                        config = data;
                        restoreConfig();
                        mHandler.post(callback::onWxBindSuccess);
                    }

                    @Override
                    public void onPostRequestFail(String rawString, int code, String msg) {
                        onError(msg);
                    }

                    @Override
                    public void onPostRequestServerError(String rawString, String code, String msg) {
                        onError(msg);
                    }
                });
            }

            @Override
            public void onError(String msg) {
                mHandler.post(() -> callback.onWxBindError(msg));
            }
        });
    }
}
