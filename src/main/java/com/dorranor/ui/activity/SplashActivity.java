/*
 * Shows a version label and, after a two-second delay, routes to the next screen. With a session
 * and every required grant present it opens PinActivity; with a session but any grant missing it
 * opens the permissions screen; otherwise it opens login. The grant checks are package-visible
 * static helpers that depend only on the passed context or the app instance.
 */
package com.dorranor.ui.activity;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.widget.TextView;

import com.dorranor.App;
import com.dorranor.R;
import com.dorranor.appBlock.CommonMethods;
import com.dorranor.utils.PolicyManager;
import com.dorranor.webProtection.WebProtectionService;

import java.util.List;

public class SplashActivity extends BaseAppCompactActivity {

    private PolicyManager policyManager;
    private Handler handler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        TextView tvAppVersionInfo = findViewById(R.id.tvAppVersionInfo);
        tvAppVersionInfo.setText(getString(R.string.app_version, "1.0.1"));
        policyManager = new PolicyManager(App.getInstance());
        // The Handler is bound to the main looper because onCreate runs there; onDestroy clears it
        // so the delayed route never fires after the splash is closed.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void run() {
                if (userSessionManager.checklogin()) {
                    if (checkAllPermissions()) {
                        startActivityOnTop(PinActivity.class, true);
                    } else {
                        startActivityOnTop(PermissionsActivity.class, true);
                    }
                } else {
                    startActivityOnTop(LoginActivity.class, true);
                }
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    // Device admin, usage access, overlay and accessibility service must all be granted
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean checkAllPermissions() {
        // && short-circuits, so each later check runs only while the earlier ones pass.
        return policyManager.isAdminActive() &&
                isUsageAccessSettingOn() &&
                canDrawOverlays(App.getInstance()) &&
                isAccessibilitySettingsOn(App.getInstance());
    }

    // Drawing over other apps needs no grant before Android 6
    static boolean canDrawOverlays(Context context) {
        return !CommonMethods.checkAndroidVersionFor23(context) || Settings.canDrawOverlays(context);
    }

    /**
     * queryUsageStats returns an empty list when the app lacks usage access, so a non-empty result
     * over daily buckets from 0 to now is taken as granted. A device with no recorded usage at all
     * would also read as off.
     */
    static boolean isUsageAccessSettingOn() {
        UsageStatsManager lUsageStatsManager =
                (UsageStatsManager) App.getInstance()
                        .getSystemService(Context.USAGE_STATS_SERVICE);

        List<UsageStats> usageStatsList =
                lUsageStatsManager.queryUsageStats(
                        UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis());
        return !usageStatsList.isEmpty();
    }

    /**
     * Builds this app's WebProtectionService id as package name, a slash, and the canonical class
     * name, then searches the colon-separated list of enabled services for it, comparing entry by
     * entry and ignoring case.
     */
    static boolean isAccessibilitySettingsOn(Context mContext) {
        int accessibilityEnabled = 0;
        final String service = mContext.getPackageName()
                + "/" + WebProtectionService.class.getCanonicalName();
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter =
                new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // A null list, or one with no matching entry, also ends in false.
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();

                    if (accessibilityService.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
