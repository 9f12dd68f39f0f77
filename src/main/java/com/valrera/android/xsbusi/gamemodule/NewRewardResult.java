/*
 * Result holder carrying a status code, message and amount string.
 */
package com.valrera.android.xsbusi.gamemodule;

public class NewRewardResult {
    public int code;
    public String msg;
    public String amount;

    public  NewRewardResult(int _code, String _msg, String _amount){
        code = _code;
        msg = _msg;
        amount = _amount;
    }
}
