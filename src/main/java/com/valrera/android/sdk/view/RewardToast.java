/*
 * Shows a centred long toast on the main activity that tells the user how much more they must earn
 * to reach the next withdrawal tier. The text depends on the withdraw phase and the current amount
 * from GameDataService, and all work runs on the UI thread.
 */
package com.valrera.android.sdk.view;

import android.app.Activity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrera.android.sdk.R;
import com.valrera.android.sdk.mediation.AdVideoHelper;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.WithdrawServiceV8;
import com.valrera.android.xsbusi.utils.Utils;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

public class RewardToast {

    public static void showRewardToast() {
        // Stops silently when the activity has never been set or has been collected.
        if (AdVideoHelper.mainActivity == null || AdVideoHelper.mainActivity.get() == null) {
            return;
        }
        Activity activity = AdVideoHelper.mainActivity.get();
        // Inflation and toast display must happen on the UI thread.
        activity.runOnUiThread(() -> {
            try {
                View layout = LayoutInflater.from(activity).inflate(R.layout.qdp_layout_toast_rewardtip, null);
                TextView rewardTip = layout.findViewById(R.id.rewardTip);
                int phase = XSBusiSdk.getWithdrawPhase();
                float myAmount = ServiceManager.getService(GameDataService.class).getAmount();
                String tipContent;
                // Example: phase 1 with an amount of 420 gives a remaining figure from
                // getFloatDiff(80) toward 500. Phase 2 uses 800, and any other phase, or an amount
                // already at or above the tier, falls back to the generic text.
                if (phase == WithdrawServiceV8.WITHDRAW_PHASE_AMOUNT && myAmount < 500f) {
                    tipContent = "再赚<font color=#EC5454>" + Utils.getFloatDiff(500f - myAmount) + "</font>元<br/>可提现<font color=#EC5454>500</font>元";
                } else if (phase == WithdrawServiceV8.WITHDRAW_PHASE_2048 && myAmount < 800f) {
                    tipContent = "再赚<font color=#EC5454>" + Utils.getFloatDiff(800f - myAmount) + "</font>元<br/>可提现<font color=#EC5454>800</font>元";
                } else {
                    tipContent = "看完广告<br/>豪礼相送";
                }
                rewardTip.setText(Html.fromHtml(tipContent));
                // The toast is built on XSBusi.context rather than the activity, and
                // SafeToast.hook runs before show.
                Toast toast = new Toast(XSBusi.context);
                SafeToast.hook(toast);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
            } catch (Throwable e) {
                XSSDKDebug.onError("REWARDTOAST_ERROR");
            }
        });
    }
}
