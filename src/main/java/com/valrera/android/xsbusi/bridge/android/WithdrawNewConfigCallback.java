/*
 * Callback that receives the parsed V8 withdraw configuration.
 */
package com.valrera.android.xsbusi.bridge.android;

import com.valrera.android.xsbusi.module.WithdrawConfigV8Bean;

public interface WithdrawNewConfigCallback {
    void onWithdrawConfigGet(WithdrawConfigV8Bean configV8Bean);
}
