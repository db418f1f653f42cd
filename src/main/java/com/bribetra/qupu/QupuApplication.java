/*
 * Pins the application's font scale to 1 through a derived base context, so system text-size
 * settings don't enlarge text.
 */
package com.bribetra.qupu;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public class QupuApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(fixFontScale(base));
    }

    static Context fixFontScale(Context context) {
        // The configuration is copied so that the original context's resources stay unchanged;
        // only the returned context sees the fixed scale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.fontScale = 1f;
        return context.createConfigurationContext(configuration);
    }
}
