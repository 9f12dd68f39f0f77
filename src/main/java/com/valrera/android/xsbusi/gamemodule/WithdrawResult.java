/*
 * A withdrawal's outcome for the screen: code "0" for success, the message, whether the config
 * must be refetched, and the server's withdraw data.
 */
package com.valrera.android.xsbusi.gamemodule;

import com.valrera.android.xsbusi.module.WithdrawData;

public class WithdrawResult {
    public String code;
    public String msg;
    public boolean refresh;
    public WithdrawData withdrawData;

    public WithdrawResult(int code, String msg, boolean refresh, WithdrawData withdrawData) {
        this.code = "" + code;
        this.msg = msg;
        this.refresh = refresh;
        this.withdrawData = withdrawData;
    }
}
