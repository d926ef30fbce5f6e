/*
 * Looks up the device maker and, for six makers, points an intent at that maker's autostart
 * settings screen, then shows a dialog that opens it. Either button records through
 * UserSessionManager that the question was answered, and the dialog cannot be dismissed without a
 * button.
 */
package com.dorranor.appConstants;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import com.dorranor.R;
import com.dorranor.utils.UserSessionManager;

public class ConstantMethods {

    // Asks once, on the makers that stop background apps, to allow autostart in the maker's own settings page
    public static void checkAutoStartPermission(final Activity activity) {
        final Intent intent = new Intent();
        String manufacturer = Build.MANUFACTURER;
        // equalsIgnoreCase lets a maker reported as Xiaomi or XIAOMI match the same branch.
        if (manufacturer.equalsIgnoreCase("xiaomi")) {
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        } else if (manufacturer.equalsIgnoreCase("oppo")) {
            intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        } else if (manufacturer.equalsIgnoreCase("vivo")) {
            intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        } else if (manufacturer.equalsIgnoreCase("letv")) {
            intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
        } else if (manufacturer.equalsIgnoreCase("honor")) {
            // The honor branch opens a screen in the com.huawei.systemmanager package rather than
            // an honor-named one.
            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        } else if (manufacturer.equalsIgnoreCase("asus")) {
            intent.setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"));
        } else {
            // Any other maker returns here before the session is touched, so no status is stored
            // for it.
            return;
        }
        final UserSessionManager userSessionManager = new UserSessionManager(activity);
        new AlertDialog.Builder(activity)
                .setMessage(R.string.autostart_message)
                .setCancelable(false)
                .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The status is stored before starting the activity, so it is kept even
                        // when the screen cannot be opened.
                        userSessionManager.putAutostartStatus();
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        userSessionManager.putAutostartStatus();
                    }
                })
                .show();
    }
}
