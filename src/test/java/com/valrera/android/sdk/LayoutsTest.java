/*
 * Checks that the SDK's layouts and resources load under Robolectric and hold every view id that
 * the screen code looks up, so a renamed or dropped id fails here and not as a missing view while
 * the screen runs. The single test passes each layout through inflate, which asserts its ids one
 * by one. It then checks the overlays' starting visibility, the consent text, how the record row
 * is nested, and that the click sound and the three status icons load.
 */
package com.valrera.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Inflates without a parent and returns the root view, so callers can run further checks on
     * it.
     */
    private static View inflate(int layout, int... ids) {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
        for (int id : ids) {
            // The failure message is the id's resource entry name, which says exactly which id a
            // layout lacks.
            assertNotNull(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id), root.findViewById(id));
        }
        return root;
    }

    @Test
    public void eachLayoutInflatesWithTheIdsTheCodeLooksUp() {
        // The withdrawal screen layout must carry every id in this list, including the overlays,
        // the grids, the texts and the buttons.
        View screen = inflate(R.layout.qdp_activity_withdraw4, R.id.rv_amount_list, R.id.rv_ball_list, R.id.tv_amount,
                R.id.tv_count_2048, R.id.tv_amount_condition_title, R.id.tv_amount_condition_info, R.id.tv_ball_condition_title,
                R.id.tv_ball_condition_info, R.id.pbCashWithdrawText, R.id.pb2048WithdrawText, R.id.userId,
                R.id.tv_withdraw_info_oppo, R.id.QQNumber, R.id.wxLoginText, R.id.wxLoginTipText, R.id.wxLoginPrivacyText,
                R.id.withdrawResultTitle, R.id.withdrawAmount, R.id.wxName, R.id.withdrawDate, R.id.withdrawChance,
                R.id.withdrawTips, R.id.ll_amount_conditions, R.id.ll_ball_conditions, R.id.pbCashWithdraw,
                R.id.pb2048Withdraw, R.id.wxLoginPrivacy, R.id.recordList, R.id.pbAmountSpan, R.id.pb2048Span,
                R.id.withdrawRecordSpan, R.id.witdrawResultSpan, R.id.withdrawDetail, R.id.wxLoginSpan,
                R.id.withdrawRecordClose, R.id.iv_record, R.id.withdraw, R.id.QQSpan, R.id.rewardOp, R.id.wxLoginClose,
                R.id.wxLoginBtn);
        // The result, Wx login and record overlays must start hidden, so that opening the screen
        // shows only the grids.
        for (int overlay : new int[]{R.id.witdrawResultSpan, R.id.wxLoginSpan, R.id.withdrawRecordSpan}) {
            assertEquals(View.GONE, screen.findViewById(overlay).getVisibility());
        }
        String privacy = ((TextView) screen.findViewById(R.id.wxLoginPrivacyText)).getText().toString();
        // The consent line must name both the privacy policy and the user agreement, because the
        // screen's clickable links are set on those two phrases.
        assertTrue(privacy.contains("隐私政策") && privacy.contains("用户协议"));

        View row = inflate(R.layout.qdp_item_withdrawrecord_layout, R.id.container, R.id.date, R.id.amount, R.id.status);
        // The record row's container must sit inside a LinearLayout, and the check fails if the
        // row's nesting changes.
        assertTrue(row.findViewById(R.id.container).getParent() instanceof LinearLayout);
        inflate(R.layout.qdp_item_withdraw_new, R.id.item_withdraw_amount, R.id.item_withdraw_tip);
        inflate(R.layout.qdp_layout_toast_rewardtip, R.id.rewardTip);
        // The raw click sound must open as a resource.
        assertNotNull(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.click));
        // These are the three status icons that the record list picks from: success, failure and
        // review.
        for (int icon : new int[]{R.mipmap.qdp_ic_withdraw_success, R.mipmap.qdp_ic_withdraw_failure, R.mipmap.qdp_ic_withdraw_review}) {
            assertNotNull(RuntimeEnvironment.getApplication().getDrawable(icon));
        }
    }
}
