/*
 * A main-thread Handler reruns one Runnable every second; each run asks UsageStatsManager which
 * app last came to the foreground since the previous run, and if that package is in the static
 * locked list it starts the home screen and shows a toast. The list is read through
 * AppLockDbHelper on create and again whenever loadDB is called, as BlockedAppsActivity and
 * NotifyService do. Each start command removes any pending run before posting a new one, so
 * repeated starts keep a single loop.
 */
package com.dorranor.appBlock;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.dorranor.App;
import com.dorranor.R;

import java.util.ArrayList;

/**
 * Foreground service: at a short interval it reads which app came to the foreground, and sends
 * the user to the home screen when that app is locked.
 */
public class CheckRunningActivityService extends Service {

    private static final long CHECK_INTERVAL = 1000;
    /**
     * Static so the static loadDB can replace it without a service instance; it is swapped whole,
     * not edited in place.
     */
    private static ArrayList<String> lockedPackages = new ArrayList<>();

    private Handler handler;
    /**
     * Start of the next usage-events query window, moved forward on each check so the same events
     * are not read twice.
     */
    private long lastCheckTime;

    private final Runnable checkRunningApp = new Runnable() {
        @Override
        public void run() {
            String foregroundPackage = getForegroundPackage();
            // Null means no app came forward in the window, so a locked app that stays open
            // without a new foreground event is not sent home again.
            if (foregroundPackage != null && lockedPackages.contains(foregroundPackage)) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                Toast.makeText(getApplicationContext(), getString(R.string.app_restricted, getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
            }
            // Reposts itself whether or not a locked app was found, so the loop runs until
            // onDestroy removes it.
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    // Reloads the locked packages after the lock table changes
    public static void loadDB() {
        AppLockDbHelper.initDB(App.getInstance());
        AppLockDbHelper dbAdapter = AppLockDbHelper.getDBAdapterInstance();
        dbAdapter.readOpen();
        lockedPackages = dbAdapter.getAllLockedPackages();
        dbAdapter.close();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        loadDB();
        handler = new Handler(Looper.getMainLooper());
        lastCheckTime = System.currentTimeMillis();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the service goes to the foreground with the shared
            // notification, under id 2.
            startForeground(2, CommonMethods.displayForegroundNotification(this));
        }
        handler.removeCallbacks(checkRunningApp);
        handler.postDelayed(checkRunningApp, CHECK_INTERVAL);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkRunningApp);
        super.onDestroy();
    }

    // The app last moved to the foreground since the previous check, or null
    private String getForegroundPackage() {
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents usageEvents = usageStatsManager.queryEvents(lastCheckTime, now);
        lastCheckTime = now;
        String foregroundPackage = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event);
            // Only MOVE_TO_FOREGROUND events count and the last one wins, so if two apps open
            // within one second only the later one is checked.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foregroundPackage = event.getPackageName();
            }
        }
        return foregroundPackage;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
