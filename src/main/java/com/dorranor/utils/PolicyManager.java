/*
 * Pairs the system device-policy service with the ComponentName built for AdminReceiver, both
 * fixed at construction, so callers can check whether that receiver is an active device admin or
 * obtain its component.
 */
package com.dorranor.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

public class PolicyManager {

    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;

    public PolicyManager(Context context) {
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, AdminReceiver.class);
    }

    public boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    public ComponentName getAdminComponent() {
        return adminComponent;
    }
}
