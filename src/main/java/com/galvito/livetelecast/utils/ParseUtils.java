/*
 * Turns server JSON responses into model objects: lists of UserDao, a single UserDao, a
 * SessionDao, a comma-joined word string, a follow flag and a list of Gift. The two list methods
 * send each array element through parseUserDao and skip any element it returns null for. Most
 * methods catch their own exceptions, print them and return what was built so far: an empty or
 * partial list, null, an empty or partial string, or false. parseGiftInfos reads some top-level
 * fields of the response and attaches the same values to every gift it builds.
 */
package com.galvito.livetelecast.utils;

import com.galvito.livetelecast.model.FreeGiftPerStepConfig;
import com.galvito.livetelecast.model.Gift;
import com.galvito.livetelecast.model.SessionDao;
import com.galvito.livetelecast.model.UserDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 不对网络请求的返回数据做任何分析，只解析数据
 */
public class ParseUtils {
	
	/**
	 * 解析获取分组信息
	 * @param json
	 *            
	 */
	public List<UserDao> parseGroupInfo(JSONObject json) {

		// This list is returned even on failure, so if "user" is missing or an element is not an
		// object, it holds only the users added before the failure.
		List<UserDao> users = new ArrayList<UserDao>();
		try {
			JSONArray jsonArray = json.getJSONArray("user");
			for (int i = 0; i < jsonArray.length(); i++) {
				UserDao dao = parseUserDao(jsonArray.getJSONObject(i));
				// parseUserDao returns null for a null element or a failed parse, so such entries
				// are dropped rather than added as null.
				if (dao != null)
					users.add(dao);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return users;
	}
	
	/**
	 * 解析获取用户信息
	 * @param json
	 *            
	 */
	public List<UserDao> parseUserDaos(JSONObject json) {

		List<UserDao> users = new ArrayList<UserDao>();
		try {
			// This is the same walk as parseGroupInfo, but over the "users" key instead of "user".
			JSONArray jsonArray = json.getJSONArray("users");
			for (int i = 0; i < jsonArray.length(); i++) {
				UserDao dao = parseUserDao(jsonArray.getJSONObject(i));
				if (dao != null)
					users.add(dao);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return users;
	}

	/**
	 * Builds a UserDao from whichever keys are present and non-null, and absent keys leave their
	 * field at its default. It returns null when json is null or any getter throws, for example
	 * when "user_id" holds text getInt cannot convert, so a partly filled object is never
	 * returned.
	 */
	public UserDao parseUserDao(JSONObject json) {
		UserDao user=null;
		try {
			if(json!=null)
			{
				 user = new UserDao();
				if (!json.isNull("avatar"))
					user.setAvatar(json.getString("avatar"));	
				// Both avatar and small_avatar go through setAvatar, and small_avatar is written
				// second, so when both are present its value is the one kept.
				if (!json.isNull("small_avatar"))
					user.setAvatar(json.getString("small_avatar"));	
				if (!json.isNull("big_avatar"))
					user.setBigAvatar(json.getString("big_avatar"));
				if (!json.isNull("birthday"))
					user.setBirthday(json.getString("birthday"));
				if (!json.isNull("channel"))
					user.setChannel(json.getString("channel"));
				if (!json.isNull("cover"))
					user.setCover(json.getString("cover"));	
				if (!json.isNull("create_time"))
					user.setCreate_time(json.getString("create_time"));
				if (!json.isNull("email"))
					user.setEmail(json.getString("email"));
				if (!json.isNull("email_verified"))
					user.setEmail_verified(json.getString("email_verified"));
				if (!json.isNull("gender"))
					user.setGender(json.getString("gender"));
				if (!json.isNull("mobile"))
					user.setMobile(json.getString("mobile"));
				if (!json.isNull("mobile_verified"))
					user.setMobile_verified(json.getString("mobile_verified"));
				if (!json.isNull("status_text"))
					user.setStatus_text(json.getString("status_text"));
				if (!json.isNull("update_time"))
					user.setUpdate_time(json.getString("update_time"));
				// user_id is the only field read as an int; every other field is read as a string.
				if (!json.isNull("user_id"))
					user.setUser_id(json.getInt("user_id"));
				if (!json.isNull("user_ip"))
					user.setUser_ip(json.getString("user_ip"));
				if (!json.isNull("nickname"))
					user.setNickName(json.getString("nickname"));
			}
		

		} catch (Exception e) {
			e.printStackTrace();
			user = null;
		}
		return user;
	}
	
	/**
	 * Both keys are required, so a missing session_id or expire_time raises JSONException and the
	 * method returns null instead of a half-filled SessionDao.
	 */
	public SessionDao parseSessionDao(JSONObject json){
		SessionDao dao=null;
		try {
			dao = new SessionDao();
			dao.setSession_id(json.getString("session_id"));
			dao.setExpire_time(json.getString("expire_time"));
		} catch (JSONException e) {
			e.printStackTrace();
			dao = null;
		}
		return dao;
		
	}
	
	/**
	 * Joins the "words" array with commas, so ["a","b","c"] gives "a,b,c". Each element is cast to
	 * String, so a non-string element ends the loop and the words joined before it are returned.
	 */
	public static String parseWords(JSONObject json) {
		String result="";
		try {
			JSONArray jsonArray = json.getJSONArray("words");
			for (int i = 0; i < jsonArray.length(); i++) {
				 // The test is on the text built so far, not on the index, so an empty first word
				 // leaves result empty and the next word gets no leading comma: ["", "b"] gives
				 // "b".
				 if(result.equals(""))
			          result+=(String) jsonArray.get(i);
				 else{
					  result+=","+(String) jsonArray.get(i);
				 }			 
				

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static boolean parseUsersIsfollow(JSONObject json) {
		boolean isFollowed = false;
		try {
			// Reads is_followed from a copy made by parsing json's text again; a missing or
			// non-boolean value is caught and false is returned.
			JSONObject temp = new JSONObject(json.toString());
			isFollowed = temp.getBoolean("is_followed");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isFollowed;
		
	}
	/**
	 * 解析礼物数据
	 * @return
	 */
	public List<Gift> parseGiftInfos(JSONObject jsonObject){
		// The list stays empty when jsonObject is null.
		List<Gift> lists = new ArrayList<Gift>();
		if(jsonObject != null){
			JSONArray giftList = null;
			// timing_configs is parsed while handling the first gift only, and every gift is then
			// given the same freePerStepConfList instance, so a change made through one gift shows
			// in all of them.
			boolean isNeedInitFreePerStepConfList = true;
			List<FreeGiftPerStepConfig> freePerStepConfList = new ArrayList<FreeGiftPerStepConfig>();
			
			try{
				giftList = jsonObject.getJSONArray("gift_list");
				if(giftList != null){
					for(int giftIndex = 0 ; giftIndex < giftList.length() ; giftIndex++){
						JSONObject giftJsonObject = giftList.getJSONObject(giftIndex);
						if(giftJsonObject != null){
							Gift gift = new Gift();
							gift.setName(giftJsonObject.optString("name"));
							// The opt getters turn missing keys into 0 or an empty string, so a
							// gift without a price has a value of 0 and is handled as free below.
							gift.setTutuCoinValue(giftJsonObject.optInt("price"));
							gift.setExponent(giftJsonObject.optInt("gift_exponent"));
							gift.setGiftIcon(giftJsonObject.optString("img_url"));
							gift.setId(giftJsonObject.optInt("id"));
							JSONObject giftFreeJsonObject = giftJsonObject.optJSONObject("balance");
							if(giftFreeJsonObject != null){
								// times and timing_flag are read from balance only for gifts
								// priced 0, while can_send_amount is read for any gift that has a
								// balance object.
								if(gift.getTutuCoinValue() == 0){//赠送
									gift.setTurns(giftFreeJsonObject.optInt("times"));
									gift.setTimingFlag(giftFreeJsonObject.optInt("timing_flag"));
								}
	                            //免费礼物剩余个数
	                            gift.setFreeGiftRemainNum(giftFreeJsonObject.optInt("can_send_amount"));
							}
                            // tutubi_balance is read from the top-level object, so every gift
                            // carries the same balance.
                            gift.setUserRemainTutuBi(jsonObject.optInt("tutubi_balance"));
							if(isNeedInitFreePerStepConfList){
								JSONArray freeGiftConfJsonArray = jsonObject.optJSONArray("timing_configs");
								// If "timing_configs" is absent the shared list stays empty.
								for(int freeGiftConfIndex = 0 ; freeGiftConfJsonArray != null && freeGiftConfIndex < freeGiftConfJsonArray.length(); freeGiftConfIndex++){
									JSONObject freePerStepConfJsonObject = freeGiftConfJsonArray.getJSONObject(freeGiftConfIndex);
									FreeGiftPerStepConfig perStepConf = new FreeGiftPerStepConfig();
									perStepConf.setTs(freePerStepConfJsonObject.optInt("ts"));
									perStepConf.setGiftNum(freePerStepConfJsonObject.optInt("num"));
									freePerStepConfList.add(perStepConf);
								}
								isNeedInitFreePerStepConfList = false;
							}
							gift.setFreeGiftStepConfigList(freePerStepConfList);
							lists.add(gift);
						}
					}
				}
			}catch(Exception e){
				// A failure partway through leaves the gifts built before it in the returned list.
				e.printStackTrace();
			}
			
		}
		return lists;		
	}


}
