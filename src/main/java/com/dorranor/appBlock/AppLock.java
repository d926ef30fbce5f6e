/*
 * Plain holder for one app's row in the lock list: package name, title, icon string and lock flag,
 * where the flag is public and also reached through isAppLock and setAppLock.
 */
package com.dorranor.appBlock;

public class AppLock {

    private String packageName, title, icon;
    public boolean lock;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // The app's icon as a Base64 PNG string
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isAppLock() {
        return lock;
    }

    public void setAppLock(boolean lock) {
        this.lock = lock;
    }
}
