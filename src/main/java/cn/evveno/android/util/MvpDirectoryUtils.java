/*
 * Creates the fixed folder /sdcard/Evveno/mvp/ and any missing parents; both a false result from
 * mkdirs and any exception are ignored.
 */
package cn.evveno.android.util;

import java.io.File;

/**
 * 创建mvp文件夹工具类
 */
public class MvpDirectoryUtils {
    /**
     * 创建mvp文件夹
     */
    public static void createMvpDirectory(){
        File file=new File("/sdcard/Evveno/mvp/");
        if(!file.exists()){
            //不存在则创建
            try{
                file.mkdirs();
            }catch(Exception e){}
        }
    }
}
