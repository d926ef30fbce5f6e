/*
 * Home screen: it wires a toolbar menu and four feature cards to other screens, loads
 * advertisement banners into a slider, shows a one-time dialog to free-package users, schedules a
 * daily licence refresh alarm, and opens a permissions screen when any required permission is
 * missing. Opening app blocking needs overlay permission on the branch CommonMethods selects, plus
 * usage-stats access; each one is requested through showAccessDialog with type 2 or 1. Each
 * onStart disables cards when the session reports zero days left, and starts the app-block and
 * web-protection services unless both already run. The Volley queue created in onCreate serves the
 * advertisement request and is stopped in onDestroy.
 */
package com.dorranor.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dorranor.App;
import com.dorranor.R;
import com.dorranor.adapter.ImageSliderAdapter;
import com.dorranor.appBlock.AppLockHomeActivity;
import com.dorranor.appBlock.CheckRunningActivityService;
import com.dorranor.appBlock.CommonMethods;
import com.dorranor.modelClass.ModelAdvertise;
import com.dorranor.service.LicenceDetailsService;
import com.dorranor.ui.fragment.FreePackageDialog;
import com.dorranor.utils.PolicyManager;
import com.dorranor.webProtection.WebProtectionActivity;
import com.dorranor.webProtection.WebProtectionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ss.com.bannerslider.Slider;

public class DashboardActivity extends BaseAppCompactActivity {
    private Slider slider;
    CardView cardAppBlock,cardWebsiteBlock,cardRenewAccount,cardTimeSettings;
    PolicyManager policyManager;
    private static String GetAdvertisementUrl= "http://api.example/api/index.php/".concat("advertise");
    RequestQueue requestQueue;
    /**
     * This backing list is shared with imageSliderAdapter. getAdvertiseData appends banners to it
     * and then sets the adapter on the slider again so the new items show.
     */
    ArrayList<ModelAdvertise> arrayList;
    ImageSliderAdapter imageSliderAdapter;

    /**
     * The annotation only informs lint; the card handler still checks the version at run time
     * before it calls the API 23 overlay check.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setUpToolbar(new ToolbarListener() {
            @Override
            public void onToolBarSetup(AppCompatImageView imageView, TextView textView) {
                  textView.setText(R.string.app_name);

            }
        });

        // The menu is inflated directly into the toolbar view, and these items open screens
        // through startActivityOnTop. onCreateOptionsMenu inflates the same menu again for the
        // options menu, with its own listeners that use plain startActivity.
        Toolbar toolbar=findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.option_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId())
                {
                    case R.id.licence:
                        startActivityOnTop(LicenceInfoActivity.class,false);
                        break;
                    case R.id.profile:
                        startActivityOnTop(ProfileActivity.class,false);
                        break;
                    case R.id.support:
                        startActivityOnTop(SupportActivity.class,false);
                        break;
                    case R.id.blockedapps:
                        startActivityOnTop(BlockedAppsActivity.class,false);
                        break;
                    case R.id.aboutus:
                        startActivityOnTop(AboutUsActivity.class,false);
                        break;
                }
                return true;
            }
        });

        // The policy manager uses the application context; checkAllPermissions uses it only to ask
        // whether device admin is active.
        policyManager=new PolicyManager(App.getInstance());

        requestQueue= Volley.newRequestQueue(App.getInstance());

        arrayList = new ArrayList<>();
        cardAppBlock=findViewById(R.id.cardAppBlock);
        cardWebsiteBlock=findViewById(R.id.cardWebsiteBlock);
        cardRenewAccount=findViewById(R.id.cardRenewAccount);
        cardTimeSettings=findViewById(R.id.cardTimeSettings);
        slider = findViewById(R.id.banner_slider1);

        imageSliderAdapter = new ImageSliderAdapter(App.getInstance(),arrayList);

        // The slider is set up 3000 ms after creation: it rotates slides every 5000 ms with
        // indicator style 0 and size 12. The same adapter is also set when the advertisement
        // response arrives, so banners show whichever of the two runs later.
        slider.postDelayed(new Runnable() {
            @Override
            public void run() {
                        slider.setAdapter(imageSliderAdapter);
                        slider.setIndicatorStyle(0);
                        slider.setInterval(5000);
                        slider.setSelectedSlide(0);
                        slider.setIndicatorSize(12);
                        slider.setAnimateIndicators(true);
            }
        },3000);

        // These three calls come before the permission check, so the free-package dialog, the
        // banner request and the alarm are all set up even when the permissions screen opens next.
        checkFreePackage();

        getAdvertiseData();
        updateKeyData();

        // If any one of the four checks fails, the permissions screen opens; onCreate still goes
        // on to wire the card listeners below.
        if(!checkAllPermissions())
        {
            startActivityOnTop(PermissionsActivity.class,true);
        }


        cardAppBlock.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {

                // When this check passes, the overlay permission is required first (dialog type 2)
                // and usage access second (type 1). When it fails, only usage access is checked.
                if(CommonMethods.checkAndroidVersionFor23(App.getInstance()))
                {
                     if(!Settings.canDrawOverlays(App.getInstance()))
                     {
                         showAccessDialog(2);
                     }
                     else {
                         if(isUsageAccessSettingOn())
                         {
                             Intent appLockHomeIntent = new Intent(DashboardActivity.this,AppLockHomeActivity.class);
                             startActivity(appLockHomeIntent);
                         }
                         else
                         {
                             showAccessDialog(1);
                         }
                     }
                }
                else
                {
                     if(isUsageAccessSettingOn())
                     {
                                Intent appLockHomeIntent = new Intent(DashboardActivity.this,AppLockHomeActivity.class);
                                startActivity(appLockHomeIntent);

                     }
                     else {
                         showAccessDialog(1);
                     }
                }

            }
        });

        cardWebsiteBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DashboardActivity.this,WebProtectionActivity.class));
            }
        });

        cardRenewAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DashboardActivity.this,PackageDetailsActivity.class));
            }
        });

        cardTimeSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DashboardActivity.this,TimeSettingsActivity.class));
            }
        });
      }

      /**
       * All four must hold: device admin is active, usage access is granted, overlay drawing is
       * allowed, and the web-protection accessibility service is enabled. The && chain stops at
       * the first false.
       */
      @RequiresApi(api = Build.VERSION_CODES.M)
      private boolean checkAllPermissions()
      {
          return policyManager.isAdminActive() && isUsageAccessSettingOn()
                  && SplashActivity.canDrawOverlays(App.getInstance())
                  && isAccessibilitySettingsOn(App.getInstance());
      }

    /**
     * Reads ACCESSIBILITY_ENABLED; only when it is 1 does it split the colon-separated
     * ENABLED_ACCESSIBILITY_SERVICES list and compare each entry, ignoring case, with
     * "package/canonical class name" of WebProtectionService. If the setting is missing it stays
     * 0, and a null list also gives false.
     */
    private boolean isAccessibilitySettingsOn(Context mContext) {
        int accessibilityEnabled = 0;
        final String service = getApplicationContext().getPackageName() + "/" + WebProtectionService.class.getCanonicalName();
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

    /**
     * The dialog appears only for the package named "Free Package" (case-insensitive) and only
     * while the session says the trial popup has not been acknowledged. Any earlier dialog tagged
     * "free_package" is removed in the same transaction so two never stack. The back-stack entry
     * lets onBackPressed pop the dialog.
     */
    private void checkFreePackage() {
          if(userSessionManager.getPackageName().equalsIgnoreCase("Free Package"))
          {
              if (!userSessionManager.isTrialPopupOk())
              {
                  FragmentManager fragmentManager = getSupportFragmentManager();
                  FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                  Fragment prev = fragmentManager.findFragmentByTag("free_package");
                  if (prev != null) {
                      fragmentTransaction.remove(prev);
                  }

                  fragmentTransaction.addToBackStack(null);

                  // Create and show the dialog.
                  FreePackageDialog freePackageDialog = new FreePackageDialog();
                  freePackageDialog.show(fragmentTransaction, "free_package");
              }

          }
    }

    /**
     * Registers a repeating RTC_WAKEUP alarm that starts LicenceDetailsService one day from now
     * and then every day. The same intent with request code 0 yields an equal PendingIntent, so
     * each call replaces the earlier alarm and restarts the one-day countdown.
     */
    private void updateKeyData() {


        AlarmManager manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, LicenceDetailsService.class);
        PendingIntent pi = PendingIntent.getService(this,0,intent,0);
        manager.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,pi);

    }

    /**
     * These listeners open the same screens as the toolbar menu handler in onCreate, but through
     * plain startActivity. Each returns true, which marks the click as handled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu, menu);
        MenuItem profile=menu.findItem(R.id.profile);
        MenuItem licence=menu.findItem(R.id.licence);
        MenuItem appLocked=menu.findItem(R.id.blockedapps);
        MenuItem support=menu.findItem(R.id.support);
        MenuItem aboutus=menu.findItem(R.id.aboutus);

        aboutus.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(DashboardActivity.this,AboutUsActivity.class));
                return true;
            }
        });

        licence.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(DashboardActivity.this,LicenceInfoActivity.class));
                return true;
            }
        });

        profile.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                startActivity(new Intent(DashboardActivity.this,ProfileActivity.class));
                return true;

            }
        });

        support.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(DashboardActivity.this,SupportActivity.class));
                return true;
            }
        });

        appLocked.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(DashboardActivity.this,BlockedAppsActivity.class));
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result for request code 100 is only logged; every other result is passed to
        // the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            Log.e("Admin_Enabled","True");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Posts with no body and expects {"data":{"respon":[{"image":…,"url":…}]}}. Each element
     * becomes one ModelAdvertise that is appended to the shared list. A missing key throws a
     * JSONException that keeps the items already added but skips setting the adapter here.
     */
    private void getAdvertiseData()
    {
         JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, GetAdvertisementUrl, null, new Response.Listener<JSONObject>() {
             @Override
             public void onResponse(JSONObject response) {

                  try {

                      JSONObject data=response.getJSONObject("data");
                      JSONArray jsonArray = data.getJSONArray("respon");
                      for (int i = 0; i < jsonArray.length(); i++) {
                          JSONObject jsonObject = jsonArray.getJSONObject(i);
                          ModelAdvertise modelAdvertise=new ModelAdvertise();
                          modelAdvertise.imagePath= jsonObject.getString("image");
                          modelAdvertise.ImageUrl=jsonObject.getString("url");
                   
                          arrayList.add(modelAdvertise);

                      }
                      slider.setAdapter(imageSliderAdapter);

                  }
                  catch (JSONException e)
                  {

                      e.printStackTrace();

                  }

             }

         }, new Response.ErrorListener() {
             @Override
             public void onErrorResponse(VolleyError error) {
                 // Any failure, including timeouts, only shows the raw error text.
                 Toast.makeText(App.getInstance(),error.toString(),Toast.LENGTH_SHORT).show();

             }
         })
         {
             /**
              * Passing some request headers
              */
             @Override
             public Map<String, String> getHeaders() {
                 HashMap<String, String> headers = new HashMap<String, String>();
                 headers.put("Client-Service", "YOUR_CLIENT_SERVICE");
                 headers.put("Auth-Key", "YOUR_AUTH_KEY");
                 headers.put("Content-Type", "application/x-www-form-urlencoded");

                 return headers;
             }

         };

        // The timeout is 15000 ms with zero retries, so a failed request is not sent again.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(objectRequest);

    }

    @Override
    public void onBackPressed() {

        // With an empty back stack, back asks for confirmation; "Yes" sends the user to the home
        // screen through ACTION_MAIN with CATEGORY_HOME, leaving this activity unfinished. When an
        // entry exists, such as the free-package dialog's transaction, back pops it instead.
        if(getSupportFragmentManager().getBackStackEntryCount()==0)
        {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Are you sure you want to exit?")
                        .setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        }
                })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                      dialog.cancel();
                           }

                        });

                AlertDialog alert = builder.create();
                alert.show();

        }
        else {
            getSupportFragmentManager().popBackStack();
        }

    }

    /**
     * Type 1 asks for usage-data access, and any other value asks for overlay permission. "Allow"
     * opens the matching system settings screen; the overlay screen is aimed at this app's package
     * URI.
     */
    private void showAccessDialog(final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        String permissionInfo = "";
        if(type == 1)
        {
           permissionInfo = getResources().getString(R.string.usage_data_access);
        }
        else
        {
          permissionInfo = getResources().getString(R.string.overlay_for_next_screen);
        }
        builder.setTitle(getResources().getString(R.string.app_block)).setMessage(permissionInfo).setCancelable(false)
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();

                        if(type == 1)
                        {
                            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }

                        else {

                             Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getPackageName()));
                             startActivity(intent);
                        }

                    }

                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();

    }

    /**
     * Access is inferred by querying daily usage stats from time 0 to now. An empty result,
     * whatever its cause, counts as no access.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean isUsageAccessSettingOn() {
        boolean isAccessOn = true;
        UsageStatsManager usm = (UsageStatsManager) App.getInstance().getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, time);

        if (appList.isEmpty()) {
            isAccessOn = false;
        }

        return isAccessOn;
    }

    @Override
    protected void onStart() {
        super.onStart();

         // Days left are compared as the string "0". The time-settings, app-block and
         // website-block cards are disabled, while the renew card stays enabled.
         if(userSessionManager.getNoOfDays().equals("0"))
         {
               cardTimeSettings.setEnabled(false);
               cardAppBlock.setEnabled(false);
               cardWebsiteBlock.setEnabled(false);
               App.showToast(R.string.membership_expired_renew);
         }

         // This runs on every start, so the services are started again whenever isServiceRunning
         // reports that they are not both running.
         startServices();

    }

    private void startServices() {

        // Even when only one of the two services is running, both start intents are sent; starting
        // a service that is already running just delivers another start command to it.
        if(!isServiceRunning())
        {
            Intent appBlockIntent = new Intent(App.getInstance(),CheckRunningActivityService.class);
            Intent webProtectionIntent = new Intent(App.getInstance(),WebProtectionService.class);

            // From Android O on, startForegroundService is used, and a service started this way
            // must promptly call startForeground. Only the pre-O path adds the "service"=true
            // extra to the app-block intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                startForegroundService(appBlockIntent);
                startForegroundService(webProtectionIntent);
            }
            else
            {
                appBlockIntent.putExtra("service", true);
                startService(appBlockIntent);

                startService(webProtectionIntent);
            }
        }

    }

    // True only when both the app-block and the web-protection services are running
    private boolean isServiceRunning() {
        boolean appBlockRunning = false;
        boolean webProtectionRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // getRunningServices lists the running services the system exposes; from Android O on,
        // that is only this app's own services. Each class name is compared, ignoring case, with
        // the two fully qualified service names.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            String className = service.service.getClassName();
            if (CheckRunningActivityService.class.getName().equalsIgnoreCase(className)) {
                appBlockRunning = true;
            }
            if (WebProtectionService.class.getName().equalsIgnoreCase(className)) {
                webProtectionRunning = true;
            }
        }
        return appBlockRunning && webProtectionRunning;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the advertisement queue's dispatcher threads when the dashboard is destroyed.
        requestQueue.stop();
    }
}
