/*
 * Holds mutable static settings shared across the app: a file directory path and a locale tag.
 */
package com.solratix.transcriptsplugin_filemannagertool.utils;

public class Constance {
    public static String fileDirectory = "";
    /**
     * 语言的选择，默认是中文.
     */
    public static String locale = "zh-Hans";
}
