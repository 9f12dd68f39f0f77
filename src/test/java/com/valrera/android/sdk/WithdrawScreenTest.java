package com.valrera.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrera.android.SdkTestBase;
import com.valrera.android.stub.GameServer;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.module.WithdrawRecord;
import com.valrera.android.xsbusi.service.GameDataService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

public class WithdrawScreenTest extends SdkTestBase {
    /**
     * The controller and screen hold the most recent open; every helper below reads from this
     * screen.
     */
    private ActivityController<WithdrawActivity4> controller;
    private WithdrawActivity4 screen;

    /**
     * Sets the server's account before the SDK starts, then waits until the SDK reports the same
     * balance and bind. Only then is the account fetch known to have arrived.
     */
    private void startWith(String balance, boolean wxBind) {
        server.balance = new BigDecimal(balance);
        server.wxBind = wxBind;
        startSdk();
        waitFor(() -> XSBusiSdk.getCashAmount().equals(balance) && XSBusiSdk.isWXBind() == wxBind);
    }

    private void open() {
        controller = Robolectric.buildActivity(WithdrawActivity4.class).setup();
        screen = controller.get();
        // The screen is ready once the cash grid has cells and the loading dialog has closed.
        waitFor(() -> grid(R.id.rv_amount_list).getChildCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
    }

    private RecyclerView grid(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the index of the first cell whose background has the highlight colour, or -1 if no
     * cell has it. It assumes that each cell's background is a ColorDrawable.
     */
    private int highlighted(int gridId) {
        RecyclerView grid = grid(gridId);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ColorDrawable) grid.getChildAt(i).getBackground()).getColor() == 0xFFFFD54F) {
                return i;
            }
        }
        return -1;
    }

    private void tap(int gridId, int position) {
        grid(gridId).getChildAt(position).performClick();
        // An always-true condition just runs the UI thread once, which lets the click's effects
        // settle.
        waitFor(() -> true);
    }

    /**
     * A click through MusicClicker, later than the last one so that it is not dropped as a repeat.
     */
    private void click(int id) {
        // 600 ms is more than the 500 ms window of Utils.isFastClick, so a click that comes
        // straight after another one still counts.
        advance(600);
        screen.findViewById(id).performClick();
    }

    private void withdrawAndWaitForToast() {
        // The reset makes the wait below end only on a toast that this withdrawal raises.
        ShadowToast.reset();
        click(R.id.withdraw);
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void openingShowsTheBalancesThenFillsBothGridsFromTheConfig() {
        // The user id shown on the screen comes from the device's ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // One extra tier is put at the front of the cash list and another at the end of the 2048
        // list.
        server.commonWithdrawList.add(0, GameServer.item(9, "0.1", 1, 0, 0, 0, 0));
        server.specialWithdrawList.add(GameServer.item(19, "1", 3, 0, 1, 0, 0));
        startWith("520", false);
        controller = Robolectric.buildActivity(WithdrawActivity4.class).setup();
        screen = controller.get();
        assertEquals("a1b2c3", text(R.id.userId));
        assertEquals("520", text(R.id.tv_amount));
        assertEquals("0", text(R.id.tv_count_2048));
        // The balances are filled in before the config arrives; until then a progress dialog is
        // shown.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        waitFor(() -> grid(R.id.rv_amount_list).getChildCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        // The used-up cash tier and the used-up 2048 tier are dropped.
        assertEquals(3, grid(R.id.rv_amount_list).getAdapter().getItemCount());
        assertEquals(3, grid(R.id.rv_ball_list).getAdapter().getItemCount());
        // The first cash tier starts highlighted, and no 2048 tier does.
        assertEquals(0, highlighted(R.id.rv_amount_list));
        assertEquals(-1, highlighted(R.id.rv_ball_list));
        // The first tier is a type-1 tier: no requirement to show.
        assertFalse(shown(R.id.ll_amount_conditions));
        assertFalse(shown(R.id.tv_withdraw_info_oppo));
        assertFalse(shown(R.id.QQSpan));
    }

    @Test
    public void reviewModeShowsTheReviewTextsAndTheQQEntryOpensTheGroup() {
        // The review flag in the init config switches the screen into review mode.
        server.init.put("review", true);
        startWith("520", false);
        open();
        assertTrue(shown(R.id.tv_withdraw_info_oppo));
        // The QQ number comes from the init config and is shown after its label.
        assertEquals("反馈QQ群：765432100", text(R.id.QQNumber));
        screen.findViewById(R.id.QQSpan).performClick();
        // Tapping the QQ entry starts an activity whose data carries the group number.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString().contains("uin=765432100"));

        tap(R.id.rv_amount_list, 0);
        // In review mode, the first tier's requirement text gives its amount and the number of
        // withdrawals left.
        assertEquals("0.3元提现说明：", text(R.id.tv_amount_condition_title));
        assertTrue(text(R.id.tv_amount_condition_info).startsWith("账户余额满足0.3元即可提现\n【可提现次数】：1次"));
        assertFalse(shown(R.id.pbAmountSpan));
        tap(R.id.rv_ball_list, 2);
        assertTrue(text(R.id.tv_ball_condition_info).startsWith("累计合成25个豪车"));
    }

    @Test
    public void pickingATierMovesTheHighlightAndShowsItsRequirement() {
        startWith("520", false);
        open();
        tap(R.id.rv_ball_list, 1);
        assertEquals(1, highlighted(R.id.rv_ball_list));
        assertEquals(-1, highlighted(R.id.rv_amount_list));
        assertTrue(shown(R.id.ll_ball_conditions));
        assertFalse(shown(R.id.ll_amount_conditions));
        assertEquals("0.5元提现说明：", text(R.id.tv_ball_condition_title));
        assertEquals("解锁8辆豪车即可提现，还差8辆", text(R.id.tv_ball_condition_info));
        // The progress text reads current over target. Here it is 0 of the 8 cars this tier needs.
        assertEquals("0/8", text(R.id.pb2048WithdrawText));

        tap(R.id.rv_amount_list, 1);
        assertEquals(1, highlighted(R.id.rv_amount_list));
        assertEquals(-1, highlighted(R.id.rv_ball_list));
        assertFalse(shown(R.id.ll_ball_conditions));
        assertEquals("解锁20辆豪车即可提现，还差20辆", text(R.id.tv_amount_condition_info));
        // The cash progress bar's maximum follows the chosen tier's target, here 20 cars.
        assertEquals(20, ((ProgressBar) screen.findViewById(R.id.pbCashWithdraw)).getMax());
    }

    @Test
    public void theConditionTextFollowsTheWithdrawPhase() {
        server.totalCount = 60;
        startWith("900", false);
        open();
        tap(R.id.rv_amount_list, 1);
        assertEquals("连续登录3天即可提现，还差2天，每天合成5个2048", text(R.id.tv_amount_condition_info));
        assertEquals("1/3", text(R.id.pbCashWithdrawText));

        server.daysLogin = 3;
        open();
        tap(R.id.rv_amount_list, 1);
        assertEquals("等级达到25级即可提现，还差24级", text(R.id.tv_amount_condition_info));

        // This overwrites only the locally stored balance, without any call to the server. The
        // reopened screen then shows no requirement panel for this tier.
        ServiceManager.getService(GameDataService.class).onWithdraw("100");
        open();
        tap(R.id.rv_amount_list, 1);
        assertFalse(shown(R.id.ll_amount_conditions));
    }

    @Test
    public void withdrawingATierShowsTheSuccessOverlayAndRefetchesTheConfig() {
        startWith("5", true);
        open();
        click(R.id.withdraw);
        waitFor(() -> shown(R.id.witdrawResultSpan));
        assertEquals("今日第1次提现成功", text(R.id.withdrawResultTitle));
        assertEquals("0.3", text(R.id.withdrawAmount));
        assertEquals(server.wxName, text(R.id.wxName));
        // The date is formatted from the device's current day, so the test passes on any day.
        assertEquals(new java.text.SimpleDateFormat("yyyy年MM月dd日").format(new java.util.Date()), text(R.id.withdrawDate));
        assertEquals("今日还有2次机会", text(R.id.withdrawChance));
        assertEquals("4.7", text(R.id.tv_amount));
        // The refetched config no longer holds the used-up tier.
        waitFor(() -> grid(R.id.rv_amount_list).getAdapter().getItemCount() == 2);
        // The reward button closes the result overlay.
        screen.findViewById(R.id.rewardOp).performClick();
        assertFalse(shown(R.id.witdrawResultSpan));
    }

    @Test
    public void theWithdrawChecksStopAtTheFirstUnmetRequirement() {
        startWith("100", true);
        open();
        tap(R.id.rv_amount_list, 1);
        withdrawAndWaitForToast();
        assertEquals("账户余额不足，观看视频领取红包可获得更多现金奖励", ShadowToast.getTextOfLatestToast());

        tap(R.id.rv_ball_list, 2);
        withdrawAndWaitForToast();
        assertEquals("解锁25辆豪车即可提现，还差25辆", ShadowToast.getTextOfLatestToast());

        server.totalCount = 30;
        open();
        tap(R.id.rv_ball_list, 2);
        withdrawAndWaitForToast();
        assertEquals("连续登录10天即可提现，还差9天", ShadowToast.getTextOfLatestToast());

        server.daysLogin = 10;
        open();
        tap(R.id.rv_ball_list, 2);
        withdrawAndWaitForToast();
        assertEquals("等级达到25级即可提现，还差24级", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWxLoginPanelBindsAfterConsentAndRetriesTheWithdrawal() {
        startWith("5", false);
        open();
        click(R.id.withdraw);
        assertTrue(shown(R.id.wxLoginSpan));
        click(R.id.wxLoginClose);
        assertFalse(shown(R.id.wxLoginSpan));

        click(R.id.withdraw);
        Spanned privacy = (Spanned) ((TextView) screen.findViewById(R.id.wxLoginPrivacyText)).getText();
        ClickableSpan[] links = privacy.getSpans(0, privacy.length(), ClickableSpan.class);
        // The first link opens the privacy page and the second opens the service page.
        links[0].onClick(screen.findViewById(R.id.wxLoginPrivacyText));
        assertTrue(shadowOf(screen).getNextStartedActivity().getData().toString().endsWith("pprivacy.html"));
        links[1].onClick(screen.findViewById(R.id.wxLoginPrivacyText));
        assertTrue(shadowOf(screen).getNextStartedActivity().getData().toString().endsWith("pservice.html"));

        ((CheckBox) screen.findViewById(R.id.wxLoginPrivacy)).setChecked(false);
        // With consent unchecked, the login button shows a toast and leaves the panel open.
        screen.findViewById(R.id.wxLoginBtn).performClick();
        assertEquals("请勾选阅读隐私政策及用户协议后进行微信登录", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.wxLoginSpan));

        ((CheckBox) screen.findViewById(R.id.wxLoginPrivacy)).setChecked(true);
        screen.findViewById(R.id.wxLoginBtn).performClick();
        assertFalse(shown(R.id.wxLoginSpan));
        waitFor(() -> shown(R.id.witdrawResultSpan));
        // The server recorded the bind, and the retried withdrawal took the 0.3 tier.
        assertTrue(server.wxBind);
        assertEquals("0.3", text(R.id.withdrawAmount));
    }

    @Test
    public void aRefusedWxBindShowsItsMessage() {
        // The server refuses the bind with this message, and the screen shows it as a toast and no
        // result overlay.
        server.wxBindRefusal = "微信授权已取消";
        startWith("5", false);
        open();
        click(R.id.withdraw);
        ShadowToast.reset();
        screen.findViewById(R.id.wxLoginBtn).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("微信授权已取消", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(R.id.witdrawResultSpan));
    }

    /**
     * Builds a record for the server's list; only the msg, status and info differ between records.
     */
    private static WithdrawRecord record(String msg, int status, String info) {
        WithdrawRecord record = new WithdrawRecord();
        record.date = "2026-12-01";
        record.amount = "0.3";
        record.msg = msg;
        record.status = status;
        record.info = info;
        return record;
    }

    @Test
    public void theRecordsOverlayListsEachRecordWithItsStatusIcon() {
        server.records.add(record("提现成功", 4, "已到账"));
        server.records.add(record("提现失败", 11, "账户异常"));
        server.records.add(record("审核中", 0, "审核中"));
        startWith("5", true);
        open();
        click(R.id.iv_record);
        assertTrue(shown(R.id.withdrawRecordSpan));
        ListView list = screen.findViewById(R.id.recordList);
        waitFor(() -> list.getAdapter().getCount() == 3);
        int[] icons = {R.mipmap.qdp_ic_withdraw_success, R.mipmap.qdp_ic_withdraw_failure, R.mipmap.qdp_ic_withdraw_review};
        // The listed items carry statuses 2, 2 and 6, not the 4, 11 and 0 that were put on the
        // server. The icons follow as success, failure and review.
        int[] statuses = {2, 2, 6};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(icons[i], shadowOf(row.findViewById(R.id.status).getBackground()).getCreatedFromResId());
            assertEquals("+0.3元", ((TextView) row.findViewById(R.id.amount)).getText().toString());
            assertEquals(statuses[i], ((WithdrawRecord) list.getAdapter().getItem(i)).status);
        }
        // Clicking a row toasts that record's info.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("账户异常", ShadowToast.getTextOfLatestToast());
        click(R.id.withdrawRecordClose);
        assertFalse(shown(R.id.withdrawRecordSpan));

        // With the server stopped, opening the records again shows the network error toast and
        // leaves the list empty.
        server.stop();
        ShadowToast.reset();
        click(R.id.iv_record);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("网络请求失败，请检查您的网络链接", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void backClosesTheOpenOverlayThenTheScreenWhichRefreshesTheGame() {
        startWith("5", true);
        open();
        click(R.id.iv_record);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        screen.dispatchKeyEvent(down);
        screen.dispatchKeyEvent(up);
        assertFalse(shown(R.id.withdrawRecordSpan));
        assertFalse(screen.isFinishing());

        screen.dispatchKeyEvent(down);
        screen.dispatchKeyEvent(up);
        assertTrue(screen.isFinishing());
        // The new balance is set before destroy. When the screen closes, the game gets an empty
        // refresh_home callback and the SDK then fetches the account again, which brings in 8.
        server.balance = new BigDecimal("8");
        controller.destroy();
        assertEquals("{}", callback("refresh_home", 1).toJSONString());
        waitFor(() -> XSBusiSdk.getCashAmount().equals("8"));
    }
}
