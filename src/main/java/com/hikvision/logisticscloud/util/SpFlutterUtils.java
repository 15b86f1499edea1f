/*
 * Stores and reads single key-value pairs in one private SharedPreferences file named
 * FILE_FLUTTER, reached through the GlobalApplication instance, so every call needs that instance
 * to exist. Each put method opens an editor, writes one value and applies it. Each get method
 * reads the value back, falling back to a caller-supplied default when the key is absent.
 */
package com.hikvision.logisticscloud.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.hikvision.logisticscloud.GlobalApplication;

/**
 * SharedPreferences操作工具类 存储键值对,用于Flutter 共享
 */
public class SpFlutterUtils {
    /**
     * 保存在手机里面的文件名
     */
    private static final String FILE_NAME = "FILE_FLUTTER";
    //存
    public static void putString(String key,String value){
        SharedPreferences.Editor editor = GlobalApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        //当使用commit方法时，会先向内存同步数据，然后进行I/O操作写入磁盘文件，因此调用commit方法是耗时操作，它的返回值是boolean类型，表示是否保存成功，
        //apply方法先将内存数据更新，然后在后台异步将数据写入磁盘文件，因此调用apply方法相比commit方法轻量级
        editor.putString(key,value);
        // apply returns before the disk write, but later reads in the same process already see the
        // new value from memory.
        editor.apply();
    }
    //取
    public static String getString(String key,String defValue){
        SharedPreferences sp = GlobalApplication.getInstance().getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        return sp.getString(key,defValue);
    }
    //存布尔值
    public static void putBoolean(String key,boolean successful){
        SharedPreferences.Editor editor = GlobalApplication.getInstance().getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE).edit();
        editor.putBoolean(key,successful);
        editor.apply();
    }
    //取布尔值
    public static boolean getBoolean(String key,Boolean defValue){
        SharedPreferences sp = GlobalApplication.getInstance().getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        // defValue is a boxed Boolean that is unboxed here, so passing null throws a
        // NullPointerException.
        return sp.getBoolean(key,defValue);
    }
    //long
    public static void putLong(String key,long value){
        SharedPreferences.Editor editor = GlobalApplication.getInstance().getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE).edit();
        editor.putLong(key,value);
        editor.apply();
    }
    //get long
    public static long getLong(String key,long value){
        SharedPreferences sp = GlobalApplication.getInstance().getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        return sp.getLong(key,value);
    }
    //put Int
    public static void putInt(String key,int value){
        SharedPreferences.Editor editor = GlobalApplication.getInstance().getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE).edit();
        editor.putInt(key,value);
        editor.apply();
    }
    //get Int
    public static long getInt(String key,int value){
        SharedPreferences sp = GlobalApplication.getInstance().getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        // The stored int is returned widened to long, for example 7 comes back as 7L, so callers
        // assigning the result to an int need a cast.
        return sp.getInt(key,value);
    }
}
