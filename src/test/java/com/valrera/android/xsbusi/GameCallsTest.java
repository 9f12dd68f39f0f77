/*
 * Drives the lucky-draw and withdraw services through the started SDK against the local test
 * server, whose fields each test sets before startSdk. Score reported through onScore earns draw
 * chances at rule-defined thresholds. draw spends the oldest chance and reads the game callback
 * that the draw produced, while the server's prizes take turns by draw count: cash, a withdraw
 * amount, then a 2048. The withdraw tests check the phase the SDK derives from the balance, the
 * withdrawn totals and the login days, and the counters that a successful withdrawal moves.
 * Results that arrive asynchronously are awaited with waitFor rather than read at once.
 */
package com.valrera.android.xsbusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.SdkTestBase;
import com.valrera.android.sdk.R;
import com.valrera.android.sdk.view.RewardToast;
import com.valrera.android.xsbusi.gamemodule.WithdrawResult;
import com.valrera.android.xsbusi.service.BaseService;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.LuckDrawServiceV4;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.WithdrawServiceV8;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

public class GameCallsTest extends SdkTestBase {

    /**
     * Spends the first entry of the chance array, parsed as a long, and returns the n-th
     * "lucky_result" callback; the array must be non-null, so a caller draws only while a chance
     * is left.
     */
    private JSONObject draw(LuckDrawServiceV4 luckDraw, int n) {
        luckDraw.luckDraw(Long.parseLong(luckDraw.getLocalChanceArray()[0]), null);
        return callback("lucky_result", n);
    }

    @Test
    public void scoreGrantsOneChancePerThresholdAndEachDrawConsumesOneAndPaysIt() {
        // From these two rules the test expects thresholds at 100, 200, 300 and then 400.
        server.init.put("luckyDrawRules", JSON.parse("[{\"times\":[-1,2],\"startScore\":100,\"scoreRate\":100},"
                + "{\"times\":[3,-1],\"startScore\":300,\"scoreRate\":100}]"));
        startSdk();
        LuckDrawServiceV4 luckDraw = ServiceManager.getService(LuckDrawServiceV4.class);
        // 60 is below the first threshold of 100, so no lucky data exists yet.
        luckDraw.onScore(60);
        assertNull(luckDraw.getLuckyData());
        assertEquals(100, luckDraw.getNextDrawScore(true));
        luckDraw.onScore(90);
        assertEquals(1, luckDraw.getLocalChanceArray().length);
        // Scores add up: 60 + 90 = 150 crosses 100 once, and the next threshold is 100 + 100 =
        // 200.
        assertEquals(150, luckDraw.getScore(true));
        assertEquals(200, luckDraw.getNextDrawScore(true));
        // With a chance waiting, the bar shows full.
        assertEquals(100, luckDraw.getScore(false));
        assertEquals(100, luckDraw.getNextDrawScore(false));
        // A total of 350 has passed 200 and 300 as well, so three chances are held; the zero score
        // leaves the total unchanged.
        luckDraw.onScore(200);
        luckDraw.onScore(0);
        assertEquals(3, luckDraw.getLocalChanceArray().length);

        // The server makes draw one a cash prize of 0.5, so the balance is 0.5, which is 499.5
        // short of the 500 tier, and the score is 400 - 350 = 50 short of the next chance.
        JSONObject result = draw(luckDraw, 1);
        assertEquals(1, result.getIntValue("rewardType"));
        assertEquals("500", result.getString("targetAmount"));
        assertEquals("499.5", result.getString("diffAmount"));
        assertEquals(400 - 350, result.getIntValue("diffSource"));
        assertEquals("0.5", XSBusiSdk.getCashAmount());
        assertEquals(2, luckDraw.getLocalChanceArray().length);

        // Draws two and three get the server's next prizes in turn: a withdraw amount of 1, then a
        // 2048, which the server adds to its total, so the SDK's 2048 count becomes 1.
        assertEquals(3, draw(luckDraw, 2).getIntValue("rewardType"));
        assertEquals(1f, luckDraw.getWithdrawAmount(), 0);
        assertEquals(4, draw(luckDraw, 3).getIntValue("rewardType"));
        assertEquals(1, ServiceManager.getService(RedPacketServiceV3.class).get2048Count());
        // Once the last chance is spent, the array is null, not empty.
        assertNull(luckDraw.getLocalChanceArray());
    }

    @Test
    public void reviewModeThresholdsAreLinearAndAFailedDrawKeepsTheChance() {
        // In review mode the test expects 399 to earn nothing, 400 to earn the first chance, and
        // the next threshold at 800.
        server.init.put("review", true);
        startSdk();
        LuckDrawServiceV4 luckDraw = ServiceManager.getService(LuckDrawServiceV4.class);
        luckDraw.onScore(399);
        assertNull(luckDraw.getLuckyData());
        luckDraw.onScore(1);
        assertEquals(800, luckDraw.getNextDrawScore(true));

        // With the server stopped the draw request fails; the test expects code -1 and the chance
        // still held, so a failed draw does not consume it.
        server.stop();
        JSONObject result = draw(luckDraw, 1);
        assertEquals(-1, result.getIntValue("code"));
        assertEquals("网络请求失败，请检查您的网络链接", result.getString("msg"));
        assertEquals(1, luckDraw.getLocalChanceArray().length);
    }

    @Test
    public void theRewardToastTellsWhatIsLeftToTheNextTier() {
        // The tip should name 500 - 420 = 80 left to the 500 tier.
        server.balance = new BigDecimal("420");
        startSdk();
        // The withdraw config, which carries the 500 tier, is fetched before the toast is shown.
        fetchWithdrawConfig();
        RewardToast.showRewardToast();
        TextView tip = ShadowToast.getLatestToast().getView().findViewById(R.id.rewardTip);
        assertEquals("再赚80元\n可提现500元", tip.getText().toString());
    }

    @Test
    public void theWithdrawPhaseFollowsItsGatesInOrder() {
        // A balance of 320 is below the 500 tier, so the test expects the amount phase, with 500 -
        // 320 = 180 to go.
        server.balance = new BigDecimal("320");
        server.totalCount = 20;
        startSdk();
        WithdrawServiceV8 withdraw = ServiceManager.getService(WithdrawServiceV8.class);
        GameDataService gameData = ServiceManager.getService(GameDataService.class);
        // The start loads the withdraw config, with its 2048 count: the game has not called getWithdrawConfig.
        waitFor(() -> ServiceManager.getService(RedPacketServiceV3.class).get2048Count() == 20);
        assertEquals(WithdrawServiceV8.WITHDRAW_PHASE_AMOUNT, withdraw.getWithdrawPhase());
        assertEquals("{\"firstValue\":\"180\",\"phase\":1,\"secondValue\":\"500\"}", withdraw.getGuideBubblesText());
        // The server's large common tiers are 500 and 800: 650 passes only the first and 900
        // passes both, and the test expects the phase to move to 2048 and then to login.
        gameData.onWithdraw("650");
        assertEquals(WithdrawServiceV8.WITHDRAW_PHASE_2048, withdraw.getWithdrawPhase());
        gameData.onWithdraw("900");
        assertEquals(WithdrawServiceV8.WITHDRAW_PHASE_LOGIN, withdraw.getWithdrawPhase());
        assertEquals("{\"phase\":0}", withdraw.getGuideBubblesText());

        // daysLogin is raised before the refresh calls, so any config fetched after this carries 3
        // days; the switch to the level phase lands asynchronously, hence waitFor.
        server.daysLogin = 3;
        withdraw.updateIfNeed(4);
        withdraw.updateIfNeed(5);
        waitFor(() -> withdraw.getWithdrawPhase() == WithdrawServiceV8.WITHDRAW_PHASE_LEVEL);
    }

    @Test
    public void aWithdrawalCountsTowardTodayAndTheLifetimeTotal() throws Exception {
        // With wxBind set on the server and a balance of 5, the server can accept a withdrawal of
        // tier 1, which is worth 0.3.
        server.wxBind = true;
        server.balance = new BigDecimal("5");
        startSdk();
        waitFor(XSBusiSdk::isWXBind);
        fetchWithdrawConfig();
        WithdrawServiceV8 withdraw = ServiceManager.getService(WithdrawServiceV8.class);
        // As before the config's first fetch has landed: that withdrawal is answered and blocks no other.
        Field config = BaseService.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(withdraw, null);
        AtomicReference<WithdrawResult> result = new AtomicReference<>();
        // The first withdrawal, made with no config, gets the SDK's own code "1002"; the second
        // then goes through.
        XSBusiSdk.withdraw(1, result::set);
        waitFor(() -> result.get() != null);
        assertEquals("1002", result.get().code);
        result.set(null);
        XSBusiSdk.withdraw(1, result::set);
        waitFor(() -> result.get() != null);
        assertEquals("0", result.get().code);
        // After the success, the test expects one withdrawal today, 3 - 1 = 2 left of the server's
        // daily limit of 3, and 5 - 0.3 = 4.7 in cash.
        waitFor(() -> withdraw.getWithdrawSuccCount() == 1);
        assertEquals(1, withdraw.getWithdrawCount());
        assertEquals(2, withdraw.getWithdrawRemain());
        assertEquals("4.7", XSBusiSdk.getCashAmount());
    }
}
