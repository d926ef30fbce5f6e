/*
 * Each button opens the system screen for one grant; the state is checked again in onResume, which
 * runs when the user comes back from that screen. Missing grants keep their buttons visible and
 * granted ones are hidden; once all four hold, the PIN screen replaces this one.
 */
package com.dorranor.ui.activity;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorranor.R;
import com.dorranor.utils.PolicyManager;

/**
 * Asks for the four grants the app needs: device admin, usage access, drawing over other apps and
 * the accessibility service. Each button shows while its grant is missing; with all four it goes
 * on to the PIN.
 */
public class PermissionsActivity extends BaseAppCompactActivity {

    private PolicyManager policyManager;
    private Button btnDeviceAdmin, btnUsageAccess, btnOverlay, btnAccessibility;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        setUpToolbar(new ToolbarListener() {
            @Override
            public void onToolBarSetup(AppCompatImageView imageView, TextView textView) {
                // Only the title is set; unlike the other screens, the toolbar icon gets no image
                // or click handler.
                textView.setText(R.string.premissions);
            }
        });
        policyManager = new PolicyManager(this);
        btnDeviceAdmin = findViewById(R.id.btnDeviceAdmin);
        btnUsageAccess = findViewById(R.id.btnUsageAccess);
        btnOverlay = findViewById(R.id.btnOverlayPermission);
        btnAccessibility = findViewById(R.id.btnAccessibilityPermission);

        btnDeviceAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                // The component tells the system which admin receiver to activate, and the
                // explanation is shown on its prompt.
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, policyManager.getAdminComponent());
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_explanation));
                startActivity(intent);
            }
        });
        btnUsageAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Usage access is what lets UsageStatsManager.queryEvents in the check service
                // return events.
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            }
        });
        btnOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package: URI opens the overlay setting for this app rather than the list of
                // all apps.
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            }
        });
        btnAccessibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onResume() {
        super.onResume();
        // All four grants are read before deciding, so the buttons and the jump to the PIN screen
        // use the same snapshot.
        boolean adminActive = policyManager.isAdminActive();
        boolean usageAccess = SplashActivity.isUsageAccessSettingOn();
        boolean overlay = SplashActivity.canDrawOverlays(this);
        boolean accessibility = SplashActivity.isAccessibilitySettingsOn(this);
        if (adminActive && usageAccess && overlay && accessibility) {
            // true finishes this screen, so Back from the PIN screen does not return here.
            startActivityOnTop(PinActivity.class, true);
            return;
        }
        // With only usage access missing, for example, three buttons go GONE and just
        // btnUsageAccess stays visible.
        btnDeviceAdmin.setVisibility(adminActive ? View.GONE : View.VISIBLE);
        btnUsageAccess.setVisibility(usageAccess ? View.GONE : View.VISIBLE);
        btnOverlay.setVisibility(overlay ? View.GONE : View.VISIBLE);
        btnAccessibility.setVisibility(accessibility ? View.GONE : View.VISIBLE);
    }
}
