/*
 * Reads the locked rows through AppLockDbHelper into the list on create. A tap remembers the app,
 * makes a six-digit code and opens DialogUnblockApplication with that code and the parent number
 * from the session. When the dialog reports back with 1, the row is marked unlocked in the
 * database, the list is reloaded and the check service reloads its locked packages.
 */
package com.dorranor.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorranor.App;
import com.dorranor.R;
import com.dorranor.appBlock.AppLock;
import com.dorranor.appBlock.AppLockAdapter;
import com.dorranor.appBlock.AppLockDbHelper;
import com.dorranor.appBlock.CheckRunningActivityService;
import com.dorranor.ui.fragment.DialogUnblockApplication;

import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Lists the locked apps; an app is unlocked once the parent's OTP is entered in
 * DialogUnblockApplication.
 */
public class BlockedAppsActivity extends BaseAppCompactActivity {

    private ListView mListView;
    private ArrayList<AppLock> mLockedAppList;
    /**
     * Kept between the tap and the dialog's callback; the callback acts on whichever row was
     * tapped last.
     */
    private AppLock selectedApp;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock_main);
        setUpToolbar(new ToolbarListener() {
            @Override
            public void onToolBarSetup(AppCompatImageView imageView, TextView textView) {
                imageView.setImageResource(R.drawable.ic_arrow_back_white);
                textView.setText(R.string.blocked_apps);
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
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedApp = mLockedAppList.get(position);
                Bundle bundle = new Bundle();
                // nextInt(900000) gives 0 to 899999, so adding 100000 yields 100000 to 999999,
                // always six digits; 42, for example, becomes 100042.
                bundle.putString("parent_otp", String.valueOf(100000 + new SecureRandom().nextInt(900000)));
                bundle.putString("parent_mobile", userSessionManager.getParentNo());
                DialogUnblockApplication dialogUnblockApplication = new DialogUnblockApplication();
                dialogUnblockApplication.setArguments(bundle);
                dialogUnblockApplication.show(getSupportFragmentManager(), "unblock_application");
            }
        });
        loadLockedApps();
    }

    private void loadLockedApps() {
        // onUserSelectValue skips initDB and relies on this call having run first.
        AppLockDbHelper.initDB(App.getInstance());
        AppLockDbHelper dbAdapter = AppLockDbHelper.getDBAdapterInstance();
        dbAdapter.readOpen();
        mLockedAppList = dbAdapter.getAllAppItems(true);
        dbAdapter.close();
        // A new adapter on each load, so a reload after unlocking drops the unlocked row from
        // view.
        mListView.setAdapter(new AppLockAdapter(App.getInstance(), mLockedAppList));
    }

    // Called by DialogUnblockApplication with 1 once the parent's OTP is right
    public void onUserSelectValue(int value) {
        if (value == 1 && selectedApp != null) {
            AppLockDbHelper dbAdapter = AppLockDbHelper.getDBAdapterInstance();
            dbAdapter.writeOpen();
            dbAdapter.updateAppLockCheckedStatus(selectedApp.getPackageName(), false);
            dbAdapter.close();
            loadLockedApps();
            // Without this the service keeps blocking the app, since it checks the list it read at
            // its last load.
            CheckRunningActivityService.loadDB();
        }
    }
}
