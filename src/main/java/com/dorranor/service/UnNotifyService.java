package com.dorranor.service;

/**
 * Started by the alarm at the end of the daily usage window: the apps the parent locked are
 * locked again.
 */
public class UnNotifyService extends NotifyService {

    @Override
    protected boolean lockApps() {
        return true;
    }
}
