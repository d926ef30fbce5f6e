package com.dorranor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorranor.appBlock.AppLockDbHelper;
import com.dorranor.appBlock.CheckRunningActivityService;

/**
 * Started by the alarm at the start of the daily usage window: the apps the parent locked are
 * unlocked until UnNotifyService locks them again at its end.
 */
public class NotifyService extends Service {

    protected boolean lockApps() {
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLockDbHelper.initDB(getApplicationContext());
        AppLockDbHelper dbAdapter = AppLockDbHelper.getDBAdapterInstance();
        dbAdapter.writeOpen();
        for (String packageName : dbAdapter.getAllUnlockedApps()) {
            dbAdapter.updateAppLockStatusFromService(packageName, lockApps());
        }
        dbAdapter.close();
        CheckRunningActivityService.loadDB();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
