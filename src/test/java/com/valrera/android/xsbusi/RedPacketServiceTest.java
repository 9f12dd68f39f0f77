/*
 * Exercises the red-packet service against the local test server: combine checks, win rewards,
 * score-driven combine packets, 2048 reports, new-user and car rewards, and the user level. Claims
 * go through getRedPacketReward and are read back as numbered "redpacket_got" callbacks. A video
 * claim needs the ad stub's close, which comes once advance has run AD_LENGTH. The server pays a
 * claim as its base amount times one plus rewardType, so 0.3 marks a claim without video and 0.6 a
 * claim with one. Ad activity is checked in the "AdNetwork" log, where each shown ad leaves "show
 * <placement>".
 */
package com.valrera.android.xsbusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valrera.android.SdkTestBase;
import com.valrera.android.sdk.R;
import com.valrera.android.sdk.mediation.topon.ATAdID;
import com.valrera.android.sdk.utils.ChannelTools;
import com.valrera.android.stub.AdNetwork;
import com.valrera.android.xsbusi.gamemodule.NewUserRewardInfo;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.stream.Collectors;

public class RedPacketServiceTest extends SdkTestBase {
    /**
     * Set only in start, after startSdk, so start must run before any use.
     */
    private RedPacketServiceV3 redPacket;

    private void start() {
        startSdk();
        redPacket = ServiceManager.getService(RedPacketServiceV3.class);
    }

    @After
    public void dropChannelPlacements() {
        // hashMapReward is static, so a placement a test puts there would stay in place for the
        // next test unless it is cleared.
        ATAdID.hashMapReward.clear();
    }

    private static String logs(String tag) {
        // Joins the tag's messages with newlines; with no log for the tag the result is "", which
        // tests use to show that no ad was shown.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    /**
     * Claims a red packet and returns the n-th "redpacket_got", once the ad has run its length.
     */
    private JSONObject claim(String configId, boolean video, int n) {
        redPacket.getRedPacketReward(configId, video);
        // Only a video claim waits for the ad; advancing by AD_LENGTH fires the close that the ad
        // stub posts after that delay.
        if (video) {
            advance(AdNetwork.AD_LENGTH);
        }
        return callback("redpacket_got", n);
    }

    @Test
    public void theFirstRedPacketFromCombinesIsDrawnAtOnceThenClaimedWithoutAnAd() throws Exception {
        start();
        // The test expects four combine checks to bring no packet config.
        for (int i = 0; i < 4; i++) {
            redPacket.syntheticCheck();
        }
        assertEquals(0, count("redpacket_config"));
        // The server fails that draw: a claim of its id draws again before anything is paid.
        finishRequests();
        // Under "/down" every action path is unknown to the server, which answers 404, so the
        // fifth check's draw fails, yet its callback still carries a configId.
        XSBusi.serverUrl = server.url() + "/down";
        redPacket.syntheticCheck();
        String failedId = callback("redpacket_got", 1).getString("configId");
        XSBusi.serverUrl = server.url();
        // The test expects the new draw to give a config with realSource 7 and a value of 0.3.
        redPacket.getRedPacketReward(failedId, false);
        JSONObject config = callback("redpacket_config", 1).getJSONObject("config");
        assertEquals(7, config.getIntValue("realSource"));
        assertEquals("0.3", config.getString("value"));

        // Without video the server pays the base 0.3 once, and no ad is logged.
        JSONObject got = claim(config.getString("configId"), false, 2);
        assertEquals(0, got.getIntValue("code"));
        assertEquals("0.3", got.getString("amount"));
        assertEquals("0.3", XSBusiSdk.getCashAmount());
        assertTrue(logs("XSSdk").contains("RP_OVER_0:0"));
        assertEquals("", logs("AdNetwork"));
    }

    @Test
    public void aRedPacketWithTheExtraRewardIsClaimedAfterAFullOrARewardVideo() {
        // With forceRate 1 and fullVideo 1 the test expects the first win reward to be a full
        // video and the second a reward video, both with the extra reward; playTime is raised
        // above the server's default of 15.
        server.init.put("forceRate", 1);
        server.init.put("fullVideo", 1);
        server.playTime = 20;
        start();
        fetchWithdrawConfig();
        redPacket.getWinRewardConfig(1);
        JSONObject full = callback("redpacket_config", 1).getJSONObject("config");
        assertTrue(full.getBooleanValue("hasExtraRewardv2") && full.getBooleanValue("isFullVideo"));
        redPacket.getWinRewardConfig(1);
        JSONObject reward = callback("redpacket_config", 2).getJSONObject("config");
        assertTrue(reward.getBooleanValue("hasExtraRewardv2") && !reward.getBooleanValue("isFullVideo"));

        // The full video closes before playTime: drawn as a claim without video.
        JSONObject got = claim(full.getString("configId"), true, 1);
        // Stripping "show " leaves exactly the full-video placement, so that ad is the only one
        // shown so far.
        assertEquals(ATAdID.getAdID(ATAdID.FULL_VIDEO), logs("AdNetwork").replace("show ", ""));
        assertTrue(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.rewardTip)).getText().toString().contains("可提现500元"));
        assertEquals("0.3", got.getString("amount"));
        assertTrue(got.getBooleanValue("hasExtraRewardv2"));

        // The reward video plays to its close, so the server pays double, 0.6, and the cash
        // becomes 0.3 + 0.6 = 0.9.
        got = claim(reward.getString("configId"), true, 2);
        assertTrue(logs("AdNetwork").endsWith("show " + ATAdID.getAdID(ATAdID.REWARD_VIDEO)));
        assertEquals("0.6", got.getString("amount"));
        assertEquals("0.9", XSBusiSdk.getCashAmount());
        assertTrue(logs("XSSdk").contains("RP_START_1:1"));
    }

    @Test
    public void aClaimAnswersEachFailureWithItsOwnResult() throws Exception {
        server.init.put("forceRate", 1000);
        start();
        // An unknown configId gets its own message as the first redpacket_got.
        assertEquals("未找到红包配置", claim("no-such-id", false, 1).getString("msg"));

        redPacket.getWinRewardConfig(1);
        String configId = callback("redpacket_config", 1).getJSONObject("config").getString("configId");
        finishRequests();
        // A server socket that accepts the connection but never answers keeps the claim's request
        // pending; after 5 seconds the game gets an interim message while the request is still
        // open.
        try (ServerSocket silent = new ServerSocket(0)) {
            XSBusi.serverUrl = "http://127.0.0.1:" + silent.getLocalPort();
            redPacket.getRedPacketReward(configId, false);
            Socket request = silent.accept();
            advance(5_000);
            assertEquals("红包正在路上", callback("redpacket_got", 2).getString("msg"));
            // A second claim of the same id while the first is pending gets a different message.
            redPacket.getRedPacketReward(configId, false);
            assertEquals("红包正在领取中", callback("redpacket_got", 3).getString("msg"));
            // Closing the accepted connection fails the pending request, which ends with code -1.
            request.close();
        }
        assertEquals(-1, callback("redpacket_got", 4).getIntValue("code"));

        XSBusi.serverUrl = server.url();
        // The ad stub was never given this placement, so show reports an error and the video claim
        // ends with code -2.
        ATAdID.hashMapReward.put(ChannelTools.getChannel(), "unknown-placement");
        assertEquals(-2, claim(configId, true, 5).getIntValue("code"));
        // The same configId still pays 0.3 without video, so none of the failures above used it
        // up.
        assertEquals(0.3f, claim(configId, false, 6).getFloatValue("amount"), 0);
    }

    @Test
    public void aCombineRedPacketComesByScoreAndClosesLeadToTheForcedInterstitial() {
        // With combineRate 100 the test expects no packet at 50, one with realSource 9 at 120, and
        // the next due at 120 + 100 = 220.
        server.init.put("combineRate", 100);
        server.init.put("forceInter", 1);
        // A channel's reward-video placement is not the interstitial's.
        ATAdID.hashMapReward.put(ChannelTools.getChannel(), "channel-reward-placement");
        start();
        assertFalse(redPacket.onCombineRedPacket(50));
        assertTrue(redPacket.onCombineRedPacket(120));
        JSONObject config = callback("redpacket_config", 1).getJSONObject("config");
        assertEquals(9, config.getIntValue("realSource"));
        assertTrue(config.getBooleanValue("showRedUI"));
        assertEquals(220, redPacket.getNextCombineRedPacketScore());
        // The packet comes with its own UI, and no ad has been shown yet.
        assertEquals("", logs("AdNetwork"));

        // After the packet is closed, the next packet at 230, past 220, brings the forced
        // interstitial; the log holds only that show, so the channel's reward placement is not
        // used.
        redPacket.onCombineRedPacketClose();
        assertTrue(redPacket.onCombineRedPacket(230));
        assertEquals("show " + ATAdID.getInterAdId(), logs("AdNetwork"));
    }

    @Test
    public void aCoopChannelWithoutAttributionGetsNoCombineRedPacket() {
        // With coopChannel set and no hasAttr in the init config, even a score of 1000 earns no
        // packet.
        server.init.put("coopChannel", true);
        start();
        assertFalse(redPacket.onCombineRedPacket(1000));
    }

    @Test
    public void a2048ReportCountsItAndTellsTheGame() {
        start();
        // The report reaches the server's sp/report action, which raises its totalCount to 1; the
        // game is told through "synthetic_count".
        redPacket.report2048();
        callback("synthetic_count", 1);
        assertEquals(1, redPacket.get2048Count());
        assertEquals(1, redPacket.get2048DailyCount());
        assertEquals(1, server.totalCount);
        // The info log lands asynchronously; (?s) lets .* cross the newlines that logs puts
        // between messages.
        waitFor(() -> logs("XSSdk").matches("(?s).*info_2048 \\{.*\"luckdraw\":\"0\".*"));
        // update2048Count replaces both counts rather than adding to them: 1 and 1 become 10 and
        // 3.
        redPacket.update2048Count(10, 3);
        assertEquals(10, redPacket.get2048Count());
        assertEquals(3, redPacket.get2048DailyCount());
    }

    @Test
    public void newUserAndCarRewardsAreDrawnOnceAndRemembered() {
        // newRDPH1Score from the init config becomes phase1Score; activeDate stays 0 until
        // onNewUserRewardStart sets it to 1.
        server.init.put("newRDPH1Score", 500);
        start();
        NewUserRewardInfo info = (NewUserRewardInfo) redPacket.getNewUserRewardInfo();
        assertEquals(500, info.phase1Score);
        assertEquals(0, info.activeDate);
        redPacket.onNewUserRewardStart();
        assertEquals(1, ((NewUserRewardInfo) redPacket.getNewUserRewardInfo()).activeDate);

        assertFalse(redPacket.hasGetNewUserReward());
        // New-user and car rewards hit the server's draws with bases 10 and 5, each paid at
        // rewardType 0, so the cash becomes 10 + 5 = 15.
        redPacket.getNewUserReward();
        assertEquals("10", callback("redpacket_got", 1).getString("amount"));
        assertTrue(redPacket.hasGetNewUserReward());
        redPacket.getCar2048Reward();
        assertEquals("5", callback("redpacket_got", 2).getString("amount"));
        assertTrue(redPacket.hasGetCar2048Reward());
        assertEquals("15", XSBusiSdk.getCashAmount());
    }

    @Test
    public void theUserLevelIsSentToTheGame() {
        // The server sends level as it stands, so lv 12 reaches the game unchanged.
        server.level.lv = 12;
        start();
        redPacket.getUserLevel();
        assertEquals(12, callback("userlevel", 1).getIntValue("lv"));
    }

    @Test
    public void reviewModeGivesFixedNewUserScores() {
        // In review mode phase1Score is 100000, although the server's init config here sets no
        // newRDPH1Score.
        server.init.put("review", true);
        start();
        assertEquals(100000, ((NewUserRewardInfo) redPacket.getNewUserRewardInfo()).phase1Score);
    }
}
