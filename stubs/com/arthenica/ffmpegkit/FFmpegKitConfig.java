// Stand-in for FFmpegKit's configuration: a font directory for the subtitles filter, given to
// Debian's ffmpeg (libass) through a fontconfig file, with the font name mappings as aliases.
package com.arthenica.ffmpegkit;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

public class FFmpegKitConfig {
    static volatile String fontConfigFile;

    public static void setFontDirectory(Context context, String fontDirectoryPath, Map<String, String> fontNameMapping) {
        StringBuilder conf = new StringBuilder("<?xml version=\"1.0\"?>\n<!DOCTYPE fontconfig SYSTEM \"fonts.dtd\">\n<fontconfig>\n")
                .append("  <dir>").append(fontDirectoryPath).append("</dir>\n")
                .append("  <include ignore_missing=\"yes\">/etc/fonts/fonts.conf</include>\n");
        if (fontNameMapping != null) {
            for (Map.Entry<String, String> entry : fontNameMapping.entrySet()) {
                conf.append("  <match target=\"pattern\"><test qual=\"any\" name=\"family\"><string>").append(entry.getKey())
                        .append("</string></test><edit name=\"family\" mode=\"assign\" binding=\"same\"><string>")
                        .append(entry.getValue()).append("</string></edit></match>\n");
            }
        }
        conf.append("</fontconfig>\n");
        File file = new File(context.getCacheDir(), "fonts.conf");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(conf.toString());
            fontConfigFile = file.getPath();
        } catch (IOException e) {
            fontConfigFile = null;
        }
    }
}
