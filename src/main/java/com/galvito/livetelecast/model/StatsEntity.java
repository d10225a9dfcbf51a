/*
 * Builds an analytics report about the client and one event, and posts it as JSON through
 * HttpUtils, which reports back to this object's onSuccess or onFail. Both constructors read the
 * OS version, app version and channel. The message type comes from the second constructor or
 * setMsg_type, and the event fields from setters, all before statistical() is called.
 * getJsonString adds event fields only for the register and video-upload types.
 */
package com.galvito.livetelecast.model;

import android.content.Context;

import com.galvito.livetelecast.utils.HttpUtils;
import com.galvito.livetelecast.utils.Utils;

import org.json.JSONObject;

public class StatsEntity implements HttpUtils.HttpBackListener {

    private int platform;
    private String os_version ;
    private String msg_type;
    private String app_channel = "";
    private String app_version;
    private int user_id;
    private String from;
    private int duration;
    private int video_id;
    /**
     * Created with this object as its listener, so responses arrive in onSuccess and onFail.
     */
    HttpUtils httpUtils;
    Context mContext;

    public static final String TYPE_REGISTER = "AppUserRegister";
    public static final String TYPE_APPVIDEOUPLOAD = "AppVideoUpload";
    public static final String TYPE_APP_DOWNLOAD = "AppDownload"; //下载APP客户端
    public static final String FROM_MOBILE = "mobile";
    public static final String FROM_QQ = "qq";
    public static final String FROM_WEIXIN = "weixin";
    public static final String FROM_WEIBO = "weibo";
    public StatsEntity(Context context) {
        mContext = context;
        os_version = android.os.Build.VERSION.RELEASE;
        platform = 2;
        app_version = Utils.getVersionName(mContext);
        app_channel = Utils.readMetaDataFromApplication(context);
        httpUtils= new HttpUtils(this);
    }
    /**
     * Same as the one-argument constructor, but also sets the message type that statistical()
     * sends.
     */
    public StatsEntity(Context context,String type) {
        mContext = context;
        os_version = android.os.Build.VERSION.RELEASE;
        platform = 2;
        app_version = Utils.getVersionName(mContext);
        app_channel = Utils.readMetaDataFromApplication(context);
        msg_type=type;
        httpUtils= new HttpUtils(this);
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }
    public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getVideo_id() {
		return video_id;
	}

	public void setVideo_id(int video_id) {
		this.video_id = video_id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

    /**
     * The base fields go into every report, and type picks the extras, e.g. TYPE_REGISTER adds
     * from and user_id. A null type throws inside the try, so the method returns an empty string.
     */
    public String getJsonString(String type) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("platform", platform);
            jsonObject.put("os_version", os_version);
            jsonObject.put("msg_type", msg_type);
            jsonObject.put("app_channel", app_channel);
            jsonObject.put("app_version", app_version);
            if (type.equals(TYPE_REGISTER)) {
                jsonObject.put("from", from);
                jsonObject.put("user_id", user_id);
            }else if(type.equals(TYPE_APPVIDEOUPLOAD)){
                jsonObject.put("duration", duration);
                jsonObject.put("video_id", video_id);
            }else if(type.equals(TYPE_APP_DOWNLOAD)){

            }

            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * msg_type both chooses the fields and is the reported type, so it must be set first, or an
     * empty body is posted; 65619 is passed as the request type argument.
     */
    public void statistical() {
        httpUtils.excuteHttpPost(mContext, getJsonString(msg_type), 65619, "http://api.stats-host.example", "/werec/stats/");
    }
    /**
     * Results are only printed; neither callback retries or changes any field.
     */
    @Override
    public void onSuccess(int requestType, JSONObject result) {
        try {
            System.out.println("统计"+msg_type+"信息成功");
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFail(int requestType, int errCode, final JSONObject errorResponse) {
        System.out.println("统计信息失败");

    }
}
