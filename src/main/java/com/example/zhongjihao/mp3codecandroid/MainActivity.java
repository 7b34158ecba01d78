/*
 * Loads the native library "teap" when the class is first used, and on creation calls its native
 * stringFromJNI, appending the result to a local string.
 */
package com.example.zhongjihao.mp3codecandroid;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    static {
        System.loadLibrary("teap");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String info = "";
        info += stringFromJNI();

    }

    public native String stringFromJNI();
}
