/*
 * Subclassing activities get a base context with font scale forced to 1, ignoring system text
 * size.
 */
package com.bribetra.qupu;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(QupuApplication.fixFontScale(newBase));
    }
}
