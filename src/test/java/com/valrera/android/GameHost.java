/*
 * The start: does the host game's part and no more. It starts the game-server stand-in, starts
 * the SDK with its address, an activity and a bridge that prints each callback, opens the
 * withdrawal screen as the game does, and prints what the screen shows. Robolectric stands for
 * Android; run it with the README's start command.
 */
package com.valrera.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrera.android.sdk.R;
import com.valrera.android.sdk.WithdrawActivity4;
import com.valrera.android.stub.GameServer;
import com.valrera.android.xsbusi.XSBusi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameHost {

    @Test
    public void run() throws Exception {
        GameServer server = new GameServer().start();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // A phone has a device id; Robolectric's device is given one.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "6f1c2a9d8e7b4c30");
        XSBusi.init(game, server.url(), (action, json) -> System.out.println("bridge callback: " + action + " " + json));

        ActivityController<WithdrawActivity4> controller = Robolectric.buildActivity(WithdrawActivity4.class).setup();
        WithdrawActivity4 screen = controller.get();
        RecyclerView cash = screen.findViewById(R.id.rv_amount_list);
        long end = System.currentTimeMillis() + 10_000;
        while (cash.getChildCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("user id: " + text(screen, R.id.userId));
        System.out.println("balance: " + text(screen, R.id.tv_amount) + " 元");
        System.out.println("2048 count: " + text(screen, R.id.tv_count_2048));
        System.out.println("cash tiers: " + tiers(cash));
        System.out.println("2048 tiers: " + tiers(screen.findViewById(R.id.rv_ball_list)));
        View conditions = screen.findViewById(R.id.ll_amount_conditions);
        System.out.println("condition: " + (conditions.getVisibility() == View.VISIBLE
                ? text(screen, R.id.tv_amount_condition_title) + " " + text(screen, R.id.tv_amount_condition_info) : "none for this tier"));
        // Closing the screen tells the game to refresh its home view.
        screen.finish();
        controller.pause().stop().destroy();
        server.stop();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each cell's amount and tip; the highlighted one in brackets.
     */
    private static String tiers(RecyclerView grid) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            String tier = ((TextView) cell.findViewById(R.id.item_withdraw_amount)).getText() + " "
                    + ((TextView) cell.findViewById(R.id.item_withdraw_tip)).getText();
            boolean highlighted = ((ColorDrawable) cell.getBackground()).getColor() == 0xFFFFD54F;
            out.append(highlighted ? "[" + tier.trim() + "]" : tier.trim()).append("  ");
        }
        return out.toString().trim();
    }
}
