/*
 * Keeps the user's session, settings and cached screen state in Android SharedPreferences, one
 * preferences file per group, named by the constants below. Each writer opens its file, puts
 * values through one Editor and calls commit, which writes them synchronously. Readers return a
 * fixed default when a key is missing (0, -1, "", "0.0" or true), and several also return that
 * default for a null context. Values that come back as arrays are in a fixed index order that
 * matches the matching writer. logout empties every file except GUIDE.
 */
package com.telmefen.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class UserDefaults
{

    /**
     * Name of the user record file: keepUser and keepUserInfo write it, getUser, getUserName,
     * getUserInfo and getUserHead read it, and clear and logout empty it.
     */
    private static final String TRAVEL_USER = "travel_user";
    private static final String SEARCH_WORD = "search_word";
    private static final String NOTIFICATION = "notification_setting";
    private static final String SHARE = "SHARE";
    private static final String LOCATION = "location";
    private static final String LISTVIEW = "listview";
    private static final String GUIDE = "GUIDE";
    private static final String CURRENT_MENU = "current_menu";
    /**
     * This file holds a single long under "time". Both setNearybyTime overloads write it and
     * getNearybyTime reads it.
     */
    private static final String NEARYBY_TIME = "NEARYBY_TIME";
    /**
     * A separate file for the current travel id. keepUser also stores a "travelId", but in the
     * TRAVEL_USER file, and getCurrentTravel reads only this one.
     */
    private static final String TRAVEL = "travel";
    private static final String NOTIFICATION_TIME = "notification_time";
    private static final String MAP_LOCATION = "map_location";
    private static final String LOCATION_DISTANCE = "location_distance";

    /*** 保存用户信息到本地文件中 */
    public static void keepUser(Context context, int userId, String name,
            String userHead, int travelId)
    {
        // All four values go through one editor, so a single commit writes them together. A later
        // call overwrites the four keys and leaves the counts from keepUserInfo in place.
        SharedPreferences prefe = context.getSharedPreferences(TRAVEL_USER,
                Context.MODE_APPEND);
        Editor edit = prefe.edit();
        edit.putInt("userId", userId);
        edit.putString("userHead", userHead);
        edit.putString("name", name);
        edit.putInt("travelId", travelId);
        edit.commit();
    }

    /*** 获取本地缓存中的userId,如果本地没有则返回0 */
    public static int getUser(Context context)
    {
        // The result stays 0 both for a null context and for a user never saved, so 0 stands for
        // no stored user.
        int userId = 0;
        if (context != null)
        {
            userId = context.getSharedPreferences(TRAVEL_USER,
                    Context.MODE_APPEND).getInt("userId", 0);
        }
        return userId;
    }
    
    public static int getCurrentTravel(Context context)
    {
        int travelId=0;
        if (context != null)
        {
            SharedPreferences prefs = context.getSharedPreferences(TRAVEL,
                    Context.MODE_APPEND);
           // Reads 0 when setCurrentTravel was never called or logout has cleared the file.
           travelId =  prefs.getInt("travelId", 0);
        }
        return travelId;
    }
    public static void setCurrentTravel(Context context,Integer travelId)
    {
        if (context != null)
        {
            SharedPreferences prefs = context.getSharedPreferences(TRAVEL,
                    Context.MODE_APPEND);
            if(prefs != null){
            Editor editor = prefs.edit();
            // putInt takes an int, so the Integer argument is unboxed here and a null value throws
            // NullPointerException.
            editor.putInt("travelId", travelId);
            editor.commit();}
        }
    }

    /*** 获取本地缓存中的name */
    public static String getUserName(Context context)
    {
        // Unlike getUser, this has no null check, so a null context throws here. A name that was
        // never saved reads as "".
        SharedPreferences prefe = context.getSharedPreferences(TRAVEL_USER,
                Context.MODE_APPEND);
        String name = prefe.getString("name", "");
        return name;
    }

    /*** 保存用户信息到本地文件中 */
    public static void keepUserInfo(Context context, int travelSum,
            int destinationSum, int mileageSum)
    {
        if (context != null)
        {
            SharedPreferences prefe = context.getSharedPreferences(TRAVEL_USER,
                    Context.MODE_APPEND);
            Editor edit = prefe.edit();
            // These counts share the TRAVEL_USER file with keepUser's keys, so clear and logout
            // remove them too.
            edit.putInt("travelSum", travelSum);
            edit.putInt("destinationSum", destinationSum);
            edit.putInt("mileageSum", mileageSum);
            edit.commit();
        }
    }

    /*** 获取本地缓存中的用户信息 */
    public static int[] getUserInfo(Context context)
    {
        // Index 0 is travelSum, 1 is destinationSum and 2 is mileSum, each 0 when unsaved. Callers
        // must read the array in this order.
        SharedPreferences prefe = context.getSharedPreferences(TRAVEL_USER,
                Context.MODE_APPEND);
        int travelSum = prefe.getInt("travelSum", 0);
        int destinationSum = prefe.getInt("destinationSum", 0);
        int mileageSum = prefe.getInt("mileageSum", 0);
        int[] dest =
        { travelSum, destinationSum, mileageSum };
        return dest;
    }

    /*** 获取本地缓存中的userHead */
    public static String getUserHead(Context context)
    {
        // A null context gives "", the same value as an avatar that was never saved.
        if(context == null){
            return "";
        }
        SharedPreferences prefe = context.getSharedPreferences(TRAVEL_USER,
                Context.MODE_APPEND);
        return prefe.getString("userHead", "");
    }

    /*** 删除本地缓存的用户信息 */
    public static void clear(Context context)
    {
        // Empties the whole TRAVEL_USER file, both the keepUser fields and the keepUserInfo
        // counts, and touches no other file.
        SharedPreferences prefe = context.getSharedPreferences(TRAVEL_USER,
                Context.MODE_APPEND);
        Editor edit = prefe.edit();
        edit.clear();
        edit.commit();
    }

    /*** 保存搜索的关键字 */
    public static void keepKeyWord(Context context, String keyWord)
    {
        // The search history is one space-separated string under "keyword", newest word first.
        SharedPreferences prefe = context.getSharedPreferences(SEARCH_WORD,
                Context.MODE_APPEND);
        Editor edit = prefe.edit();
        String word = prefe.getString("keyword", "");
        // A repeated keyword is cut out of the stored string so it can be put back at the front.
        // Only a whole stored word is cut, not a part of a longer one.
        if (word.indexOf(keyWord) >= 0)
        {
            word = (" " + word + " ").replace(" " + keyWord + " ", " ");
        }
        // Cutting a word leaves extra spaces, so split yields empty entries. The loop skips them
        // while appending the older words after the new one. Example: stored "b a c" plus keyword
        // "a" gives " b c ", then "a b c".
        String[] wordArr = word.split(" ");
        // The new keyword always goes first, and the older words follow in their stored order.
        String lastWord = keyWord;

        for (String str : wordArr)
        {
            if (!TextUtils.isEmpty(str.trim()))
            {
                lastWord = lastWord + " " + str;
            }
        }
        // With ten words stored and a new keyword added, the joined string holds 11 words. Cutting
        // at the last space drops the oldest one and leaves 10.
        if (lastWord.split(" ").length > 10)
        {// 只保存10条搜索记录
            int lastIndex = lastWord.lastIndexOf(" ");
            if (lastIndex > 0)
            {
                lastWord = lastWord.substring(0, lastIndex);
            }
        }
        edit.putString("keyword", lastWord);
        edit.commit();
    }

    /*** 读取搜索的关键字 */
    public static ArrayList<String> readKeyWord(Context context)
    {
        SharedPreferences prefe = context.getSharedPreferences(SEARCH_WORD,
                Context.MODE_APPEND);
        String word = prefe.getString("keyword", "");
        // A blank string returns an empty list. Splitting it would instead give a list holding one
        // empty entry.
        if ("".equals(word.trim()))
        {
            return new ArrayList<String>();
        }
        // Entries come back most recent first, in the order keepKeyWord wrote them.
        return new ArrayList<String>(Arrays.asList(word.split(" ")));
    }

    /*** 清除保存搜索的关键字 */
    public static void clearKeyWord(Context context)
    {
        // Empties only the search history file; user data and settings stay.
        SharedPreferences prefe = context.getSharedPreferences(SEARCH_WORD,
                Context.MODE_APPEND);
        Editor edit = prefe.edit();
        edit.clear();
        edit.commit();
    }

    /*** 保存分享到sina的状态 */
    public static void keepShareSina(Context context, int status)
    {
        // Writes the same key that keepTravelSetting and keepWeiboSetting write, so whichever call
        // runs last decides the value.
        SharedPreferences prefe = context.getSharedPreferences(SHARE,
                Context.MODE_APPEND);
        Editor edit = prefe.edit();
        edit.putInt("sinaWeiboSyncStatus", status);
        edit.commit();
    }

    /*** 保存旅途同步设置的数据 */
    public static void keepTravelSetting(Context context, int sinaWeiboSyncStatus,
            int qqWeiboSyncStatus, int noteWifiSyncEnabled,
            int locationKeepEnabled, int locationServicesEnabled,
            int remoteNotificationEnabled)
    {
        // locationServicesEnabled and remoteNotificationEnabled are stored here, but
        // getTravelSetting does not return them.
        SharedPreferences prefe = context.getSharedPreferences(SHARE,
                Context.MODE_APPEND);
        Editor edit = prefe.edit();
        edit.putInt("sinaWeiboSyncStatus", sinaWeiboSyncStatus);
        edit.putInt("qqWeiboSyncStatus", qqWeiboSyncStatus);
        edit.putInt("noteWifiSyncEnabled", noteWifiSyncEnabled);
        edit.putInt("locationKeepEnabled", locationKeepEnabled);
        edit.putInt("locationServicesEnabled", locationServicesEnabled);
        edit.putInt("remoteNotificationEnabled", remoteNotificationEnabled);
        edit.commit();
    }

    public static void keepTravelSetting(Context context, int noteWifiSyncEnabled,
            int locationKeepEnabled, int privateStatus)
    {
        // This overload writes privateStatus, the fifth value getTravelSetting returns, and leaves
        // both Weibo keys as they were.
        SharedPreferences prefe = context.getSharedPreferences(SHARE,
                Context.MODE_APPEND);
        Editor edit = prefe.edit();
        edit.putInt("noteWifiSyncEnabled", noteWifiSyncEnabled);
        edit.putInt("locationKeepEnabled", locationKeepEnabled);
        edit.putInt("privateStatus", privateStatus);
        edit.commit();
    }

    public static void keepWeiboSetting(Context context, int sinaWeiboSyncStatus,
            int qqWeiboSyncStatus)
    {
        // Only the two Weibo keys change; the other sync settings in SHARE keep their values.
        SharedPreferences prefe = context.getSharedPreferences(SHARE,
                Context.MODE_APPEND);
        Editor edit = prefe.edit();
        edit.putInt("sinaWeiboSyncStatus", sinaWeiboSyncStatus);
        edit.putInt("qqWeiboSyncStatus", qqWeiboSyncStatus);
        edit.commit();
    }

    /*** 保存旅途同步设置的数据 */
    public static void keepTravelSetting(Context context,
            int noteWifiSyncEnabled)
    {
        SharedPreferences prefe = context.getSharedPreferences(SHARE,
                Context.MODE_APPEND);
        Editor edit = prefe.edit();

        // Only this key is written; every other value in the SHARE file stays as it was.
        edit.putInt("noteWifiSyncEnabled", noteWifiSyncEnabled);
        edit.commit();
    }

    /*** 获取旅途同步设置的数据 */
    public static int[] getTravelSetting(Context context)
    {
        // Index order is 0 Sina Weibo, 1 QQ Weibo, 2 note Wi-Fi sync, 3 location keep, 4 private
        // status. -1 means never saved, and a null context gives all five as -1.
        int[] status;
        if (context == null)
        {
            status = new int[]
            { -1, -1, -1, -1, -1 };
        }
        else
        {
            SharedPreferences prefe = context.getSharedPreferences(SHARE,
                    Context.MODE_APPEND);
            int sinaWeiboSyncStatus = prefe.getInt("sinaWeiboSyncStatus", -1);
            int qqWeiboSyncStatus = prefe.getInt("qqWeiboSyncStatus", -1);
            int noteWifiSyncEnabled = prefe.getInt("noteWifiSyncEnabled", -1);
            int locationKeepEnabled = prefe.getInt("locationKeepEnabled", -1);
            int privateStatus = prefe.getInt("privateStatus", -1);
            status = new int[]
            { sinaWeiboSyncStatus, qqWeiboSyncStatus, noteWifiSyncEnabled,
                    locationKeepEnabled, privateStatus };
        }
        return status;
    }

    /*** 保存分享到qq的状态 */
    public static void keepShareQQ(Context context, int status)
    {
        // Same key as in keepWeiboSetting, so the last writer wins.
        SharedPreferences prefe = context.getSharedPreferences(SHARE,
                Context.MODE_APPEND);
        Editor edit = prefe.edit();
        edit.putInt("qqWeiboSyncStatus", status);
        edit.commit();
    }

    /***
     * 保存推送设置
     * 
     * @param status
     *            推送状态
     * @param command
     *            推送类型
     * 
     */
    public static void keepNotification(Context context, int status, int command)
    {
        SharedPreferences prefe = context.getSharedPreferences(NOTIFICATION,
                Context.MODE_APPEND);
        Editor edit = prefe.edit();
        // 1 赞 2 评论 3 回复 4 分享 5 收藏 6 天气推送 7活动推送
        if (command == 1)
        {
            edit.putInt("configLikeStatus", status);
        }
        else if (command == 2)
        {
            edit.putInt("configCommentStatus", status);
        }
        else if (command == 3)
        {
            edit.putInt("configReplyStatus", status);
        }
        else if (command == 4)
        {
            edit.putInt("configSharedStatus", status);
        }
        else if (command == 5)
        {
            edit.putInt("configFavoriteStatus", status);
        }
        else if (command == 6)
        {
            edit.putInt("configWeatherStatus", status);
        }
        else if (command == 7)
        {
            edit.putInt("configEventStatus", status);
        }
        // A command outside 1 to 7 matches no branch, so this commit writes nothing new.
        edit.commit();
    }

    public static void keepNotification(Context context, int configLikeStatus,
            int configCommentStatus, int configReplyStatus,
            int configSharedStatus, int configFavoriteStatus,
            int configWeatherStatus, int configEventStatus)
    {
        SharedPreferences prefs = context.getSharedPreferences(NOTIFICATION,
                Context.MODE_APPEND);
        Editor edit = prefs.edit();
        // The seven keys follow the command numbers 1 to 7 used by the single-setting overload.
        edit.putInt("configLikeStatus", configLikeStatus);
        edit.putInt("configCommentStatus", configCommentStatus);
        edit.putInt("configReplyStatus", configReplyStatus);
        edit.putInt("configSharedStatus", configSharedStatus);
        edit.putInt("configFavoriteStatus", configFavoriteStatus);
        edit.putInt("configWeatherStatus", configWeatherStatus);
        edit.putInt("configEventStatus", configEventStatus);
        edit.commit();
    }

    /***
     * 获取推送设置
     * 
     * 
     */
    public static int[] getNotificationConfig(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(NOTIFICATION,
                Context.MODE_APPEND);
        // Index i holds the setting for command i+1, from likes at 0 to events at 6, and an
        // unsaved one reads 0. Example: keepNotification(ctx, 1, 6) makes config[5] equal 1.
        int[] config =
        { prefs.getInt("configLikeStatus", 0),
                prefs.getInt("configCommentStatus", 0),
                prefs.getInt("configReplyStatus", 0),
                prefs.getInt("configSharedStatus", 0),
                prefs.getInt("configFavoriteStatus", 0),
                prefs.getInt("configWeatherStatus", 0),
                prefs.getInt("configEventStatus", 0) };
        return config;
    }

    /***
     * 保存标识用户第一次使用
     * 
     * 
     */
    public static void keepGuide(Context context, String key, boolean value)
    {
        // The caller picks the key, so each screen can keep its own first-use flag in this one
        // file.
        SharedPreferences prefe = context.getSharedPreferences(GUIDE,
                Context.MODE_APPEND);
        Editor edit = prefe.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    /*** 获取本地缓存中是否是首次使用软件 */
    public static boolean readGuide(Context context, String name)
    {
        SharedPreferences prefe = context.getSharedPreferences(GUIDE,
                Context.MODE_APPEND);
        // A missing key reads as true, so a flag counts as first use until keepGuide stores false.
        // logout never clears GUIDE, so these flags survive a logout.
        boolean isFirst = prefe.getBoolean(name, true);
        return isFirst;
    }

    /**
     * 清除同步设置的缓存数据
     * */
    public static void clearShare(Context context)
    {
        // Clears every value in SHARE, so getTravelSetting returns all -1 afterwards.
        SharedPreferences prefe = context.getSharedPreferences(SHARE,
                Context.MODE_APPEND);
        Editor edit = prefe.edit();
        edit.clear();
        edit.commit();
    }

    /*** 保存上次定位的位置 */
    public static void setLocation(Context context, double lat, double lng)
    {
        SharedPreferences prefs = context.getSharedPreferences(LOCATION,
                Context.MODE_APPEND);
        Editor edit = prefs.edit();
        // The doubles are stored as their string form, for example 31.23 becomes "31.23", and
        // getLocation parses them back.
        edit.putString("lat", String.valueOf(lat));
        edit.putString("lng", String.valueOf(lng));
        edit.commit();
    }

    /*** 获取上次定位的位置 */
    public static double[] getLocation(Context context)
    {
        double[] dest;
        if (context == null)
        {
            dest = new double[]
            { 0, 0 };
        }
        else
        {
            SharedPreferences prefs = context.getSharedPreferences(LOCATION,
                    Context.MODE_APPEND);
            // The default "0.0" parses to 0.0, so an unsaved location gives {0, 0}, the same as a
            // null context.
            String lat = prefs.getString("lat", "0.0");
            String lng = prefs.getString("lng", "0.0");
            dest = new double[]
            { Double.valueOf(lat), Double.valueOf(lng) };
        }
        return dest;
    }
    public static void setNotificationbyTime(Context context,String time)
    {
        SharedPreferences prefe = context.getSharedPreferences(NOTIFICATION_TIME,
                Context.MODE_APPEND);
        Editor edit = prefe.edit();
        // The caller's string is stored as given. getNotificationTime returns it unchanged, or ""
        // when it is unset or the context is null.
        edit.putString("time", time);
        edit.commit();

    }
    public static String getNotificationTime(Context context)
    {
        if(context == null){
            return "";
        }
        
        SharedPreferences prefs = context.getSharedPreferences(NOTIFICATION_TIME,
                Context.MODE_APPEND);
        return prefs.getString("time", "");
    }

    /*** 保存listview刷新的时间 */
    public static void keepTime(Context context, String key)
    {
        SharedPreferences prefs = context.getSharedPreferences(LISTVIEW,
                Context.MODE_APPEND);
        Editor edit = prefs.edit();
        // Each list passes its own key, so every list keeps its own refresh time from
        // Commons.getTime.
        edit.putString(key, Commons.getTime());
        edit.commit();
    }

    /*** 获取listview刷新的时间 */
    public static String getTime(Context context, String key)
    {
        // "从未" is returned for a null context, for missing preferences and for a key never
        // written. Only a stored value goes on to TimeUtils.getListTime.
        if (context == null)
        {
            return "从未";
        }
        SharedPreferences prefs = context.getSharedPreferences(LISTVIEW,
                Context.MODE_APPEND);
        if (prefs == null)
        {
            return "从未";
        }
        String time = prefs.getString(key, "");
        if ("".equals(time))
        {
            return "从未";
        }
        else
        {
            // time is the string that Commons.getTime produced when keepTime saved it.
            return TimeUtils.getListTime(time);
        }

    }

    public static void setCurrentMenu(Context context, int menuId)
    {
        if (context != null)
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    CURRENT_MENU, Context.MODE_APPEND);
            if(prefs != null){
            Editor editor = prefs.edit();
            // Overwrites the single "menuId" key, so only the latest menu is kept.
            editor.putInt("menuId", menuId);
            editor.commit();}
        }
    }

    public static int getCurrentMenu(Context context)
    {
        // -1 marks no saved menu, both for a null context and for an empty file.
        int menuId = -1;
        if (context != null)
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    CURRENT_MENU, Context.MODE_APPEND);
            if(prefs != null){
                menuId = prefs.getInt("menuId", -1);
            }
        }
        return menuId;
    }

    /*** 保存附近内容的时间状态 */
    public static void setNearybyTime(Context context, int state)
    {
        SharedPreferences prefs = context.getSharedPreferences(NEARYBY_TIME,
                Context.MODE_APPEND);
        Editor edit = prefs.edit();
        // The int widens to a long because getNearybyTime reads this key with getLong, which only
        // accepts a value stored as a long.
        edit.putLong("time", state);
        edit.commit();
    }

    /*** 保存地图页面的位置信息 */
    public static void setMapLocation(Context context, double lat, double lng)
    {
        // A separate file from LOCATION, so the map page's position and the last located position
        // never overwrite each other.
        SharedPreferences prefs = context.getSharedPreferences(MAP_LOCATION,
                Context.MODE_APPEND);
        Editor edit = prefs.edit();
        edit.putString("lat", String.valueOf(lat));
        edit.putString("lng", String.valueOf(lng));
        edit.commit();
    }

    /*** 获取地图页面的位置信息 */
    public static double[] getMapLocation(Context context)
    {
        double[] dest;
        if (context == null)
        {
            dest = new double[]
            { 0, 0 };
        }
        else
        {
            SharedPreferences prefs = context.getSharedPreferences(MAP_LOCATION,
                    Context.MODE_APPEND);
            String lat = prefs.getString("lat", "0.0");
            String lng = prefs.getString("lng", "0.0");
            // Same string round trip as getLocation, giving {0, 0} when nothing is stored or the
            // context is null.
            dest = new double[]
            { Double.valueOf(lat), Double.valueOf(lng) };
        }
        return dest;
    }

    /*** 保存位置改变的距离 */
    public static void setLocationDistance(Context context, double distance)
    {
        SharedPreferences prefs = context.getSharedPreferences(
                LOCATION_DISTANCE, Context.MODE_APPEND);
        Editor edit = prefs.edit();
        // Stored as a string so getLocationDistance can parse it back with Double.valueOf.
        edit.putString("distance", String.valueOf(distance));
        edit.commit();
    }

    /*** 获取位置改变的距离 */
    public static double getLocationDistance(Context context)
    {
        // Stays 0 for a null context. An unsaved value reads "0.0", which also gives 0.
        double distance = 0;
        if (context == null)
        {
        }
        else
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    LOCATION_DISTANCE, Context.MODE_APPEND);
            String dist = prefs.getString("distance", "0.0");
            distance = Double.valueOf(dist);
        }
        return distance;
    }

    /*** 保存附近内容的时间状态 */
    public static void setNearybyTime(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(NEARYBY_TIME,
                Context.MODE_APPEND);
        Editor edit = prefs.edit();
        // Stores the current wall-clock time in milliseconds, which getNearybyTime later returns
        // as the last refresh time.
        edit.putLong("time", System.currentTimeMillis());
        edit.commit();
    }

    /*** 获取本地保存的附近内容刷新时间 */
    public static long getNearybyTime(Context context)
    {
        if (context != null)
        {
            SharedPreferences prefs = context.getSharedPreferences(NEARYBY_TIME,
                    Context.MODE_APPEND);
            // Returns 0 when nothing is stored, just as for a null context.
            return prefs.getLong("time", 0);
        }
        return 0;
    }
    
    /*** 退出登录时清除本地缓存的数据 */
    public static void logout(Context context)
    {
        // Clears twelve files one at a time. GUIDE is the only name constant left out, so
        // first-use flags outlive a logout.
        if(context != null){
              SharedPreferences prefe = context.getSharedPreferences(TRAVEL_USER, Context.MODE_APPEND);
              if(prefe != null){
              Editor edit = prefe.edit();
              edit.clear();
              edit.commit();
              }
           prefe = context.getSharedPreferences(CURRENT_MENU, Context.MODE_APPEND);
              if(prefe != null){
              Editor edit = prefe.edit();
              edit.clear();
              edit.commit();
              }
             prefe = context.getSharedPreferences(SEARCH_WORD, Context.MODE_APPEND);
              if(prefe != null){
              Editor edit = prefe.edit();
              edit.clear();
              edit.commit();
              }
               prefe = context.getSharedPreferences(NOTIFICATION, Context.MODE_APPEND);
              if(prefe != null){
              Editor edit = prefe.edit();
              edit.clear();
              edit.commit();
              }
              prefe = context.getSharedPreferences(SHARE, Context.MODE_APPEND);
              if(prefe != null){
              Editor edit = prefe.edit();
              edit.clear();
              edit.commit();
              }
              prefe = context.getSharedPreferences(LOCATION, Context.MODE_APPEND);
              if(prefe != null){
              Editor edit = prefe.edit();
              edit.clear();
              edit.commit();
              }
              prefe = context.getSharedPreferences(LISTVIEW, Context.MODE_APPEND);
              if(prefe != null){
              Editor edit = prefe.edit();
              edit.clear();
              edit.commit();
              }
              prefe = context.getSharedPreferences(NEARYBY_TIME, Context.MODE_APPEND);
              if(prefe != null){
              Editor edit = prefe.edit();
              edit.clear();
              edit.commit();
              }
              prefe = context.getSharedPreferences(MAP_LOCATION, Context.MODE_APPEND);
              if(prefe != null){
              Editor edit = prefe.edit();
              edit.clear();
              edit.commit();
              }
              prefe = context.getSharedPreferences(LOCATION_DISTANCE, Context.MODE_APPEND);
              if(prefe != null){
              Editor edit = prefe.edit();
              edit.clear();
              edit.commit();
              }
              
              // TRAVEL holds the current travel id, so getCurrentTravel returns 0 after logout.
              prefe = context.getSharedPreferences(TRAVEL, Context.MODE_APPEND);
              if(prefe != null){
              Editor edit = prefe.edit();
              edit.clear();
              edit.commit();
              }
              
              prefe = context.getSharedPreferences(NOTIFICATION_TIME, Context.MODE_APPEND);
              if(prefe != null){
              Editor edit = prefe.edit();
              edit.clear();
              edit.commit();
              } 
        }
    }
}
