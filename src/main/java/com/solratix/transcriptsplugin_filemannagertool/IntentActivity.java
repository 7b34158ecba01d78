/*
 * Entry activity for files shared or opened from other apps: it copies the incoming file into the
 * cache through IntentUtil, starts PandoraEntry with its file URL, then closes itself.
 */
package com.solratix.transcriptsplugin_filemannagertool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import io.dcloud.PandoraEntry;

public class IntentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        String path = IntentUtil.receiveActionSend(this, getIntent(), true);

        // receiveActionSend returns "" for every failure, so isEmpty can be called without a null
        // check.
        if (!path.isEmpty()) {
            String url = "file://" + path;
            //intent跳转
            Intent intent = new Intent(this, PandoraEntry.class);
            intent.putExtra("data", url);
            startActivity(intent);
            Log.e("----", url);
        }

        // Finishes in both cases, so this activity never stays on the back stack.
        finish();
    }

}
