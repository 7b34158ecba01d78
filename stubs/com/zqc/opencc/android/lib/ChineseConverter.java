// Stand-in for android-opencc (not served): hands the conversion on to opencc4j.
package com.zqc.opencc.android.lib;

import android.content.Context;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

public class ChineseConverter {
    public static String convert(String text, ConversionType type, Context context) {
        // Ignores type and context and always converts to Traditional, where android-opencc
        // converts as the type asks.
        return ZhConverterUtil.toTraditional(text);
    }
}
