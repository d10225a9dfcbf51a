/*
 * Holds four integer-keyed maps of room roles and muted users in a lazily created singleton. The
 * getters return the live maps, so callers fill and clear them directly, and every caller sees the
 * same contents.
 */
package com.galvito.livetelecast.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * 对房间用户身份管理的单例
 *
 */
public class UserIdentifyMgr{

    private Context mContext;

    private static UserIdentifyMgr mInstance;

    private Map<Integer,Integer> mRoomMagIdList = new HashMap<>();//房管列表

    private Map<Integer,Integer> mPatrolTubeIdList = new HashMap<>();//巡管列表


    private Map<Integer,Integer> mSuperTubeIdList = new HashMap<>();//超管列表

    private Map<Integer,Integer> mMutedUserIdList = new HashMap<>();//禁言列表

    private UserIdentifyMgr(Context cxt) {
        mContext = cxt;
    }

    /**
     * Not synchronized; only the first caller's context is stored, and contexts passed later are
     * ignored.
     */
    public static UserIdentifyMgr getInstance(Context cxt) {
        if (mInstance == null) {
            mInstance = new UserIdentifyMgr(cxt);
        }
        return mInstance;
    }

    public Map<Integer,Integer> getRoomMagIdList(){
        return mRoomMagIdList;
    }

    public Map<Integer,Integer> getPatrolTubeIdList(){
        return mPatrolTubeIdList;
    }

    public Map<Integer,Integer> getSuperTubeIdList(){
        return mSuperTubeIdList;
    }

    public Map<Integer,Integer> getMutedUserIdList(){
        return  mMutedUserIdList;
    }






}
