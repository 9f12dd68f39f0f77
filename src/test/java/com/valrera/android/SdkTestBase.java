/*
 * Starts the game-server stand-in and the SDK as the host game does, with a bridge that records
 * each callback, and waits for the SDK's asynchronous work.
 */
package com.valrera.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.stub.GameServer;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.service.BaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected GameServer server;
    protected Activity game;
    /**
     * Each bridge callback as {action, json}, in order.
     */
    protected final List<String[]> callbacks = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new GameServer().start();
        // Clicks of an earlier test must not count as fast repeats under the reset clock.
        java.lang.reflect.Field lastClick = com.valrera.android.xsbusi.utils.Utils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0);
    }

    @After
    public void stopServer() throws Exception {
        // This test's queued requests finish against its own server, not against the next test's.
        finishRequests();
        server.stop();
    }

    /**
     * Waits until the requests queued so far have been answered.
     */
    protected void finishRequests() throws Exception {
        java.lang.reflect.Field executor = BaseService.class.getDeclaredField("EXECUTOR");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> { }).get();
    }

    protected void startSdk() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        XSBusi.init(game, server.url(), (action, json) -> callbacks.add(new String[]{action, json}));
    }

    /**
     * Runs the UI thread until the condition holds, for at most ten seconds.
     */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(0);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void fetchWithdrawConfig() {
        AtomicReference<Object> config = new AtomicReference<>();
        XSBusiSdk.getWithdrawConfig(config::set);
        waitFor(() -> config.get() != null);
    }

    /**
     * Advances the UI thread's clock, running what falls due.
     */
    protected void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected int count(String action) {
        return (int) callbacks.stream().filter(c -> c[0].equals(action)).count();
    }

    /**
     * Waits for the n-th (1-based) callback of this action and returns its JSON.
     */
    protected JSONObject callback(String action, int n) {
        waitFor(() -> count(action) >= n);
        return JSON.parseObject(callbacks.stream().filter(c -> c[0].equals(action)).skip(n - 1).findFirst().get()[1]);
    }
}
