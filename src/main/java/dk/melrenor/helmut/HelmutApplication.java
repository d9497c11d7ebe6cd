package dk.melrenor.helmut;

import android.app.Application;
import android.content.Context;

import dk.melrenor.log.LogCleanupTask;
import dk.melrenor.log.Logger;

/**
 * Keeps the application context for the enums and presets that read their strings while they
 * are first used, and starts the file log.
 */
public class HelmutApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Logger.init(context);
        new LogCleanupTask().execute();
    }

    public static Context getContext() {
        return context;
    }
}
