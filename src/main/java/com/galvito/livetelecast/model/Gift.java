/*
 * Mutable record of one gift. It holds display data (id, name, giftIcon), a price in
 * tutuCoinValue, and exponent. It also holds free-gift state: a per-step config list, turns, a
 * timing flag, the free count left, the user's remaining TutuBi, and a received count. All access
 * is through plain getters and setters, with no checks. toString prints only turns and the timing
 * flag.
 */
package com.galvito.livetelecast.model;

import java.util.List;

public class Gift {

    /**
     * Starts at -1, so an unset price is distinct from a real price of 0.
     */
    private int tutuCoinValue = -1;
    private int id;
    private String name;
    private String giftIcon;
    private int exponent;

    /**
     * Null until set. The setter stores the caller's list itself, not a copy, so later changes to
     * that list show through the getter.
     */
    private List<FreeGiftPerStepConfig> mFreeGiftStepConfigList;
    private int mTurns;
    private int mTimingFlag;

    private int mFreeGiftRemainNum;
    private int mUserRemainTutuBi;

    private int mReceivedNum;

    public void setReceivedNum(int num) {
        this.mReceivedNum = num;
    }

    public int getReceivedNum() {
        return this.mReceivedNum;
    }

    public String getGiftIcon() {
        return giftIcon;
    }

    public void setGiftIcon(String giftIcon) {
        this.giftIcon = giftIcon;
    }

    public int getTutuCoinValue() {
        return tutuCoinValue;
    }

    public void setTutuCoinValue(int tutuCoinValue) {
        this.tutuCoinValue = tutuCoinValue;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getExponent() {
        return exponent;
    }

    public void setExponent(int exponent) {
        this.exponent = exponent;
    }

    public void setFreeGiftStepConfigList(List<FreeGiftPerStepConfig> list) {
        this.mFreeGiftStepConfigList = list;
    }

    public List<FreeGiftPerStepConfig> getFreeGiftStepConfigList() {
        return this.mFreeGiftStepConfigList;
    }

    public void setTurns(int turns) {
        this.mTurns = turns;
    }

    public int getTurns() {
        return this.mTurns;
    }

    public void setTimingFlag(int flag) {
        this.mTimingFlag = flag;
    }

    public int getTimingFlag() {
        return this.mTimingFlag;
    }

    public void setFreeGiftRemainNum(int num) {
        this.mFreeGiftRemainNum = num;
    }

    public int getFreeGiftRemainNum() {
        return this.mFreeGiftRemainNum;
    }

    public void setUserRemainTutuBi(int num) {
        this.mUserRemainTutuBi = num;
    }

    public int getUserRemainTutuBi() {
        return this.mUserRemainTutuBi;
    }

    @Override
    public String toString() {
        // Only two fields are printed, e.g. turns 3 and flag 1 give "Gift [ mTurns=3,
        // mTimingFlag=1]".
        return "Gift" + " [ mTurns=" + mTurns
                + ", mTimingFlag=" + mTimingFlag
                + "]";
    }
}
