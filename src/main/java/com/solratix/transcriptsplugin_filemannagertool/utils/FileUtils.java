/*
 * Provides file helpers: a move done as a byte copy followed by deleting the source, and a
 * recursive walk that flattens every regular file under a directory into a list of MyFile entries.
 */
package com.solratix.transcriptsplugin_filemannagertool.utils;

import com.solratix.transcriptsplugin_filemannagertool.share.domain.MyFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

public class FileUtils {



    /**
     * Copies the file in 1024-byte chunks and then deletes the source. The result is the outcome
     * of that delete, so a good copy with a failed delete returns false and leaves both files. An
     * existing target is overwritten, and any exception, for example from a path with no parent,
     * also returns false.
     */
    public static boolean moveFile(String oldPath, String newPath) {

        try {
            File oldFile = new File(oldPath);
            if(oldFile.exists()&&oldFile.canRead()&&oldFile.isFile()){
                FileInputStream fis = new FileInputStream(oldFile);
                File newFile = new File(newPath);
                if (!newFile.exists()) { // 如果不存在
                    newFile.getParentFile().mkdirs();

                }

                FileOutputStream fos = new FileOutputStream(newPath);
                int readcount = 0;
                byte[] buffer = new byte[1024];
                while ((readcount = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, readcount);
                }

                fis.close();
                fos.flush();
                fos.close();
                return oldFile.delete();
            }else{
                System.out.println("oldFile not exists or can not read!");
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Adds files from nested directories depth-first, and never adds the directories themselves. A
     * null listing, as for a path that is not a directory or cannot be read, adds nothing.
     */
    public static void listFiles(List<MyFile> tempList, File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.isDirectory()) {
                    MyFile file = new MyFile(f.getName(), f.length(),false,f.getPath());
                    tempList.add(file);
                }else{
                    listFiles(tempList,f);
                }
            }
        }
    }
}
