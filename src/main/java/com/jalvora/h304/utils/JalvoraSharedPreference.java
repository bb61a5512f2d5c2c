/*
 * Keeps simple app settings in SharedPreferences. The instance methods use the
 * "<package>_preferences" file through a lazily created singleton built on HSApplication.mContext.
 * The static setParam and getParam use the separate "histor_data" file and pick the typed accessor
 * from the value's runtime class. Every write is committed synchronously, and the result of commit
 * is ignored.
 */
package com.jalvora.h304.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.jalvora.h304.filesmodel.HSApplication;

public class JalvoraSharedPreference {

    /**
     * Created on the first getInstance call and reused after that. HSApplication.mContext must
     * already be set by then, because the constructor calls getSharedPreferences on it.
     */
    private static JalvoraSharedPreference preference;

    private SharedPreferences mSharedPreferences;
    /**
     * Used only by setParam and getParam. The same key in this file and in the package-named file
     * holds two unrelated values.
     */
    private static final String FILE_NAME = "histor_data";
    private static final String SD_path = "SD_path";//保险柜地址
    private static final String U_path = "U_path";//U盒地址
    private static final String disk_uri = "uri";
    private static final String uDiskPath = "uDiskPath";//上次选择U盘目录

    public JalvoraSharedPreference(Context context) {
        // 实例化 SharedPreferences
        // SharedPreferences是一种轻量级的数据存储方式，采用Map（映射）结构存储数据
        mSharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);

    }

    public synchronized static JalvoraSharedPreference getInstance() {
        if (preference == null) {
            preference = new JalvoraSharedPreference(HSApplication.mContext);
        }
        return preference;
    }

    public void setSDpath(String data) {
        Editor editor = mSharedPreferences.edit();
        // 保存数据
        editor.putString(SD_path, data);
        // 提交数据
        editor.commit();
    }

    /**
     * Returns null when no path has been stored. The same holds for getUpath and getDiskUri.
     */
    public String getSDpath() {
        return mSharedPreferences.getString(SD_path, null);
    }

    public void setUpath(String data) {
        Editor editor = mSharedPreferences.edit();
        // 保存数据
        editor.putString(U_path, data);
        // 提交数据
        editor.commit();
    }

    public String getUpath() {
        return mSharedPreferences.getString(U_path, null);
    }

    /**
     * Stored under disk_uri, apart from the boolean that isPermissions and setIsPermissions keep
     * under HSApplication.uuid_key.
     */
    public void setDiskUri(String data) {
        Editor editor = mSharedPreferences.edit();
        // 保存数据
        editor.putString(disk_uri, data);
        // 提交数据
        editor.commit();
    }

    public String getDiskUri() {
        return mSharedPreferences.getString(disk_uri, null);
    }

    /**
     * Returns false until setIsPermissions has stored a value.
     */
    public boolean isPermissions() {
        return mSharedPreferences.getBoolean(HSApplication.uuid_key, false);
    }

    public void setIsPermissions(boolean isPermissions) {
        Editor editor = mSharedPreferences.edit();
        // 保存数据
        editor.putBoolean(HSApplication.uuid_key, isPermissions);
        // 提交数据
        editor.commit();
    }

    /**
     * Removes only U_path. The SD path, disk uri and the HSApplication.uuid_key flag all survive.
     */
    public void clearData() {
        if (mSharedPreferences != null) {
            Editor editor = mSharedPreferences.edit();
            editor.remove(U_path);
            editor.commit();
        }
    }

    /**
     * 向preference中写入value
     *
     * @param context 上下文
     * @param key     键
     * @param object  值
     */
    public static void setParam(Context context, String key, Object object) {
        // The runtime class decides the setter; for example, setParam(ctx, "k", 5) autoboxes to
        // Integer and calls putInt. Any other type, such as Double, stores nothing, although
        // commit still runs. A null object throws.
        String type = object.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if ("String".equals(type)) {
            editor.putString(key, (String) object);
        } else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) object);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) object);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) object);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) object);
        }
        editor.commit();
    }

    /**
     * 获取preference中保存的key对应的value
     *
     * @param context       上下文
     * @param key           键
     * @param defaultObject 默认值
     * @return
     */
    public static Object getParam(Context context, String key, Object defaultObject) {
        // The default's class picks the getter, so getParam(ctx, "k", 0) returns an Integer. A
        // default of an unsupported type returns null, and reading a key stored with another type
        // fails inside SharedPreferences.
        String type = defaultObject.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if ("String".equals(type)) {
            return sharedPreferences.getString(key, (String) defaultObject);
        } else if ("Integer".equals(type)) {
            return sharedPreferences.getInt(key, (Integer) defaultObject);
        } else if ("Boolean".equals(type)) {
            return sharedPreferences.getBoolean(key, (Boolean) defaultObject);
        } else if ("Float".equals(type)) {
            return sharedPreferences.getFloat(key, (Float) defaultObject);
        } else if ("Long".equals(type)) {
            return sharedPreferences.getLong(key, (Long) defaultObject);
        }
        return null;
    }
}
