/*
 * Screen that walks the user through granting the two permissions web protection relies on: an
 * enabled accessibility entry for WebProtectionService, and drawing over other apps. onCreate
 * binds the views and calls initialize, which shows a heading, text and button only for each
 * permission still missing, and leaves at once when both are granted. Each button opens the
 * matching system settings page with its own request code. onActivityResult uses that code to
 * decide what follows: returning from accessibility settings starts WebProtectionService and
 * closes the screen, while returning from the overlay page without the permission opens that page
 * again.
 */
package com.dorranor.webProtection;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorranor.R;
import com.dorranor.appBlock.CommonMethods;
import com.dorranor.ui.activity.BaseAppCompactActivity;

public class WebProtectionPermissionsActivity extends BaseAppCompactActivity {

    private static final String TAG =  WebProtectionPermissionsActivity.class.getSimpleName();

    /**
     * The accessibility button and its two texts are always shown or hidden together by
     * initialize; the overlay trio below works the same way.
     */
    private Button btnAccessibility;
    private TextView tvAccessibilityHeading;
    private TextView tvAccessibilityText;

    private Button btnOverlay;
    private TextView tvOverlayHeading;
    private TextView tvOverlayText;

    /**
     * API 23 is required because initialize calls Settings.canDrawOverlays, which was added in
     * that level.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_protection_permissions_activity);

        // The toolbar back arrow routes to onBackPressed, so it behaves like the device back key.
        setUpToolbar(new ToolbarListener() {
            @Override
            public void onToolBarSetup(AppCompatImageView xIvBack, TextView xTvTitle) {
                xIvBack.setImageResource(R.drawable.ic_arrow_back_white);
                xTvTitle.setText(R.string.premissions);
                xIvBack.setVisibility(View.VISIBLE);
                xIvBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebProtectionPermissionsActivity.this.onBackPressed();
                    }
                });
            }
        });

        btnAccessibility = findViewById(R.id.xBtnAccessibility);
        tvAccessibilityHeading = findViewById(R.id.xTvAccessibilityHeading);
        tvAccessibilityText = findViewById(R.id.xTvAccessibilityText);

        btnOverlay = findViewById(R.id.xBtnOverlay);
        tvOverlayHeading = findViewById(R.id.xTvOverlayHeading);
        tvOverlayText = findViewById(R.id.xTvOverlayText);

        // The views must be bound before initialize, which toggles their visibility.
        initialize();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initialize() {
        // When both permissions are already granted the screen leaves right away; the checks below
        // still run, but they only hide views.
        if (isAccessibilitySettingsOn(this)) {
            if (Settings.canDrawOverlays(this)) {
                onBackPressed();
            }
        }

        //---------Check Accessibility status  --------//
        if (!isAccessibilitySettingsOn(this)) {
            btnAccessibility.setVisibility(View.VISIBLE);
            tvAccessibilityHeading.setVisibility(View.VISIBLE);
            tvAccessibilityText.setVisibility(View.VISIBLE);
            btnAccessibility.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    // Request code 171 is matched in onActivityResult, which starts the service
                    // once the user comes back from this page.
                    startActivityForResult(intent, 171);
                }
            });
        }else{
            btnAccessibility.setVisibility(View.GONE);
            tvAccessibilityHeading.setVisibility(View.GONE);
            tvAccessibilityText.setVisibility(View.GONE);
        }

        //---------Check Overlay status  --------//
        if (!Settings.canDrawOverlays(this)) {
            btnOverlay.setVisibility(View.VISIBLE);
            tvOverlayHeading.setVisibility(View.VISIBLE);
            tvOverlayText.setVisibility(View.VISIBLE);
            btnOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The package: URI opens the overlay page for this app directly instead of the
                    // list of all apps.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName()));
                    // Request code 101 is matched in onActivityResult to decide whether to reopen
                    // this page.
                    startActivityForResult(intent, 101);
                }
            });
        }else{
            btnOverlay.setVisibility(View.GONE);
            tvOverlayHeading.setVisibility(View.GONE);
            tvOverlayText.setVisibility(View.GONE);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Coming back from accessibility settings starts the service whatever the result code and
        // whether or not the service was actually enabled. On O and later startForegroundService
        // is used, which obliges the service to call startForeground; WebProtectionService does
        // that in onStartCommand.
        if (requestCode == 171) {
            Log.d(TAG, "WebProtectionService");
            Intent serviceIntent = new Intent(this, WebProtectionService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // finish closes the screen without re-running initialize, so the overlay section is
            // not shown again here.
            finish();
        }

        // If the user returns without granting the overlay permission, the same page opens again
        // with the same code, so this repeats on each return without it. It only happens when
        // CommonMethods.checkAndroidVersionFor23 returns true.
        if (requestCode == 101 && !Settings.canDrawOverlays(this)) {
            if (CommonMethods.checkAndroidVersionFor23(this) && !Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getApplicationContext().getPackageName()));
                startActivityForResult(intent, 101);
            }
        }
    }

    /**
     * True only if accessibility is on globally and this service's full component name appears in
     * the enabled list. Example:
     * "com.dorranor/com.dorranor.webProtection.WebProtectionService". The
     * comparison ignores case.
     */
    private boolean isAccessibilitySettingsOn(Context mContext) {
        // Built as package name, slash, canonical class name, which is the form compared against
        // each entry of the enabled list.
        String service = getApplicationContext().getPackageName() + "/" + WebProtectionService.class.getCanonicalName();
        // Stays 0 when the setting is not found, and that case is treated as disabled.
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        }
        catch (Settings.SettingNotFoundException sNotFoundEx) {
            sNotFoundEx.printStackTrace();
        }

        // The enabled list is colon-separated, e.g. "x/y.A:x/y.B" yields "x/y.A" and then "x/y.B".
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            // The setting is null when nothing has been stored for it, and that case falls through
            // to false.
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String componentName = mStringColonSplitter.next();
                    if (componentName.equalsIgnoreCase(service)) {
                        Log.v(TAG, "ACCESSIBILITY IS ENABLED");
                        return true;
                    }
                }
            }
        }
       else
            Log.v(TAG, "ACCESSIBILITY IS DISABLED");
        return false;
    }
}
