package com.galvito.livetelecast.app;

import android.content.Context;

import com.galvito.livetelecast.model.Gift;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * 礼物信息管理的单例: the last parsed gift list and the number of each gift the current user has
 * received (gift id to count).
 *
 */
public class GiftInfosManager {

    /**
     * Created lazily in getInstance and never reassigned afterwards, so it lasts as long as the
     * process.
     */
    private static GiftInfosManager mInstance;

    /**
     * Filled from the chat receive path and read on the UI thread, so it is a concurrent map.
     */
    private Map<Integer, Integer> mReceivedGiftsMap = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Callers of getGiftInfos get this same list object, so their changes show here.
     */
    private List<Gift> mGiftInfos = new ArrayList<Gift>();

    private GiftInfosManager() {
    }

    /**
     * Synchronized so that two first callers cannot create two instances. The Context is not kept.
     */
    public static synchronized GiftInfosManager getInstance(Context cxt) {
        if (mInstance == null) {
            mInstance = new GiftInfosManager();
        }
        return mInstance;
    }

    /**
     * Returns the live map rather than a copy.
     */
    public Map<Integer, Integer> getReceivedGiftsMap() {
        return mReceivedGiftsMap;
    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<Gift> getGiftInfos() {
        return mGiftInfos;
    }
}
