package com.brivivan.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

@SuppressLint({"WorldWriteableFiles", "WorldReadableFiles", "CommitPrefEdits"})
public class CustomsSharedPreferences {
    // Shared by every method. Each call reloads these for its own file name before use, so they
    // always point at the file from the latest call.
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;

    private static final String TAG = CustomsSharedPreferences.class
            .getSimpleName();

    /**
     * 将数据保存到SharedPreferences中(键值对形式)
     *
     * @param context
     * @param name
     * @param key
     * @param value
     */
    public static void setDataOfString(Context context, String name, String key,
                                       String value) {
        // commit() writes synchronously. Any failure is only logged, so the caller cannot tell
        // that the value was not saved.
        try {
            // 初始化写模式
            initWrite(context, name);

            // 存入数据
            editor.putString(key, value);

            // 提交保存数据
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "setDataOfString : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 从SharedPreferences中取数据
     *
     * @param context
     * @param name
     * @param key
     * @return
     */
    public static String getDataString(Context context, String name, String key) {
        // 初始化读模式
        initRead(context, name);

        // 取出数据
        return sharedPreferences.getString(key, null);
    }

    /**
     * 将数据保存到SharedPreferences中(值为Map)
     *
     * @param context
     * @param name
     * @param map
     */
    public static void setDataOfString(Context context, String name,
                                       Map<String, String> map) {
        // 初始化写模式
        initWrite(context, name);

        // All entries go into one commit. An empty map changes nothing, and a null map throws
        // NullPointerException.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }

        editor.commit();
    }

    /**
     * 从SharedPreferences中取数据到Map中
     *
     * @param context
     * @param name
     * @param key
     * @return
     */
    public static Map<String, String> getDataOfString(Context context,
                                                      String name, String[] key) {
        // 返回的数据
        Map<String, String> map = new HashMap<String, String>();

        // 初始化读模式
        initRead(context, name);

        // A key that is absent maps to null. Duplicate names in key collapse into one map entry.
        for (String temp : key) {
            map.put(temp, sharedPreferences.getString(temp, null));
        }

        return map;
    }

    /**
     * 将数据保存到SharedPreferences中(布尔值)
     *
     * @param context
     * @param name
     * @param key
     * @param value
     */
    public static void setDataOfBoolean(Context context, String name, String key,
                                        boolean value) {
        // 初始化写模式
        initWrite(context, name);

        // 存入数据
        editor.putBoolean(key, value);

        // 提交保存数据
        editor.commit();
    }

    /**
     * 从SharedPreferences中取数据(布尔值)
     *
     * @param context
     * @param name
     * @param key
     * @return
     */
    public static boolean getDataBoolean(Context context, String name, String key) {
        // 初始化读模式
        initRead(context, name);

        // 取出数据
        return sharedPreferences.getBoolean(key, false);
    }

    /**
     * 取出全部的数据
     *
     * @param context
     * @param name
     * @return
     */
    public static Map<String, ?> getAllData(Context context, String name) {
        // 初始化读模式
        initRead(context, name);

        // 取出数据
        return sharedPreferences.getAll();
    }

    /**
     * @param context
     * @param name    根据名称清空SharedPreferences中的数据
     * @return
     */
    public static boolean clearAllData(Context context, String name) {
        // 初始化写模式
        initWrite(context, name);

        // 清空数据
        editor.clear();

        // 提交
        return editor.commit();
    }

    /**
     * 初始化写模式
     *
     * @param context
     * @param name
     */
    private static void initWrite(Context context, String name) {
        // Unlike initRead there is no null check, so a null context throws here.
        sharedPreferences = context.getSharedPreferences(name,
                Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * 初始化读模式
     *
     * @param context
     * @param name
     */
    private static void initRead(Context context, String name) {
        // With a null context or name, the file loaded by the previous call stays in use.
        if (null != context && null != name) {
            sharedPreferences = context.getSharedPreferences(name,
                    Context.MODE_PRIVATE);
        }
    }

}
