package com.galvito.livetelecast.model;

/**
 * One step of the free gift timing: after ts, num gifts ("timing_configs" items).
 */
public class FreeGiftPerStepConfig {

    private int ts;
    private int giftNum;

    public int getTs() {
        return ts;
    }

    public void setTs(int ts) {
        this.ts = ts;
    }

    public int getGiftNum() {
        return giftNum;
    }

    public void setGiftNum(int giftNum) {
        this.giftNum = giftNum;
    }
}
