/*
 * Accessibility service that watches text fields in other apps and sends the user to the home
 * screen when a field's text contains a blocked website name. The activity starts it, and
 * onStartCommand reapplies the event filter from onServiceConnected and, on Android O and later,
 * makes the service a foreground service. onServiceConnected chooses that filter: on some
 * manufacturers only window content changes from a collected list of browser packages, otherwise
 * all event types from all apps. onAccessibilityEvent then reads the blocked list from
 * AppLockDbHelper on each qualifying event and checks the field's text against it.
 */
package com.dorranor.webProtection;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.dorranor.R;
import com.dorranor.appBlock.AppLockDbHelper;
import com.dorranor.appBlock.CommonMethods;
import com.dorranor.appBlock.WebSiteBlock;

import java.util.ArrayList;
import java.util.List;

public class WebProtectionService extends AccessibilityService {

    private static final String TAG = WebProtectionService.class.getSimpleName();

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // The source node can be null, so it is checked before use.
        AccessibilityNodeInfo parentNodeInfo = event.getSource();
        try {
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                if (parentNodeInfo != null) {
                    // Only EditText sources are inspected, such as an address bar being typed in.
                    if (parentNodeInfo.getClassName().equals("android.widget.EditText")) {
                        // Starts empty, so if the database read fails nothing is blocked for this
                        // event.
                        ArrayList<WebSiteBlock> list = new ArrayList<>();
                        try {
                            // initDB must run before getDBAdapterInstance. The list is reread on
                            // every qualifying event, so newly added sites take effect without
                            // restarting the service, and the readOpen/close pair keeps the
                            // helper's open counter balanced.
                            AppLockDbHelper.initDB(this);
                            AppLockDbHelper dbAdapter = AppLockDbHelper.getDBAdapterInstance();
                            dbAdapter.readOpen();
                            list = dbAdapter.getAllWebsiteList();
                            dbAdapter.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String mWebURL = "";

                        if (parentNodeInfo.getText() != null) {
                            mWebURL = String.valueOf(parentNodeInfo.getText());

                            Log.e("websites", mWebURL);

                            // Send the user home when the edited text contains a blocked website
                            for (int i = 0; i < list.size(); i++) {
                                // Plain substring match: the text "m.example.com/news" contains
                                // the entry "example.com" and is blocked. Each matching entry
                                // launches home and shows the toast again, so text matching two
                                // entries triggers twice.
                                if (mWebURL.contains(list.get(i).getName())) {
                                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
                                    // service context.
                                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                                    startMain.addCategory(Intent.CATEGORY_HOME);
                                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(startMain);
                                    // The toast is posted to the main looper so that it is shown
                                    // from the UI thread.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "Website restricted by " + getString(R.string.app_name), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onInterrupt() {
        Log.d(TAG, "onInterrupt");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Calling onServiceConnected here reapplies the event filter on every start command, not
        // only when the system binds the service.
        onServiceConnected();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification id 1 makes this a foreground service, which the activity's
            // startForegroundService call requires on Android O and later.
            startForeground(1, CommonMethods.displayForegroundNotification(this));
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.d(TAG, "onServiceConnected");

        List<String> packages = new ArrayList<>();

        // Opera packages are added whenever they are installed, in addition to the browsers
        // resolved below.
        if (CommonMethods.isPackageInstalled(this, "com.opera.browser")) {
            packages.add("com.opera.browser");
        }
        if (CommonMethods.isPackageInstalled(this, "com.opera.mini.native")) {
            packages.add("com.opera.mini.native");
        }

        Intent browserIntent = new Intent(Intent.ACTION_MAIN);
        browserIntent.addCategory(Intent.CATEGORY_APP_BROWSER);

        // Every activity declaring the browser category is added, except the Firefox package,
        // which is matched ignoring case.
        List<ResolveInfo> browserResolveInfoList = getPackageManager().queryIntentActivities(browserIntent, 0);
        for (int i = 0; i < browserResolveInfoList.size(); i++) {
            if(!browserResolveInfoList.get(i).activityInfo.packageName.equalsIgnoreCase("org.mozilla.firefox"))
                packages.add(browserResolveInfoList.get(i).activityInfo.packageName);
        }

        Log.d(TAG, "packages size : " + packages.size());
        String[] package_names = packages.toArray(new String[packages.size()]);
        Log.d(TAG, "package_names size : " + package_names.length);

        String manufacturer = Build.MANUFACTURER;

        // On these manufacturers events come only from the collected package names and only as
        // content changes. The manufacturer string is compared ignoring case.
        if (manufacturer.equalsIgnoreCase("xiaomi") || manufacturer.equalsIgnoreCase("oppo") || manufacturer.equalsIgnoreCase("vivo") || manufacturer.equalsIgnoreCase("letv") || manufacturer.equalsIgnoreCase("honor") || manufacturer.equalsIgnoreCase("asus")) {
            final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            info.flags = AccessibilityServiceInfo.DEFAULT;
            info.packageNames = package_names;
            info.eventTypes = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            this.setServiceInfo(info);
        } else {
            final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
            // This assignment replaces the previous one, so all event types are delivered.
            // packageNames set to null below means events come from every app, and
            // notificationTimeout limits delivery of each event type to about once per 100 ms.
            info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
            info.notificationTimeout = 100;
            info.packageNames = null;
            this.setServiceInfo(info);
        }
    }

}
