/*
 * Resolves file names against the external storage root and creates that directory, if missing,
 * when the class is initialised. STORAGE_DIR adds one more separator to STORAGE_PATH and so names
 * the same directory. createFile always hands back a File for the name, replacing any existing
 * file with an empty one.
 */
package com.pelvifen.hearingaid.audio.soundmeter;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileUtil {
    public static final String STORAGE_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator;
    public static final String STORAGE_DIR =  STORAGE_PATH + File.separator;

    static{
        // 相关文件夹检测
        File folderPath = new File(STORAGE_PATH);
        if(!folderPath.exists()){
            folderPath.mkdirs();
        }

        folderPath = new File(STORAGE_DIR);
        if(!folderPath.exists()) {
            folderPath.mkdirs();
        }
    }

    public static boolean isStorageMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }


    public static boolean fileExists(String fileName) {
        return new File(STORAGE_DIR + fileName).exists();
    }


    public static  File createFile(String name) {
        File file = new File(STORAGE_DIR+ name);
        if (file.exists()) {
            // createNewFile leaves an existing file untouched, so the old one is deleted first to
            // start empty.
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

}
