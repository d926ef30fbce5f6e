/*
 * Wraps one private SharedPreferences file named LoginValues, which holds login state, package
 * details, the parent number, a start and end time, autostart and trial flags, and a PIN. Each
 * setter writes through the shared editor and calls commit, which writes synchronously on the
 * calling thread, and each getter reads straight from the preferences. String getters return "0"
 * and boolean getters return false for a key that was never written, so callers cannot tell an
 * unset value from a stored "0".
 */
package com.dorranor.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSessionManager {

    private static final String IS_FIRST_TIME_PIN = "IsFirstTimePin";
    private static final String FIRST_TIME_PIN = "FirstTimePin";
    /**
     * Public so other classes can use this key name directly.
     */
    public static String IS_USER_LOGIN = "Is_Login";
    private static String USER_ID = "User_Id";
    private static String PACKAGE_NAME = "Package_Name";
    private static String PACKAGE_STATUS = "Package_Status";
    private static String PACKAGE_ACTIVE_DATE = "Package_Active_Date";
    private static String PACKAGE_EXPIRE_DATE = "Package_Expire_Date";
    private static String PACKAGE_VALIDITY = "Package_Validity";
    private static String PACKAGE_COST = "Package_Cost";
    private static String PARENT_NO = "Parent_No";
    private static String START_TIME = "Start_Time";
    private static String END_TIME = "End_Time";
    private static String AUTOSTART_PERMISSION = "Autostart_Permission";
    private static String NO_OF_DAYS = "No_Of_Days";
    private static String TRIAL_POPUP = "Trial_Popup";
    private SharedPreferences sharedPreferences;
    /**
     * One editor shared by all setters; anything outside code puts on it is saved by the next
     * commit from any method here.
     */
    public SharedPreferences.Editor editor;

    public UserSessionManager(Context context) {
        // Every instance opens the same file, so separate instances see each other's committed
        // values.
        sharedPreferences = context.getSharedPreferences("LoginValues", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.apply();
    }

    /**
     * Stores the id and the logged-in flag in a single commit, so checklogin turns true only
     * together with a saved id.
     */
    public void CreateSession(String userId) {
        editor.putString(USER_ID, userId);
        editor.putBoolean(IS_USER_LOGIN, true);
        editor.commit();
    }

    public void putAutostartStatus() {
        editor.putBoolean(AUTOSTART_PERMISSION, true);
        editor.commit();
    }

    public boolean getAutostartStatus() {
        return sharedPreferences.getBoolean(AUTOSTART_PERMISSION, false);
    }

    public String getUserId() {
        // "0" means no user id has been saved yet.
        return sharedPreferences.getString(USER_ID, "0");
    }

    public void updatePackageName(String name) {
        editor.putString(PACKAGE_NAME, name);
        editor.commit();
    }

    public String getPackageName() {
        return sharedPreferences.getString(PACKAGE_NAME, "0");
    }

    public void updatePackageStatus(String status) {
        editor.putString(PACKAGE_STATUS, status);
        editor.commit();
    }

    public String getPackageStatus() {
        return sharedPreferences.getString(PACKAGE_STATUS, "0");
    }

    public void updatePackageActiveDate(String date) {
        editor.putString(PACKAGE_ACTIVE_DATE, date);
        editor.commit();
    }

    public String getPackageActiveDate() {
        return sharedPreferences.getString(PACKAGE_ACTIVE_DATE, "0");
    }

    public void updatePackageExpireDate(String date) {
        editor.putString(PACKAGE_EXPIRE_DATE, date);
        editor.commit();
    }

    public String getPackageExpireDate() {
        return sharedPreferences.getString(PACKAGE_EXPIRE_DATE, "0");
    }

    public void updateNoOfDays(String days) {
        editor.putString(NO_OF_DAYS, days);
        editor.commit();
    }

    public String getNoOfDays() {
        return sharedPreferences.getString(NO_OF_DAYS, "0");
    }

    public void updatePackageCost(String packageCost) {
        editor.putString(PACKAGE_COST, packageCost);
        editor.commit();
    }

    public String getPackageCost() {
        return sharedPreferences.getString(PACKAGE_COST, "0");
    }

    public void updatePackageValidity(String validity) {
        editor.putString(PACKAGE_VALIDITY, validity);
        editor.commit();
    }

    public String getPackageValidity() {
        return sharedPreferences.getString(PACKAGE_VALIDITY, "0");
    }

    public void updateStartTime(String startTime) {
        editor.putString(START_TIME, startTime);
        editor.commit();
    }

    public void updateParentNo(String parentNo) {
        editor.putString(PARENT_NO, parentNo);
        editor.commit();
    }

    public String getParentNo() {
        return sharedPreferences.getString(PARENT_NO, "0");
    }

    public String getStartTime() {
        return sharedPreferences.getString(START_TIME, "0");
    }

    public void updateEndTime(String endTime) {
        editor.putString(END_TIME, endTime);
        editor.commit();
    }

    public String getEndTime() {
        return sharedPreferences.getString(END_TIME, "0");
    }

    public boolean checklogin() {
        return sharedPreferences.getBoolean(IS_USER_LOGIN, false);
    }

    public void logoutUser() {
        // clear removes every key in the file, so the autostart, PIN and trial popup flags fall
        // back to their defaults as well as the login data.
        editor.clear();
        editor.commit();

    }

    /**
     * Saves the passcode and sets the flag that firstTimePin reports, both in one commit.
     */
    public void CreatePinSession(String passcode) {
        editor.putString(FIRST_TIME_PIN, passcode);
        editor.putBoolean(IS_FIRST_TIME_PIN, true);
        editor.commit();
    }

    public boolean firstTimePin() {
        return sharedPreferences.getBoolean(IS_FIRST_TIME_PIN, false);
    }

    public String pinPasscode() {
        // Returns "0" when no PIN was saved; check firstTimePin to tell that case apart from a
        // stored PIN of "0".
        return sharedPreferences.getString(FIRST_TIME_PIN, "0");
    }

    public void setTrialPopupOk() {
        editor.putBoolean(TRIAL_POPUP, true);
        editor.commit();
    }

    public boolean isTrialPopupOk() {
        return sharedPreferences.getBoolean(TRIAL_POPUP, false);
    }

}
