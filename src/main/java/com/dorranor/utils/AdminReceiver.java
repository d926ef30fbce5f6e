package com.dorranor.utils;

import android.app.admin.DeviceAdminReceiver;

// The app's device-admin component, which PolicyManager asks about
public class AdminReceiver extends DeviceAdminReceiver {
}
