/*
 * Displays the address from the launching intent's url extra in the shared full-screen WebView
 * through MainActivity.showPage.
 */
package com.bribetra.qupu;

import android.os.Bundle;

// Shows a linked document, such as the full privacy policy.
public class yszc extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.showPage(this, getIntent().getStringExtra("url"));
    }
}
