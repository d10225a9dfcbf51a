/*
 * Builds request bodies as JSON text. Each public static method copies its arguments into a new
 * org.json JSONObject under fixed field names, adds any constant fields, and returns the
 * serialized string. The methods share no state, and each call builds its own object, so they can
 * be called in any order. Most catch any exception, print the stack trace and return the empty
 * string their json variable started with. createJsonForHttpPost returns null instead, and the two
 * message-extra builders reset to an empty string even after their Utils.RC4 and Base64 steps.
 * With Android's org.json, putting a null String value removes the key, so a null argument is left
 * out of the body rather than written as null.
 */
package com.galvito.livetelecast.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only static builders and declares no fields, so nothing carries over from one call to the
 * next.
 */
public class JsonCreater {
    /**
     * Puts phone under mobile and type under purpose, and adds expire only when it is not null.
     * For example, ("p", null, "t") yields an object with just mobile and purpose.
     */
    public static String buildGetSMSCodeJson(String phone,String expire,String type) {
        // json is assigned only after every put has succeeded, so if anything in the try throws,
        // the caller gets "" and never a partial body.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("mobile",phone);
            object.put("purpose", type);
            if (expire!=null){
                object.put("expire", expire);
            }

            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Registration body with platform fixed to 2. avatar passes through TextUtils.isEmpty, which
     * is true for both null and zero-length text, so an avatar of "" is dropped instead of being
     * sent as an empty string.
     */
    public static String createRegisterJson(String phone, String name, String password, String gender, String cover,
                                            String avatar,String invite_code,String channel){
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("mobile", phone);
            object.put("nickname", name);
            object.put("password", password);
            if (!TextUtils.isEmpty(avatar)){
                object.put("avatar", avatar);
            }
            object.put("channel",channel);
            object.put("gender",gender);
            // The int overload of put is used here, so platform serializes as the JSON number 2,
            // not the string "2".
            object.put("platform", 2);
            object.put("invite_code", invite_code);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 第三方用户注册
     */
    public static String thirdPartyRegister(String open_id, String access_token, String channel,int platform, String tutu_channel) {
        // tutu_channel is written under the key from, and platform is taken from the argument. The
        // four-argument overload further down fixes from to "development" instead.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("open_id", open_id);
            object.put("access_token", access_token);
            object.put("channel", channel);
            object.put("from", tutu_channel);
            object.put("platform", platform);
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 第三方用户登录
     */
    public static String thirdPartyLogin(String open_id, String access_token,int expires_in, String channel, String from) {
        // expires_in goes through the int overload of put and serializes as a JSON number. The
        // other four fields are strings, and any that are null disappear from the output.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("open_id", open_id);
            object.put("access_token", access_token);
            object.put("expires_in", expires_in);
            object.put("channel", channel);
            object.put("from", from);
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 评论-发送文本评论
     */
    public static String createSendTextComment(int vid,int videoTime,String content){
        // Both vid and videoTime are ints, so video_id and video_time come out as JSON numbers
        // next to the comment text.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("video_id", vid);
            object.put("video_time", videoTime);
            object.put("comment", content);

            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 帖子详情
     */
    public static String createGetPostDetail(int detail_id){
        // The detail_id argument is sent under topic_id and is the only field in the body.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("topic_id",detail_id);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 帖子的评论
     */
    public static String createSendFollowedPost(int topicId,int replyId,String content){
        // replyId goes out as ref_id, next to topic_id and the content text.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("topic_id",topicId);
            object.put("ref_id", replyId);
            object.put("content", content);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 帖子列表
     */
    public static String createGetPostComment(int topic_id, int postOffset, int postLimit) {
        // Paging body keyed by topic. For example, (7, 20, 10) gives topic_id 7, offset 20 and
        // limit 10.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("topic_id",topic_id);
            object.put("offset",postOffset);
            object.put("limit",postLimit);

            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 发送语音评论
     */
    public static String createSendVoiceComment(int vid,int videoTime,int voiceTime,String suffix,String key){
        // voiceTime is written as duration and suffix is passed through as given.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("video_id", vid);
            object.put("video_time", videoTime);
            object.put("duration", voiceTime);
            object.put("suffix", suffix);
            object.put("",key);

            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 获取上传视频标签json
     */
    public static String createGetUploadVideoTagsJson(int gameId,String keywords){
        // keywords is sent as one string under tag_names and is not split into a JSON array.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("game_id",gameId);
            object.put("tag_names",keywords);

            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 游戏搜索json
     */
    public static String createSearchGameJson(String key,int startIndex,int limit){
        // key is always written under name, even when it is empty. Compare createSearchGroupJson,
        // which drops an empty keyword.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("name",key);
            object.put("offset",startIndex);
            object.put("limit",limit);

            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 获取游戏ID
     */
    public static String createGetGameIdJson(String gameName){
        // Single-field body: the game name under name.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("name",gameName);

            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 上传获取服务器建立记录-获取视频ID url
     */
    public static String createUploadVideoIdUrlJson(int uid,int gameId,String title, String checkCode,
                                                    String locale, String deviceType, int crop, int screenWidth,
                                                    int screenHeight, int plt,int scale,int corner){
        // screenWidth and screenHeight become width and height, plt becomes platform, and scale
        // becomes capture_orientation. All the int arguments serialize as numbers.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("user_id",uid);
            object.put("game_id",gameId);
            object.put("title",title);
            object.put("",checkCode);
            object.put("locale",locale);
            object.put("device_type",deviceType);
            object.put("crop",crop);
            object.put("width",screenWidth);
            object.put("height",screenHeight);
            object.put("platform",plt);
            object.put("capture_orientation",scale);
            object.put("corner",corner);

            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 上传视频
     */
    public static String createUploadVideoJson(String fileName,int vid,int platform,String fileMD5,String partialMD5,
    		long fileSize,long startPosition,String type,String suffix){
        // fileSize and startPosition are longs, so files larger than 2147483647 bytes still
        // serialize exactly as filesize and offset.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("tag_ids",fileName);
            object.put("video_id",vid);
            object.put("platform",platform);
            object.put("",fileMD5);
            object.put("partial_md5",partialMD5);
            object.put("filesize",fileSize);
            object.put("offset",startPosition);
            object.put("type",type);
            object.put("suffix",suffix);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 登录
     */
    public static String buildLoginJson(String mPhoneNum, String mPassword) {
        // mobile is added only when mPhoneNum is non-empty. An empty phone gives a body with only
        // platform 2 and password.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            if (!TextUtils.isEmpty(mPhoneNum)) {
                object.put("mobile", mPhoneNum);
            }
            object.put("platform", 2);
            object.put("password", mPassword);
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 上传视频分片
     */
    public static String createUploadJson(String channel_id,int video_id,String md5,
			int offset,String partialMd5,long filesize){
    	// type is fixed to "screen" and platform to 2. offset is an int here, while filesize is a
    	// long.
    	String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("video_id",video_id);
            object.put("",md5);
            object.put("offset", offset);
            object.put("type","screen");
            object.put("suffix","");
            object.put("platform",2);
            object.put("partial_md5",partialMd5);
            object.put("filesize",filesize);
            object.put("tag_ids",channel_id);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * http post 请求统一json数据创建方法
     */
    public static String createJsonForHttpPost(Map<String, Object> paramsMap) {
        // Starts as null rather than "". A null paramsMap throws a NullPointerException at keySet,
        // so this method then returns null.
        String json = null;
        try {
            JSONObject object = new JSONObject();
            // Copies every map entry by its key through put(String, Object). Integer, Long,
            // Boolean, String and nested JSONObject values keep their JSON types, and a null value
            // leaves its key out.
            Iterator<String> it = paramsMap.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                object.put(key, paramsMap.get(key));
            }
            json = object.toString();
        } catch (Exception e) {
            // The inner try guards only the printStackTrace call. Anything it throws is discarded
            // and json stays null.
            try {
                e.printStackTrace();
            } catch (Exception e1) {
            }
        }
        return json;
    }

    /**
     * 	获取单个视频信息
     */
    public static String createGetVideoQueryJson(int vid) {
        // One-field body holding only video_id, the same shape that createGetVideoInfo produces.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("video_id",vid);
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * 	获取热门游戏
     */
    public static String createGetHotGamesJson(int startIndex, int limit) {
        // startIndex is sent under offset and limit as given.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("offset",startIndex);
            object.put("limit", limit);

            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 	获取“轮播图数据”数据
     */
    public static String createGetLoopPlayDataJson(int type,int limit) {
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("offset",type);
            object.put("limit",limit);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 	上传本地已安装的游戏
     */
    public static String createUploadLocalGamesJson(int uid,String gameIds) {
        // gameIds is one string under game_ids, in whatever format the caller joined it.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("user_id",uid);
            object.put("game_ids",gameIds);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * 	校验验证码
     */
    public static String createCheckCodeJson(String phoneNum, String code) {
        // Two-field body, mobile and code. The three-argument overload below adds one more field.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("mobile",phoneNum);
            object.put("code",code);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 	校验验证码
     */
    public static String createCheckCodeJson(String phoneNum, String code,String tuijian) {
        // Same as the two-argument form, with tuijian added under invite_code.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("mobile",phoneNum);
            object.put("code",code);
            object.put("invite_code",tuijian);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * 	获取所有分类
     */
    public static String createGetCategorysJson(int offset,int limit) {
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("offset", 0);
            object.put("limit", -1);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 	注册
     */
    public static String createRegisterJson(String mPhoneNum, String name, String password, String gender,
    		String cover, String avatar,String invite_code){
        // Same body as the eight-argument createRegisterJson, except that channel is fixed to
        // "development" rather than passed in.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("mobile", mPhoneNum);
            object.put("nickname", name);
            object.put("password", password);
            if (!TextUtils.isEmpty(avatar)){
                object.put("avatar", avatar);
            }
            object.put("channel","development");
            object.put("gender",gender);
            object.put("platform", 2);
            object.put("invite_code",invite_code);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 	分类直播相关
     */
    public static String createCategoryGroupJson(int mCategoryId,int startIndex, int limit) {
        // category_id plus the offset and limit paging pair.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("category_id", mCategoryId);
            object.put("offset", startIndex);
            object.put("limit", limit);

            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * 	创建圈子
     */
    public static String createGroupCreateJson(int category_id,String name, String cover, String description, String tag){
        // name and tag are always put. cover and description are written only when
        // TextUtils.isEmpty is false, so either one may be missing from the result.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("category_id", category_id);
            object.put("name", name);
            object.put("tag", tag);
            if (!TextUtils.isEmpty(cover)){
                object.put("cover", cover);
            }
            if (!TextUtils.isEmpty(description)){
            	object.put("description", description);
            }
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * 	加入/移除/退出圈子
     */
    public static String createAdd_Remove_ExitGroupJson(int group_id){
        // Single group_id body, the same shape that createJoinOrExitGroup, createJoinOrExitZone
        // and createGroupQuery produce.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("group_id", group_id);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * 	圈子 - 已加入圈子视频列表
     */
    public static String createGetVideoList(int startIndex,int limit){
        // Paging pair only, with no id field.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("offset", startIndex);
            object.put("limit", limit);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 评论列表
     */
    public static String createGetCommentList(int limit,int vid,int commentId){
        // The parameter order (limit, vid, commentId) differs from the key order video_id,
        // comment_id, limit. A call with the arguments swapped still compiles because all three
        // are ints.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("video_id", vid);
            object.put("comment_id", commentId);
            object.put("limit", limit);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 推荐列表
     */
    public static String createGetVideosRecommend(int gameId,int startIndex,int limit){
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("game_id", gameId);
            object.put("offset", startIndex);
            object.put("limit", limit);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }


    /**
     * 添加收藏
     */
    public static String createAddFavJson(int vid) {
        // Adding a favourite takes one int under video_id.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("video_id", vid);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 移除收藏
     */
    public static String createCancelFavJson(String videoIds) {
        // Removing favourites takes a string under the plural key video_ids, so the caller decides
        // how several ids are joined.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("video_ids", videoIds);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 关闭房间
     */
    public static String createCloseLiveRoomJson(int mRoomId) {
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("", mRoomId);
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 获取房间信息
     */
    public static String createGetTeleRoomDetail(int roomId) {
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("", roomId);
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 开放房间
     */
    public static String createOpenLiveRoomJson(int mRoomId) {
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("", mRoomId);
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 点击进度条获取评论列表
     */
    public static String createGetCommentListForDuration(int vid,int startTime, int endTime) {
        // startTime and endTime are sent as given. Nothing here checks that startTime is not
        // larger than endTime.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("video_id", vid);
            object.put("start_time", startTime);
            object.put("end_time", endTime);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }


    /**
     * 获取单个视频信息
     */
    public static String createGetVideoInfo(int vid) {
        // video_id is the only field.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("video_id", vid);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 圈子搜索json
     */
    public static String createSearchGroupJson(String key,int startIndex,int limit){
        // keyword is left out when it is null or "". For example, ("", 0, 20) gives only offset 0
        // and limit 20.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            if (!TextUtils.isEmpty(key)) {
                object.put("keyword", key);
            }
            object.put("offset", startIndex);
            object.put("limit", limit);

            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }

        return json;
    }

    /**
     * 加入/退出相关圈子
     */
    public static String createJoinOrExitGroup(int group_id) {
        // One group_id field, with no flag saying whether the request is a join or an exit.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("group_id", group_id);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 上传头像前
     */
    public static String createUploadPic(String imgType) {
        // filename is always the literal filename.jpg. Only img_type comes from the caller.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("filename", "filename.jpg");
            object.put("img_type", imgType);

            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    /**
     * 修改头像
     */
    public static String createUserChangeIcon(int uid, String filename) {
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("user_id",uid);
            object.put("filename", "filename.jpg");

            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 创建房间
     */
    public static String createLiveTelecastRoom(String roomName,String thumb) {
        // thumb is written under filename. The overloads of createLiveTelecastRoom differ only in
        // whether filename and the game and screen fields are present.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("name", roomName);
            object.put("filename",thumb);

            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 创建房间
     */
    public static String createLiveTelecastRoom(String roomName,String thumb,String gameName,
    		int platform,int screenStyle,int definition,String notice,int recordWidth,int recordHeight) {
        // This is the fullest form. screenStyle, definition, recordWidth and recordHeight pass
        // through as ints with no range checks.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("name", roomName);
            object.put("filename",thumb);
            object.put("game_name",gameName);
            object.put("platform",platform);
            object.put("screen_style", screenStyle);
            object.put("definition", definition);
            object.put("notice", notice);
            object.put("record_width", recordWidth);
            object.put("record_height", recordHeight);

            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 更新直播间截图
     */
    public static String updateTelecastRoomThumb(int roomId,String thumb) {
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("",roomId);
            // thumb goes under filename, the same key the room-creating overloads use.
            object.put("filename",thumb);

            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * 创建房间
     */
    public static String createLiveTelecastRoom(String roomName) {
        // Smallest form, holding only name.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("name", roomName);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * 创建房间
     */
    public static String createLiveTelecastRoom(String roomName,String gameName,
            int platform,int screenStyle,int definition,String notice,int recordWidth,int recordHeight) {
        // Same fields as the nine-argument form, without filename.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("name", roomName);
            object.put("game_name",gameName);
            object.put("platform",platform);
            object.put("screen_style", screenStyle);
            object.put("definition", definition);
            object.put("notice", notice);
            object.put("record_width", recordWidth);
            object.put("record_height", recordHeight);

            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * 修改圈子头像
     */
    public static String createGroupChangeIcon(int group_id, String filename) {
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("group_id",group_id);
            object.put("filename", "filename.jpg");
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 	修改圈子
     */
    public static String createModifyGroup(int group_id, String name, String desc, String mark){
        // description is always put here, unlike in createGroupCreateJson, so an empty desc is
        // sent rather than dropped. mark goes out under tag.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("group_id", group_id);
            object.put("name", name);
            object.put("tag", mark);
            object.put("description", desc);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 	查询群基本信息
     */
    public static String createGroupQuery(int group_id){
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("group_id", group_id);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 	标记视频已读
     */
    public static String createoReadVideo(int video_id){
        // Single video_id body.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("video_id", video_id);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * 	游戏包名列表
     */
    public static String createoGamesPcks(String packages){
        // packages is a single string and not a JSON array.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("packages", packages);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    
    /**
     * 第三方用户注册
     */
    public static String thirdPartyRegister(String open_id, String access_token, String channel,int platform) {
        // from is fixed to "development" here. The five-argument overload takes it from
        // tutu_channel.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("open_id", open_id);
            object.put("access_token", access_token);
            object.put("channel", channel);
            object.put("from", "development");
            object.put("platform", platform);
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 个人信息修改
     */
    public static String createPersonDataUpdate(int user_id, String sex, String nickName) {
        // sex is written under gender and nickName under nickname, next to the numeric user_id.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("user_id",user_id);
            object.put("nickname", nickName);
            object.put("gender", sex);

            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 	获取视频数据
     */
    public static String createGetVideoJson(int uid,String fileName, String channel){
        // platform is fixed to 2, and fileName is sent under title.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("user_id", uid);
            object.put("title", fileName);
            object.put("platform", 2);
            object.put("", channel);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * 	圈子帖子列表
     */
    public static String createZonePostsJson(int group_id, int postOffset, int postLimit){
        // group_id plus offset and limit.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("group_id", group_id);
            object.put("offset", postOffset);
            object.put("limit", postLimit);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * 	赞
     */
    public static String createParaiseJson(int ref_id,String type){
        // ref_id is an int and type is a free string, passed through unchanged.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("ref_id", ref_id);
            object.put("type", type);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * 	 加入退出圈子
     */
    public static String createJoinOrExitZone(int group_id){
        // Single group_id body, identical to createJoinOrExitGroup.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("group_id", group_id);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * 	发现视频列表
     */
    public static String createGetDiscoverVideoList(int discover_id,int startIndex,int limit){
        // discover_id plus the paging pair.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("discover_id", discover_id);
            object.put("offset", startIndex);
            object.put("limit", limit);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * 	发现-搜索圈子
     */
    public static String createSearchGroupsList(String key,int start,int limit){
        // Unlike createSearchGroupJson, there is no TextUtils check, so "" is sent as an empty
        // keyword. Only a null key drops the field.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("keyword", key);
            object.put("offset", start);
            object.put("limit", limit);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * 	重置密码
     */
    public static String createResetPsd(String mobile,String newPassword){
        // Two string fields, mobile and new_password.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("mobile", mobile);
            object.put("new_password", newPassword);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * 	修改密码
     */
    public static String createChangePsd(int user_id,String oldPassword,String newPassword){
        // user_id is numeric, and the old and new passwords are both strings.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("user_id", user_id);
            object.put("old_password", oldPassword);
            object.put("new_password", newPassword);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 	设置推送消息
     */
    public static String changePushStatu(int group_id,int is_push){
        // is_push is put as an int, not a boolean, so it serializes as a number.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("group_id", group_id);
            object.put("is_push", is_push);

            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 通过评论ID获取帖子详情
     */
    public static String createGetPostDetailByCommentId(int comment_id){
        // comment_id is the only field.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("comment_id",comment_id);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 反馈情况
     */
    public static String createFeedBack(String content,String contact){
        // content is always present. contact is added only when TextUtils.isEmpty is false.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("content", content);
            if (!TextUtils.isEmpty(contact)){
                object.put("contact",contact);
            }
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 检查更新
     */
    public static String createVersionUpdate(){
        // Takes no input, and every call returns the same body: platform 2 and channel "default".
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("platform", 2);
            object.put("channel", "default");
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 游戏主页视频
     */
    public static String createMyGameHomeVideos(int game_id,int user_id){
        // A user_id of 0 is treated as absent. For example, (5, 0) gives only game_id 5, while (5,
        // 9) gives user_id 9 and game_id 5.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            if (user_id!=0){
                object.put("user_id",user_id);
            }
            object.put("game_id",game_id);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 获取分类下的频道
     */
    public static String createGetCategoryChannels(int offset,int limit, int id) {
        // id is sent under category_id, after offset and limit.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("offset",offset);
            object.put("limit",limit);
            object.put("category_id",id);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 获取消息列表
     */
    public static String createMessageJson(int type, int offset, int limit) {
        // type is sent under msg_type.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("offset",offset);
            object.put("limit",limit);
            object.put("msg_type" ,type);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * 	游戏主页视频/他人主页
     */
    public static String createMyGameHomeTab(int game_id,int user_id,int offset,int limit){
        // Either id may be 0 to omit it. For example, (0, 42, 0, 20) yields user_id 42, offset 0
        // and limit 20 with no game_id. If both ids are 0, only the paging fields remain.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            if (game_id!=0){
                object.put("game_id",game_id);
            }
            if (user_id!=0){
                object.put("user_id",user_id);
            }
            object.put("offset",offset);
            object.put("limit",limit);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 获取他人主页数据
     */
    public static String createPlayersHomeVideosJson(int user_id, int offset, int limit) {
        // user_id plus offset and limit, with user_id always present even when it is 0.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("user_id",user_id);
            object.put("offset",offset);
            object.put("limit",limit);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 他人主页-玩过的游戏
     */
    public static String createPlayerHomeGamesJson(int user_id,int offset,int limit) {
        // Same shape as createPlayersHomeVideosJson.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("user_id",user_id);
            object.put("offset",offset);
            object.put("limit",limit);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 创建频道
     */
    public static String createChannelJson(String name, String avatar, String description,String gameName,int id) {
        // avatar and description are always put, with no emptiness check. id is sent under
        // category_id.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("category_id",id);
            object.put("name",name);
            object.put("avatar",avatar);
            object.put("description",description);
            object.put("game_name",gameName);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 我的频道
     */
    public static String createMyChannelJson(int start,int limit) {
        // Paging pair only.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("offset",start);
            object.put("limit",limit);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 兔兔币流水
     */
    public static String createMyTuTuCurrencyJson(int user_id,int startIndex,int limit) {
        // user_id plus paging, with startIndex sent as offset.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("user_id",user_id);
            object.put("offset",startIndex);
            object.put("limit",limit);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 兔兔币总数量
     */
    public static String createMyTuTuBiJson(int user_id) {
        // Single user_id field.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("user_id",user_id);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 获取邀请文案
     */
    public static String createInviteTextJson(int user_id) {
        // Single user_id field, the same body as createMyTuTuBiJson.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("user_id",user_id);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 帖子 置顶
     */
    public static String createTieBaTopicTopJson(int group_id,int topic_id) {
        // The pin, delete and unpin builders all produce the same group_id and topic_id body. The
        // JSON itself does not say which action is requested.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("group_id",group_id);
            object.put("topic_id",topic_id);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    /**
     * 帖子 删除
     */
    public static String createTieBaTopicDel(int group_id,int topic_id) {
        // Same two fields as the pin body.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("group_id",group_id);
            object.put("topic_id",topic_id);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    /**
     * 帖子 取消置顶
     */
    public static String createTieBaTopicUnTop(int group_id,int topic_id) {
        // Same two fields as the pin body.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("group_id",group_id);
            object.put("topic_id",topic_id);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 赠送兔兔币
     */
    public static String createGiveTTBJson(int user_id,int to_user_id) {
        // Only the two user ids are sent. There is no amount field.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("user_id",user_id);
            object.put("to_user_id",to_user_id);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 获取通用用户的ID
     */
    public static String createUserIdJson(int user_id) {
        // Single user_id field.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("user_id",user_id);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /** 获取系统消息列表 */
    public static String createSystemMessageJson(int offset,int limit){
        // Paging pair only.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("offset",offset);
            object.put("limit",limit);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }

        return json;
    }

    /** 设置禁言 */
    public static String createMuteSomeoneJson(int roomId, int mutedUserId) {
        // room_id and muted_user_id, both numeric.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("room_id",roomId);
            object.put("muted_user_id",mutedUserId);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /** 设置管理 */
    public static String createSetRoomMgr(int roomId,int uesrId,String nickName, String action) {
        // action is a free string passed through as given. The three-argument overload below
        // leaves out target_user_id and names the user only by nickname.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("room_id",roomId);
            object.put("target_user_id",uesrId);
            object.put("target_nickname",nickName);
            object.put("action",action);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /** 设置管理 */
    public static String createSetRoomMgr(int roomId,String nickName, String action) {

        // Same as the four-argument form, without target_user_id.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("room_id",roomId);
            object.put("target_nickname",nickName);
            object.put("action",action);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /** 获取管理员列表 */
    public static String createGetRoomMgrListJson(int roomId) {
        // Single room_id field.
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("room_id",roomId);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
    	return json;
    }

    /**
     * 获取用户自定义 普通消息 字段
     */
    public static String getCommonMsgExtraJson(int senderUid, String senderRcUid, String serderNickName, String senderAvatar) {
   		// Builds the sender fields with mtype "common". The serialized text is then replaced by
   		// the result of Utils.RC4, and that result is Base64-encoded.
   		String json = "";
   		try {
			JSONObject object = new JSONObject();
			object.put("user_id", senderUid);
			object.put("rc_user_id", senderRcUid);
			object.put("nickname", serderNickName);
			object.put("small_avatar", senderAvatar);
			object.put("mtype", "common");
			json = object.toString();
			json = Utils.RC4("", json);
			// getBytes and new String use the platform default charset. Base64.DEFAULT wraps
			// output lines at 76 characters and ends the text with a newline.
			json = new String(Base64.encode(json.getBytes(), Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
			// A failure at any step, even after json already holds serialized or transformed text,
			// resets it, so the caller never receives a half-processed value.
			json = "";
		}
    	return json;
    }

    /**
     * 获取用户自定义 礼物消息 字段
     */
    public static String getGiftMsgExtraJson(int senderUid, String senderRcUid, 
    			String serderNickName, String senderAvatar, String giftType, int giftId, String giftName, String giftUrl, 
    			int recverUserId, String recverNickName, String recverAvatar) {
   		// Same sender fields as the common message, but with mtype "gift" and gift_type, plus
   		// nested gift and receive_user objects.
   		String json = "";
   		try {
			JSONObject object = new JSONObject();
			object.put("user_id", senderUid);
			object.put("rc_user_id", senderRcUid);
			object.put("nickname", serderNickName);
			object.put("small_avatar", senderAvatar);
			
			object.put("mtype", "gift");
			object.put("gift_type", giftType);
			JSONObject gJson = new JSONObject();
			{
				gJson.put("", giftId);
				gJson.put("name", giftName);
				gJson.put("img_url", giftUrl);
			}
			// gJson is put as a JSONObject, so it serializes as an embedded object rather than a
			// quoted string. The same applies to rJson under receive_user.
			object.put("gift", gJson);
			
			JSONObject rJson = new JSONObject();
			{
				rJson.put("user_id", recverUserId);
				rJson.put("nickname", recverNickName);
				rJson.put("small_avatar", recverAvatar);
			}
			object.put("receive_user", rJson);
			
			json = object.toString();
			// Goes through the same Utils.RC4 and Base64.DEFAULT steps as getCommonMsgExtraJson,
			// so the output ends with a newline as well.
			json = Utils.RC4("", json);
			json = new String(Base64.encode(json.getBytes(), Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure leaves the caller with an empty string rather than the partly built
			// text.
			json = "";
		}
    	return json;
    }

	/**
	 * Builds a one-field body holding nickname. A null nickName leaves the object empty, so it
	 * serializes as {}.
	 */
	public static String createCheckNickNameOnly(String nickName) {
		String json = "";
		try {
            JSONObject object = new JSONObject();
            object.put("nickname",nickName);
            json = object.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
	}
    
}
