/*
 * What an ad is shown for: its id and source, its type (an ATAdID type), whether it ignores the
 * ad cooldown and whether it pays a red packet.
 */
package com.valrera.android.sdk.bean;

public class AdData {
    private String id;
    private String source;
    private String type;
    private boolean cdIgnor;
    private boolean redPacket;

    public void setId(String id) {
        this.id = id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isCdIgnor() {
        return cdIgnor;
    }

    public void setCdIgnor(boolean cdIgnor) {
        this.cdIgnor = cdIgnor;
    }

    public void setRedPacket(boolean redPacket) {
        this.redPacket = redPacket;
    }
}
