/*
 * Runs the website-blocking screen. It reads the stored blocked sites from AppLockDbHelper,
 * fetches the server's list with a GET request, and writes the fetched list to the database when
 * it has more entries than the stored one. On each onStart it checks whether this app's
 * WebProtectionService is enabled as an accessibility service and, where
 * CommonMethods.checkAndroidVersionFor23 holds, whether overlay permission is granted, then sets
 * the message and the start button to match. It also lists installed browsers with their icons
 * through BrowsersAdapter. Returning from accessibility settings with request code 121 starts the
 * service.
 */
package com.dorranor.webProtection;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dorranor.App;
import com.dorranor.R;
import com.dorranor.appBlock.AppLockDbHelper;
import com.dorranor.appBlock.CommonMethods;
import com.dorranor.appBlock.WebSiteBlock;
import com.dorranor.appConstants.ConstantMethods;
import com.dorranor.ui.activity.BaseAppCompactActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebProtectionActivity extends BaseAppCompactActivity {

    private static final String TAG = WebProtectionActivity.class.getSimpleName();
    /**
     * This package is left out of the browser list built in initialize.
     */
    public static final String MOZILLA = "org.mozilla.firefox";
    /**
     * This and OPERA_MINI are looked up by package name and added to the browser list when
     * installed.
     */
    public static final String OPERA = "com.opera.browser";
    public static final String OPERA_MINI = "com.opera.mini.native";
    private static String GetWebsiteListUrl = "http://service.example/api/index.php/".concat("block-websites");
    private ListView mListAllBrowsers;
    private TextView mTextSafeBrowserMsg;
    private Button mBtnStartAccess;
    /**
     * Sites stored before the fetch; their count decides whether the fetched list is written.
     */
    ArrayList<WebSiteBlock> dbWebsiteList;
    RequestQueue requestWebsiteData;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_protection_activity);
        setUpToolbar(new ToolbarListener() {
            @Override
            public void onToolBarSetup(AppCompatImageView mIvToolIcon, TextView mTxtToolTitle) {
                mIvToolIcon.setImageResource(R.drawable.ic_arrow_back_white);
                mTxtToolTitle.setText(R.string.website_blocking);
                mIvToolIcon.setVisibility(View.VISIBLE);
                mIvToolIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
        });

        try {
            // The stored list is read once here; if this block throws, dbWebsiteList stays null.
            AppLockDbHelper.initDB(getApplicationContext());
            AppLockDbHelper dbHelper = AppLockDbHelper.getDBAdapterInstance();
            dbHelper.writeOpen();
            dbWebsiteList = dbHelper.getAllWebsiteList();
            dbHelper.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        requestWebsiteData = Volley.newRequestQueue(App.getInstance());

        mTextSafeBrowserMsg = findViewById(R.id.mTxtSafeBrowserMsg);
        mBtnStartAccess = findViewById(R.id.mBtnStartAccess);
        mListAllBrowsers = findViewById(R.id.mListAllBrowsers);
        String manufacturer = android.os.Build.MANUFACTURER;
        // The autostart permission check runs only for this fixed set of manufacturers, and only
        // while no autostart status has been saved.
        if ((manufacturer.equalsIgnoreCase("xiaomi") || manufacturer.equalsIgnoreCase("oppo")
            || manufacturer.equalsIgnoreCase("vivo") || manufacturer.equalsIgnoreCase("letv")
            || manufacturer.equalsIgnoreCase("honor") || manufacturer.equalsIgnoreCase("asus"))
            && !userSessionManager.getAutostartStatus()) {
            ConstantMethods.checkAutoStartPermission(this);
        }
        getWebsiteData();
    }

    private void getWebsiteData() {
        showProgressDialog();
        JsonObjectRequest getWebsiteListingReq = new JsonObjectRequest(Request.Method.GET, GetWebsiteListUrl, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Expects an object whose respon array holds items with id and url
                        // strings; a missing key throws JSONException, and then nothing is
                        // inserted.
                        JSONArray websiteArray = response.getJSONArray("respon");
                        ArrayList<WebSiteBlock> webSiteDetails = new ArrayList<>();
                        for (int i = 0; i < websiteArray.length(); i++) {
                            JSONObject jsonObject = websiteArray.getJSONObject(i);
                            WebSiteBlock details = new WebSiteBlock();
                            details.setId(jsonObject.getString("id"));
                            details.setName(jsonObject.getString("url"));
                            webSiteDetails.add(details);
                        }

                        // Compares counts only: 12 fetched against 10 stored passes all 12 to
                        // insertWebsites, while 10 against 10 writes nothing even if the URLs
                        // differ.
                        if (webSiteDetails.size() > dbWebsiteList.size()) {
                            try {
                                AppLockDbHelper.initDB(getApplicationContext());
                                AppLockDbHelper dbHelper = AppLockDbHelper.getDBAdapterInstance();
                                dbHelper.writeOpen();
                                dbHelper.insertWebsites(webSiteDetails);
                                dbHelper.close();
                                App.showToast(R.string.all_websites_loaded);
                                Log.e("ArraylistSize", webSiteDetails.size() + " " + dbWebsiteList.size());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Also reached after a JSONException, so every successful response closes the
                    // progress dialog.
                    dismissProgressDialog();
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts close the progress dialog here and show an error
                // toast.
                dismissProgressDialog();
                App.showToast(R.string.unable_to_get_website_data);
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Every request for the list carries these fixed client and key headers.
                headers.put("Client-Service", "smb");
                headers.put("Auth-Key", "YOUR_AUTH_KEY");
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // A 15000 ms timeout with no retries, so a failure goes straight to the error listener.
        getWebsiteListingReq.setRetryPolicy(new DefaultRetryPolicy(
            15000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestWebsiteData.add(getWebsiteListingReq);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so the message and button pick up permissions granted in settings
        // while the screen was in the background.
        initialize();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initialize() {
        if (isAccessibilitySettingsOn(getApplicationContext())) {
            if (CommonMethods.checkAndroidVersionFor23(getApplicationContext())) {
                // Accessibility is on; a missing overlay permission shows the enable message and a
                // button to WebProtectionPermissionsActivity.
                if (Settings.canDrawOverlays(getApplicationContext())) {
                    mTextSafeBrowserMsg.setText(getResources().getText(R.string.web_protection_message));
                    mBtnStartAccess.setVisibility(View.GONE);
                } else {
                    mTextSafeBrowserMsg.setText(getResources().getText(R.string.enable_web_protection_message));
                    mBtnStartAccess.setVisibility(View.VISIBLE);
                    mBtnStartAccess.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivityOnTop(WebProtectionPermissionsActivity.class, false);
                        }
                    });
                }
            } else {
                // Where checkAndroidVersionFor23 is false, no overlay check is made, so an enabled
                // service is enough.
                mTextSafeBrowserMsg.setText(R.string.web_protection_message);
                mBtnStartAccess.setVisibility(View.GONE);
            }
        } else {
            // Accessibility is off: the message is blank, and the button opens either the
            // permissions screen or the system accessibility settings with request code 121.
            mTextSafeBrowserMsg.setText("");
            mBtnStartAccess.setVisibility(View.VISIBLE);
            mBtnStartAccess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CommonMethods.checkAndroidVersionFor23(getApplicationContext())) {
                        startActivityOnTop(WebProtectionPermissionsActivity.class, false);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        startActivityForResult(intent, 121);
                    }
                }
            });
        }

        // Filled in step, with a name and its icon at the same index, as BrowsersAdapter expects.
        ArrayList<String> arrBrowsersName = new ArrayList<>();
        ArrayList<String> arrBrowsersDrawable = new ArrayList<>();

        PackageManager pm = getApplicationContext().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_APP_BROWSER);
        // Finds the activities that declare ACTION_MAIN with CATEGORY_APP_BROWSER.
        List<ResolveInfo> resInfos = pm.queryIntentActivities(mainIntent, 0);

        for (int i = 0; i < resInfos.size(); i++) {
            // Package names are compared case-insensitively, so MOZILLA is skipped whatever its
            // case.
            if (!resInfos.get(i).activityInfo.packageName.equalsIgnoreCase(MOZILLA)) {
                arrBrowsersName.add(resInfos.get(i).loadLabel(pm).toString());
                Log.e(TAG, "arrBrowsersName : " + arrBrowsersName.get(arrBrowsersName.size() - 1));
                arrBrowsersDrawable.add(CommonMethods.DrawableToString(resInfos.get(i).loadIcon(pm)));
            }
        }
        // If NameNotFoundException is thrown, the rest of this block is skipped, so later OPERA
        // entries are not added.
        try {
            if (CommonMethods.isPackageInstalled(getApplicationContext(), OPERA)) {
                arrBrowsersName.add((String) pm.getApplicationLabel(pm.getApplicationInfo(OPERA, PackageManager.GET_META_DATA)));
                arrBrowsersDrawable.add(CommonMethods.DrawableToString(pm.getApplicationIcon(OPERA)));
            }
            if (CommonMethods.isPackageInstalled(getApplicationContext(), OPERA_MINI)) {
                arrBrowsersName.add((String) pm.getApplicationLabel(pm.getApplicationInfo(OPERA_MINI, PackageManager.GET_META_DATA)));
                arrBrowsersDrawable.add(CommonMethods.DrawableToString(pm.getApplicationIcon(OPERA_MINI)));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The adapter and the lists are rebuilt on every onStart.
        BrowsersAdapter adapter = new BrowsersAdapter(getApplicationContext(), arrBrowsersName, arrBrowsersDrawable);
        mListAllBrowsers.setAdapter(adapter);
    }

    /**
     * Reads ACCESSIBILITY_ENABLED and, only when it is 1, splits ENABLED_ACCESSIBILITY_SERVICES on
     * colons to look for this app's service entry, compared case-insensitively.
     */
    private boolean isAccessibilitySettingsOn(Context mContext) {
        int accessibilityEnabled = 0;
        // With package name com.dorranor this would be
        // com.dorranor/com.dorranor.webProtection.WebProtectionService.
        final String service = mContext.getPackageName() + "/" + WebProtectionService.class.getCanonicalName();
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                mContext.getApplicationContext().getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                mContext.getApplicationContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // A null list of enabled services falls through to false.
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        Log.v(TAG, "ACCESSIBILITY IS ENABLED");
                        return true;
                    }
                }
            }
        } else {
            Log.v(TAG, "ACCESSIBILITY IS DISABLED");
        }

        return false;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // 121 matches the request from the accessibility settings button; the service is started
        // whatever result code comes back.
        if (reqCode == 121) {
            Intent intent = new Intent(WebProtectionActivity.this, WebProtectionService.class);
            startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the activity's queue so its dispatcher threads end with the screen.
        requestWebsiteData.stop();
    }
}
