/*
 * Response wrapper whose data payload is the list of withdraw records.
 */
package com.valrera.android.xsbusi.module;

import java.util.List;

public class WithdrawRecordList extends BaseRespBean {
    public List<WithdrawRecord> data;
}
