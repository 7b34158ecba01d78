// Stand-in for android-opencc (not served): the conversion asked for.
package com.zqc.opencc.android.lib;

public enum ConversionType {
    S2T
}
