/*
 * Stand-in for the game's server, which can't be had here: an HTTP server on 127.0.0.1 at a free
 * port that keeps one user's state and answers every action the SDK posts from the request and
 * that state, as {code, msg, data} with code "0" for success. Its fields may be set before the
 * SDK starts: the init config (flags such as review, coopChannel, hasAttr, hasDelete, and the
 * numbers and rules), the account, the withdraw tiers and records, the 2048 counts and the level.
 */
package com.valrera.android.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valrera.android.xsbusi.module.LevelInfo;
import com.valrera.android.xsbusi.module.WithdrawItemV8;
import com.valrera.android.xsbusi.module.WithdrawRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GameServer {
    public final JSONObject init = new JSONObject();
    public BigDecimal balance = BigDecimal.ZERO;
    public boolean wxBind;
    public String wxName = "";
    /**
     * When set, a Wx bind is refused with this message.
     */
    public String wxBindRefusal;
    public int playTime = 15;
    public final List<WithdrawItemV8> commonWithdrawList = new ArrayList<>();
    public final List<WithdrawItemV8> specialWithdrawList = new ArrayList<>();
    public final List<WithdrawRecord> records = new ArrayList<>();
    public int totalCount;
    public int dayCount;
    public int dayDraws;
    public int daysLogin = 1;
    public int titleCountConfig = 5;
    public final LevelInfo level = new LevelInfo();

    private HttpServer server;

    public GameServer() {
        init.put("qqNumber", "765432100");
        init.put("dailyWithdrawLimit", 3);
        commonWithdrawList.add(item(1, "0.3", 1, 1, 0, 0, 0));
        commonWithdrawList.add(item(2, "500", 2, 0, 20, 3, 25));
        commonWithdrawList.add(item(3, "800", 2, 0, 50, 5, 30));
        specialWithdrawList.add(item(11, "0.3", 3, 1, 3, 0, 0));
        specialWithdrawList.add(item(12, "0.5", 3, 1, 8, 0, 0));
        specialWithdrawList.add(item(13, "30", 3, -1, 25, 10, 25));
        level.lv = 1;
        level.procPer = "0%";
    }

    public static WithdrawItemV8 item(int id, String balance, int type, int residue, int spTotalGates, int totalDdays, int totalLevel) {
        WithdrawItemV8 item = new WithdrawItemV8();
        item.id = id;
        item.balance = balance;
        item.type = type;
        item.residue = residue;
        item.spTotalGates = spTotalGates;
        item.totalDdays = totalDdays;
        item.totalLevel = totalLevel;
        item.tipBar1 = residue > 0 ? "剩余" + residue + "次" : "";
        return item;
    }

    public GameServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject request;
        try (InputStream in = exchange.getRequestBody()) {
            request = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONObject reply = answer(exchange.getRequestURI().getPath().substring(1), request == null ? new JSONObject() : request);
        byte[] body = (reply == null ? "{}" : reply.toJSONString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String action, JSONObject request) {
        switch (action) {
            case "base/init/config":
                return ok("", init);
            case "user/account":
                return ok("", account());
            case "user/wx/bind":
                if (wxBindRefusal != null) {
                    return error("100020", wxBindRefusal);
                }
                wxBind = true;
                wxName = "微信用户" + request.getString("code").substring(0, 4);
                return ok("绑定成功", account());
            case "base/tv/config/v4":
                return ok("", new JSONObject().fluentPut("playTime", playTime));
            case "gcar/rewardExplain/v1":
                return ok("", withdrawConfig());
            case "withdraw":
                return withdraw(request.getIntValue("n"), request.getString("blackBox"));
            case "withdraw/list":
                return ok("", records);
            case "gcar/receive/v1":
                return luckyDraw(request.getIntValue("rewardCount"));
            case "gcar/hc/draw":
                return draw("0.3", request.getIntValue("rewardType"));
            case "gcar/car/coll/draw":
                return draw("5", request.getIntValue("rewardType"));
            case "gcar/newer/rich/draw":
                return draw("10", request.getIntValue("rewardType"));
            case "gcar/sp/report":
                totalCount++;
                dayCount++;
                return ok("", null);
            case "gcar/level/info":
                return ok("", level);
            default:
                return null;
        }
    }

    private static JSONObject ok(String msg, Object data) {
        return new JSONObject().fluentPut("code", "0").fluentPut("msg", msg).fluentPut("data", data);
    }

    private static JSONObject error(String code, String msg) {
        return new JSONObject().fluentPut("code", code).fluentPut("msg", msg);
    }

    private JSONObject account() {
        return new JSONObject().fluentPut("balance", balance.toPlainString()).fluentPut("wxName", wxName).fluentPut("wxBind", wxBind);
    }

    private JSONObject withdrawConfig() {
        return new JSONObject().fluentPut("totalCount", totalCount).fluentPut("dayCount", dayCount)
                .fluentPut("daysLogin", daysLogin).fluentPut("titleCountConfig", titleCountConfig)
                .fluentPut("balance", balance.toPlainString()).fluentPut("levelShow", level)
                .fluentPut("specialWithdrawList", specialWithdrawList).fluentPut("commonWithdrawList", commonWithdrawList);
    }

    /**
     * Cash tiers are paid from the balance; 2048 tiers are prizes of their own. A tier with
     * residue 0 is used up, -1 never runs out.
     */
    private JSONObject withdraw(int id, String blackBox) {
        if (blackBox == null || blackBox.isEmpty()) {
            return error("100003", "支付环境异常");
        }
        if (!wxBind) {
            return error("100007", "请先绑定微信");
        }
        WithdrawItemV8 item = null;
        for (WithdrawItemV8 candidate : commonWithdrawList) {
            item = candidate.id == id ? candidate : item;
        }
        boolean cash = item != null;
        for (WithdrawItemV8 candidate : specialWithdrawList) {
            item = candidate.id == id ? candidate : item;
        }
        if (item == null) {
            return error("100004", "提现额度不存在");
        }
        if (item.residue == 0) {
            return error("100008", "您已领取该额度");
        }
        if (dayDraws >= init.getIntValue("dailyWithdrawLimit")) {
            return error("100009", "今日提现次数已用完");
        }
        BigDecimal amount = new BigDecimal(item.balance);
        if (cash && balance.compareTo(amount) < 0) {
            return error("100010", "账户余额不足");
        }
        if (cash) {
            balance = balance.subtract(amount);
        }
        if (item.residue > 0) {
            item.residue--;
        }
        dayDraws++;
        WithdrawRecord record = new WithdrawRecord();
        record.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        record.amount = item.balance;
        record.msg = "审核中";
        record.info = "提现申请已提交，1-3个工作日内到账";
        record.status = 0;
        records.add(0, record);
        return ok("提现申请成功", new JSONObject().fluentPut("balance", balance.toPlainString())
                .fluentPut("drawCount", dayDraws).fluentPut("amount", item.balance));
    }

    /**
     * The prizes take turns by draw count: cash (raising the balance), a withdraw amount, a 2048 (counted as a reported one is).
     */
    private JSONObject luckyDraw(int rewardCount) {
        int[] types = {1, 3, 4};
        int type = types[Math.floorMod(rewardCount - 1, types.length)];
        String value = type == 1 ? "0.5" : "1";
        if (type == 1) {
            balance = balance.add(new BigDecimal(value));
        } else if (type == 4) {
            totalCount++;
            dayCount++;
        }
        return ok("", new JSONObject().fluentPut("rewardId", rewardCount).fluentPut("rewardUpId", 0)
                .fluentPut("rewardType", type).fluentPut("rewardValue", value).fluentPut("balance", balance.toPlainString()));
    }

    /**
     * A video claim (rewardType 1) pays double.
     */
    private JSONObject draw(String base, int rewardType) {
        BigDecimal amount = new BigDecimal(base).multiply(BigDecimal.valueOf(1 + rewardType));
        balance = balance.add(amount);
        return ok("", new JSONObject().fluentPut("amount", amount.toPlainString()).fluentPut("balance", balance.toPlainString()));
    }
}
