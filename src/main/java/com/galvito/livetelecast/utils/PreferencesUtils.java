/*
 * Wraps SharedPreferences reads and writes by value type, and adds a comma-separated string used
 * as a set of paths and a first-launch flag. The edit methods and removePerferences do nothing
 * when the key or the preferences object is null, and they write with commit. The get methods and
 * isContainsKey print a stack trace for null arguments and then query the preferences. For an
 * absent key they return false, 0, 0L, 0f or null. The path-set and first-start methods open the
 * default SharedPreferences of the Context, so putPathInSet, removePathInSet, isPathInSet and
 * getPaths all work on one shared string per set name.
 */
package com.galvito.livetelecast.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 对 SharedPreferences的方法进行封装
 * 
 */
public class PreferencesUtils {
	/**
	 * 该类标签
	 */
	private static String TAG = "PerferencesUtils";

	/**
	 * 存储bool键值对
	 * 
	 * @param key
	 * @param value
	 */
	public static void editBoolPerferences(
			SharedPreferences shaPrferences, String key, boolean value) {
		if (key != null && shaPrferences != null) {
			SharedPreferences.Editor editor = shaPrferences.edit();
			editor.putBoolean(key, value);
			// commit writes to storage on the calling thread before it returns, and its boolean
			// result is ignored here.
			editor.commit();
		}
	}

	/**
	 * 存储float类型键值对
	 * 
	 * @param key
	 * @param value
	 */
	public static void editFloatPerferences(
			SharedPreferences shaPrferences, String key, float value) {
		if (key != null && shaPrferences != null) {
			SharedPreferences.Editor editor = shaPrferences.edit();
			editor.putFloat(key, value);
			editor.commit();
		}
	}

	/**
	 * 存储int类型键值对
	 * 
	 * @param key
	 * @param value
	 */
	public static void editIntPerferences(SharedPreferences shaPrferences,
			String key, int value) {
		if (key != null && shaPrferences != null) {
			SharedPreferences.Editor editor = shaPrferences.edit();
			editor.putInt(key, value);
			editor.commit();
		}
	}

	/**
	 * 存储long类型键值对
	 * 
	 * @param key
	 * @param value
	 */
	public static void editLongPerferences(
			SharedPreferences shaPrferences, String key, long value) {
		if (key != null && shaPrferences != null) {
			SharedPreferences.Editor editor = shaPrferences.edit();
			editor.putLong(key, value);
			editor.commit();
		}
	}

	/**
	 * 存储String类型键值对
	 * 
	 * @param key
	 * @param value
	 */
	public static void editStringPerferences(
			SharedPreferences shaPrferences, String key, String value) {
		if (key != null && shaPrferences != null) {
			SharedPreferences.Editor editor = shaPrferences.edit();
			editor.putString(key, value);
			// This is the same guarded single-key commit as the other edit methods, with a string
			// value.
			editor.commit();
		}
	}

	/**
	 * 获取boolean 索引的值
	 * 
	 * @param key
	 */
	public static boolean getBoolPerferences(
			SharedPreferences shaPrferences, String key) {
		try {
			if (key != null && shaPrferences != null) {
			} else {
				throw new Exception("has error in perferenceUtils");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Returns false for a key that is not stored; a key stored with another type makes
		// getBoolean throw ClassCastException, which this method does not catch.
		return shaPrferences.getBoolean(key, false);
	}

	/**
	 * 获取float 索引的值
	 * 
	 * @param key
	 */
	public static float getFloatPerferences(
			SharedPreferences shaPrferences, String key) {
		try {
			if (key != null && shaPrferences != null) {
			} else {
				throw new Exception("has error in perferenceUtils");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return shaPrferences.getFloat(key, 0f);
	}

	/**
	 * 获取int 索引的值
	 * 
	 * @param key
	 */
	public static int getIntPerferences(
			SharedPreferences shaPrferences, String key) {
		try {
			if (key != null && shaPrferences != null) {
			} else {
				throw new Exception("has error in perferenceUtils");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return shaPrferences.getInt(key, 0);
	}

	/**
	 * 获取long 索引的值
	 * 
	 * @param key
	 */
	public static long getLongPerferences(
			SharedPreferences shaPrferences, String key) {
		try {
			if (key != null && shaPrferences != null) {
			} else {
				throw new Exception("has error in perferenceUtils");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return shaPrferences.getLong(key, 0L);
	}

	/**
	 * 获取String 索引的值
	 * 
	 * @param key
	 */
	public static String getStringPerferences(
			SharedPreferences shaPrferences, String key) {
		try {
			if (key != null && shaPrferences != null) {
			} else {
				throw new Exception("has error in perferenceUtils");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The default for a missing key is null, not an empty string, so callers must check for
		// null.
		return shaPrferences.getString(key, null);
	}

	/**
	 * 检查制定key值的键值对是否存在
	 * 
	 * @param key
	 */
	public static boolean isContainsKey(SharedPreferences shaPrferences,
			String key) {
		try {
			if (key != null && shaPrferences != null) {
			} else {
				throw new Exception("has error in perferenceUtils");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Tells a key stored with any value, including false or 0, apart from an absent key, which
		// the get defaults cannot do.
		return shaPrferences.contains(key);
	}

	/**
	 * 删除执行key对应的数值
	 * 
	 * @param key
	 */
	public static void removePerferences(
			SharedPreferences shaPrferences, String key) {
		if (key != null && shaPrferences != null) {
			SharedPreferences.Editor editor = shaPrferences.edit();
			// Removing a key that is not stored still commits and leaves the store unchanged.
			editor.remove(key);
			editor.commit();
		}
	}
	/**
	 * 将path路径添加到sharedPerferences 中的一个set集合
	 * 
	 * @param context
	 * @param path
	 * @param setName
	 */
	public static void putPathInSet(Context context, String path,
			String setName) {
		// Appends path to the comma-separated list under setName without checking for duplicates,
		// so adding "a" twice stores "a,a".
		try {

			SharedPreferences shaPrferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			if (setName != null && shaPrferences != null) {
				// When the key does not exist yet, the path is stored alone, with no comma.
				if (isContainsKey(shaPrferences, setName)) {
					String oldPaths = shaPrferences.getString(setName, null);
					// An empty stored string gets the path with no leading comma, so "" plus "x"
					// gives "x".
					if (oldPaths == null || oldPaths.equals("")) {
						oldPaths += path;
					} else {
						// A non-empty list gets a comma before the new path, so "a" plus "b" gives
						// "a,b".
						oldPaths += "," + path;
					}
					SharedPreferences.Editor editor = shaPrferences.edit();
					editor.putString(setName, oldPaths);
					editor.commit();
				} else {
					SharedPreferences.Editor editor = shaPrferences.edit();
					editor.putString(setName, path);
					editor.commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将path路径从sharedPerferences 中的一个set集合中移除
	 * 
	 * @param context
	 * @param path
	 * @param setName
	 */
	public static void removePathInSet(Context context, String path,
			String setName) {
		try {
			System.out.println("path:删除："+path);
			// A null or empty path is ignored, and nothing is written when the set key is absent.
			if (path != null && !path.equals("")) {

				SharedPreferences shaPrferences = PreferenceManager
						.getDefaultSharedPreferences(context);
				if (setName != null && shaPrferences != null) {
					if (isContainsKey(shaPrferences, setName)) {
						String oldPaths = shaPrferences.getString(setName, null);
						// Commas are put around the list so only whole entries match, then taken
						// off again; for example "a,b" minus "b" gives "a", and "ab,a" minus "a"
						// gives "ab".
						String newPaths = ("," + oldPaths + ",").replace("," + path + ",", ",");
						// Math.max keeps the end index at least 1, so a list emptied by the
						// removal, such as the "," left after taking "a" out of "a", becomes ""
						// instead of raising an exception.
						newPaths = newPaths.substring(1, Math.max(1, newPaths.length() - 1));
						SharedPreferences.Editor editor = shaPrferences.edit();
						editor.putString(setName, newPaths);
						editor.commit();
					}
				}
			} else {
				System.out.println("path:删除："+path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查path路径是否在sharedPerferences 中的一个set集合中存在
	 * 
	 * @param context
	 * @param path
	 * @param setName
	 */
	public static boolean isPathInSet(Context context, String path,
			String setName) {
		// The result stays false unless the key exists and holds the path as a whole entry; any
		// exception also gives false.
		boolean isin = false;
		try {

			SharedPreferences shaPrferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			if (setName != null && shaPrferences != null) {
				if (isContainsKey(shaPrferences, setName)) {
					String oldPaths = shaPrferences.getString(setName, null);
					// Commas are put around the list and the path, so only a whole entry counts
					// as present, not a part of a longer stored path.
					if (("," + oldPaths + ",").contains("," + path + ",")) {
						isin = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isin;
	}

	/**
	 * 返回保存的路径字符串，以逗号隔开
	 * 
	 * @param context
	 *            上下文
	 * @param setName
	 *            键值
	 * @return
	 */
	public static String getPaths(Context context, String setName) {
		SharedPreferences shaPrferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (setName != null && shaPrferences != null) {
			// Returns the raw comma-separated string, or null when setName is null or the key is
			// absent.
			return shaPrferences.getString(setName, null);
		} else {
			return null;
		}
	}
	/**
	 * 判断是否是app第一次被启动
	 * @param context
	 * @return true:第一次启动,false:不是第一次启动
	 */
	public static boolean getIsFirstStart(Context context){
		SharedPreferences shaPrferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The default is true, so every launch before setIsFirstStartNot has run reports a first
		// start.
		boolean isFirstStart = shaPrferences.getBoolean(isFirstStartKey, true);
		return isFirstStart;
	}

	/**
	 * 将app是否第一次启动的标志设为不是第一次启动
	 */
	public static void setIsFirstStartNot(Context context){
		SharedPreferences shaPrferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The flag goes through editBoolPerferences, so false is committed at once.
		editBoolPerferences(shaPrferences, isFirstStartKey, false);
	}
	
	private final static String username_key = "username_key";
	private final static String session_id_key = "session_id_key";
	private final static String expire_time_key = "expire_time_key";
	private final static String user_id_key = "user_id_key";
	private final static String user_ip_key = "user_ip_key";
	private final static String update_time_key = "update_time_key";
	private final static String create_time_key = "create_time_key";
	private final static String status_text_key = "status_text_key";
	private final static String channel_key = "channel_key";
	private final static String gender_key = "gender_key";
	private final static String birthday_key = "birthday_key";
	private final static String avatar_key = "avatar_key";
	private final static String big_avatar_key = "big_avatar_key";
	
	private final static String email_key="email_key";//邮箱
	private final static String email_verified_key="email_verified_key";//邮箱是否验证
	private final static String mobile_key="mobile_key";//手机
	private final static String mobile_verified_key="mobile_verified_key";//手机是否验证
	
	/**
	 * This key for the first-start flag is read by getIsFirstStart and written by
	 * setIsFirstStartNot, both in the default SharedPreferences.
	 */
	private final static String isFirstStartKey = "isFirstStartKey";//是否第一次启动
	private final static String cover_key = "cover_key";//封面
	
}
