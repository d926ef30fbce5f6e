/*
 * Lists installed apps that are not yet locked and lets the user lock one by tapping it. On first
 * entry the shared database is initialized. If its app table is empty, a background task scans
 * installed packages, stores them and then fills the list from the database; otherwise the list is
 * read straight from the database. Each tap saves the new lock state through AppLockDbHelper and
 * then calls CheckRunningActivityService.loadDB. On some device makers the screen also asks for
 * auto-start permission while the session has no record of it being granted.
 */
package com.dorranor.appBlock;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranor.App;
import com.dorranor.R;
import com.dorranor.appConstants.ConstantMethods;
import com.dorranor.ui.activity.BaseAppCompactActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AppLockHomeActivity extends BaseAppCompactActivity {

    private ListView mListView;
    /**
     * Filled from the database with unlocked apps only. Tapped positions index into this list, and
     * the adapter shares the same list.
     */
    private ArrayList<AppLock> mAllAppsItemList;

    private AppLockAdapter appLockAdapter;
    /**
     * Holds the item from the most recent tap.
     */
    AppLock app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock_main);

        setUpToolbar(new ToolbarListener() {
            @Override
            public void onToolBarSetup(AppCompatImageView imageView, TextView textView) {

                imageView.setImageResource(R.drawable.ic_arrow_back_white);
                textView.setText(R.string.app_block);

                imageView.setVisibility(View.VISIBLE);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
        });

        mListView = findViewById(R.id.xLvAppLock);

        setAppItemClickListener();

        String manufacturer = Build.MANUFACTURER;

        // Manufacturer names are compared without regard to case. The auto-start prompt appears
        // only for these makers, and only while the stored auto-start status is false.
        if (manufacturer.equalsIgnoreCase("xiaomi") || manufacturer.equalsIgnoreCase("oppo")
                || manufacturer.equalsIgnoreCase("vivo") || manufacturer.equalsIgnoreCase("letv") || manufacturer.equalsIgnoreCase("honor")
                || manufacturer.equalsIgnoreCase("asus")) {

            if (!userSessionManager.getAutostartStatus()) {
                ConstantMethods.checkAutoStartPermission(AppLockHomeActivity.this);
            }
        }


        showAppList();
    }

    private void setAppItemClickListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A tap only ever locks: an unlocked app becomes locked, while a locked one stays
                // locked and shows the please_unblock_it_form_unblock_page message.
                CheckedTextView checkedTextView = view.findViewById(R.id.xTvTitle);
                 app = mAllAppsItemList.get(position);
                if (!app.lock) {
                    App.showToast(app.getTitle() + " Locked", Toast.LENGTH_SHORT);
                    app.lock = true;
                } else {
                    App.showToast(R.string.please_unblock_it_form_unblock_page);
                }
                checkedTextView.setChecked(app.lock);
                String packageName = mAllAppsItemList.get(position).getPackageName();
                try {
                    // Each save is its own write session of writeOpen, the update and then close,
                    // so the open count returns to where it was.
                    AppLockDbHelper dbAdapter = AppLockDbHelper.getDBAdapterInstance();
                    dbAdapter.writeOpen();
                    dbAdapter.updateAppLockCheckedStatus(packageName, app.lock);
                    dbAdapter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Redraws the rows so the check mark matches the changed lock flag.
                appLockAdapter.notifyDataSetChanged();
                try {
                    // Kept in its own try, so a failure here is only printed, after the lock state
                    // has already been saved.
                    CheckRunningActivityService.loadDB();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean isListShown = false;
    /**
     * Guards showAppList so the database check and the scan run at most once per activity
     * instance.
     */
    private boolean showAppList = false;

    private void showAppList() {
        if (!showAppList) {
            showAppList = true;

            try {
                // initDB must run before getDBAdapterInstance; passing the application object
                // builds the shared helper on the application context.
                AppLockDbHelper.initDB(App.getInstance());
                AppLockDbHelper dbAdapter = AppLockDbHelper.getDBAdapterInstance();
                dbAdapter.readOpen();
                // The count is read in its own read session, which is closed before the branch. A
                // count of 0 starts the scan; any other value reads the stored list.
                int count = dbAdapter.getAppsCount();
                dbAdapter.close();
                if (count == 0) {
                    // Runs on the thread pool executor, so it is not queued behind other
                    // AsyncTasks on the default serial executor.
                    new LoadInstalledApps().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    loadAppsFromDb();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadAppsFromDb() {
        try {
            AppLockDbHelper dbAdapter = AppLockDbHelper.getDBAdapterInstance();
            dbAdapter.readOpen();
            // Passing false selects apps whose stored flag is 0, so apps that are already locked
            // are left out of the list.
            mAllAppsItemList = dbAdapter.getAllAppItems(false);
            dbAdapter.close();
            Log.d("loadAppsFromDb", "mAllAppsItemList size : " + mAllAppsItemList.size());
            // The adapter is built with the application instance rather than this activity.
            appLockAdapter = new AppLockAdapter(App.getInstance(), mAllAppsItemList);
            mListView.setVisibility(View.VISIBLE);

            mListView.setAdapter(appLockAdapter);
            isListShown = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private class LoadInstalledApps extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog progressDialog;

        private LoadInstalledApps() {
            progressDialog = new ProgressDialog(AppLockHomeActivity.this);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the user waits until the scan and the database
            // insert finish.
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.progress_msg));
        }

        protected Boolean doInBackground(String... urls) {

            try {
                ArrayList<AppLock> allAppsItemList = new ArrayList<>();
                PackageManager pm = getPackageManager();
                List<PackageInfo> packs = pm.getInstalledPackages(0);
                for (int i = 0; i < packs.size(); i++) {
                    try {
                        PackageInfo p = packs.get(i);
                        // The app's own package is never listed.
                        if (p.packageName.equalsIgnoreCase(getPackageName())) {
                            continue;
                        }

                        // System apps are listed only when they have a launcher entry
                        if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                            // getLaunchIntentForPackage returns null for a package with no launch
                            // entry. The resulting exception is caught below, and that package is
                            // skipped.
                            Set<String> categories = pm.getLaunchIntentForPackage(p.packageName).getCategories();
                            Log.d("loadInstalledApps", "categories : " + categories);
                            if (!categories.contains("android.intent.category.LAUNCHER")) {
                                continue;
                            }
                        }

                        AppLock appItem = new AppLock();

                        // CommonMethods.DrawableToString turns the icon into a string so it fits
                        // the TEXT icon column.
                        String icon = CommonMethods.DrawableToString(pm.getApplicationIcon(p.packageName));
                        appItem.setTitle(p.applicationInfo.loadLabel(pm).toString());
                        appItem.setPackageName(p.packageName);

                        appItem.setAppLock(false);
                        appItem.setIcon(icon);
                        allAppsItemList.add(appItem);

                        Log.d("loadInstalledApps", "packageName : " + p.packageName + ", appName : " + p.applicationInfo.loadLabel(pm).toString());
                    } catch (Exception e) {
                        // A failure on one package only drops that package; the scan goes on with
                        // the next one.
                        e.getMessage();
                    }

                }
                Log.d("loadInstalledApps", "allAppsItemList size : " + allAppsItemList.size());
                // All collected apps are written in one write session after the loop, each with
                // its lock flag set to false.
                try {
                    AppLockDbHelper db = AppLockDbHelper.getDBAdapterInstance();
                    db.writeOpen();
                    db.insertAppItems(allAppsItemList);
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The result is always false, and onPostExecute does not use it.
            return false;
        }

        protected void onPostExecute(Boolean outUrls) {
            super.onPostExecute(outUrls);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Runs on the main thread after the insert, so the list is read from the rows just
            // stored.
            loadAppsFromDb();

        }
    }


}
