/*
 * Covers the request plumbing under the services: how a reply's code becomes a success, a server
 * error or a network failure, configs kept across a restart, the choice among combine rules, and
 * the day reset of stored counters. Withdraw records and results are delivered through callbacks,
 * caught in AtomicReferences and polled with waitFor. Where a test needs a given stored state, it
 * writes the values directly through DataCenter.
 */
package com.valrera.android.xsbusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.valrera.android.SdkTestBase;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.gamemodule.WithdrawResult;
import com.valrera.android.xsbusi.module.WithdrawRecord;
import com.valrera.android.xsbusi.module.WithdrawRecordList;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.WithdrawServiceV8;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class ServicePlumbingTest extends SdkTestBase {

    private WithdrawRecordList fetchRecords() {
        // getWithdrawRecord answers through a callback, so its list is caught in an
        // AtomicReference and polled until it is set.
        AtomicReference<WithdrawRecordList> list = new AtomicReference<>();
        XSBusiSdk.getWithdrawRecord(0, list::set);
        waitFor(() -> list.get() != null);
        return list.get();
    }

    @Test
    public void aReplysCodeRoutesItToSuccessServerErrorOrFailure() {
        server.wxBind = true;
        // The server holds this record with status 4; the test expects it to come back with status
        // 2.
        WithdrawRecord record = new WithdrawRecord();
        record.msg = "提现成功";
        record.status = 4;
        server.records.add(record);
        startSdk();
        waitFor(XSBusiSdk::isWXBind);

        // "/withdraw/list", with its leading slash, arrives and succeeds.
        WithdrawRecordList records = fetchRecords();
        assertEquals("0", records.code);
        assertEquals(2, records.data.get(0).status);

        // "withdraw" of a tier the server has used up: a server error, refetching the config.
        fetchWithdrawConfig();
        // With tier 1 (0.3) used up, the server's blackBox and bind checks pass but the residue
        // check answers 100008; the SDK keeps the server's message under its own code "1006".
        server.commonWithdrawList.get(0).residue = 0;
        AtomicReference<WithdrawResult> result = new AtomicReference<>();
        XSBusiSdk.withdraw(1, result::set);
        waitFor(() -> result.get() != null);
        assertEquals("1006", result.get().code);
        assertEquals("您已领取该额度", result.get().msg);
        assertTrue(result.get().refresh);

        // With the server down, the record fetch ends with code "-1" and the failure message.
        server.stop();
        records = fetchRecords();
        assertEquals("-1", records.code);
        assertEquals("网络请求失败，请检查您的网络链接", records.msg);
    }

    @Test
    public void theStartLoadsConfigsThatARestartReadsBackWithoutTheServer() {
        // Review mode in the init config makes the SDK report OPPO review.
        server.init.put("review", true);
        startSdk();
        assertTrue(ServiceManager.getService(RedPacketServiceV3.class).isConfigReady());
        assertTrue(XSBusiSdk.isOPPOReview());

        // The address is taken before stop; the second init points at the stopped server, so the
        // ready config and the review flag must come from what the first start stored.
        String address = server.url();
        server.stop();
        XSBusi.init(game, address, (action, json) -> { });
        assertTrue(ServiceManager.getService(RedPacketServiceV3.class).isConfigReady());
        assertTrue(XSBusiSdk.isOPPOReview());
    }

    @Test
    public void theCombineRuleCoveringTheSuccessCountSetsTheRate() {
        // Only the second rule covers a success count of 2, so its rate of 2 applies even though
        // the rule for 5 to 10 is listed first.
        server.init.put("combineRules", JSON.parse("[{\"times\":[5,10],\"rate\":3},{\"times\":[0,4],\"rate\":2}]"));
        startSdk();
        RedPacketServiceV3 redPacket = ServiceManager.getService(RedPacketServiceV3.class);
        redPacket.setSUCCCount(2);
        // At rate 2 the first check brings no packet and the second does; the test expects index
        // 3.
        redPacket.syntheticCheck();
        assertEquals(0, count("redpacket_config"));
        redPacket.syntheticCheck();
        assertEquals(3, callback("redpacket_config", 1).getJSONObject("config").getIntValue("index"));
    }

    @Test
    public void aDayScopedCounterStartsAgainOnANewDay() {
        startSdk();
        WithdrawServiceV8 withdraw = ServiceManager.getService(WithdrawServiceV8.class);
        // The count date is written in the same yy-MM-dd form as today's date, so the stored count
        // of 2 stands.
        DataCenter.putInt(WithdrawServiceV8.KEY_WITHDRAW_COUNT, 2);
        DataCenter.putString(WithdrawServiceV8.KEY_WITHDRAW_COUNT_DATE, new java.text.SimpleDateFormat("yy-MM-dd").format(new java.util.Date()));
        assertEquals(2, withdraw.getWithdrawCount());
        // An earlier date makes the count read as 0 and resets the stored value; the -1 default
        // would show if the key were gone instead.
        DataCenter.putString(WithdrawServiceV8.KEY_WITHDRAW_COUNT_DATE, "20-01-01");
        assertEquals(0, withdraw.getWithdrawCount());
        assertEquals(0, DataCenter.getInt(WithdrawServiceV8.KEY_WITHDRAW_COUNT, -1));
    }
}
