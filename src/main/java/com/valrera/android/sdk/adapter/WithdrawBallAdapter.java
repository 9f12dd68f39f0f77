/*
 * The 2048 grid: the cash grid's cells, with each tier's tip showing the unlocked cars against
 * the tier's target.
 */
package com.valrera.android.sdk.adapter;

import android.content.Context;

import com.valrera.android.xsbusi.module.WithdrawConfigV8Bean;
import com.valrera.android.xsbusi.module.WithdrawItemV8;

public class WithdrawBallAdapter extends WithdrawAmountAdapter {
    public interface OnWithdrawBallCallback {
        void onBallItem(int position);
    }

    /**
     * This must be set before the first bind, because getTip reads its totalCount.
     */
    private WithdrawConfigV8Bean withdrawConfigV8;

    public WithdrawBallAdapter(Context context, int layoutRes) {
        super(context, layoutRes);
    }

    public void setWithdrawConfigV8(WithdrawConfigV8Bean withdrawConfigV8) {
        this.withdrawConfigV8 = withdrawConfigV8;
    }

    public void setOnWithdrawBallCallback(OnWithdrawBallCallback callback) {
        // Wraps the ball callback as the base amount callback, so a tap reaches onBallItem with
        // the same position. This replaces any amount callback set earlier.
        setOnWithdrawAmountCallback(callback::onBallItem);
    }

    @Override
    protected String getTip(WithdrawItemV8 item) {
        // The unlocked count is capped at the tier's target. For example, totalCount 7 with
        // spTotalGates 5 gives "5/5辆", and totalCount 3 gives "3/5辆".
        return Math.min(withdrawConfigV8.totalCount, item.spTotalGates) + "/" + item.spTotalGates + "辆";
    }
}
