/*
 * Base for the app's screens: it creates a UserSessionManager in onCreate for subclasses, passes
 * the layout's toolbar views to a callback, opens screens with FLAG_ACTIVITY_CLEAR_TOP, and keeps
 * one reusable progress dialog.
 */
package com.dorranor.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.widget.TextView;

import com.dorranor.R;
import com.dorranor.utils.UserSessionManager;

public class BaseAppCompactActivity extends AppCompatActivity {

    /**
     * Set in onCreate, so subclasses can use it only after calling super.onCreate.
     */
    protected UserSessionManager userSessionManager;
    private ProgressDialog progressDialog;

    public interface ToolbarListener {
        void onToolBarSetup(AppCompatImageView imageView, TextView textView);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userSessionManager = new UserSessionManager(this);
    }

    // Hands the layout's toolbar icon and title to the screen
    protected void setUpToolbar(ToolbarListener toolbarListener) {
        // Both ids must exist in the layout the subclass set; otherwise findViewById hands null to
        // the callback.
        toolbarListener.onToolBarSetup(findViewById(R.id.ivToolbarIcon),
                findViewById(R.id.tvToolbarTitle));
    }

    public void startActivityOnTop(Class<?> activityClass, boolean finishCurrent) {
        startActivityOnTop(new Intent(this, activityClass), finishCurrent);
    }

    // Opens the screen on top, clearing what stands above it, and finishes this one when asked
    public void startActivityOnTop(Intent intent, boolean finishCurrent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        if (finishCurrent) {
            finish();
        }
    }

    public void showProgressDialog() {
        // Built once and reused, so repeated calls show the same non-cancelable dialog instead of
        // stacking new ones.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        // Does nothing if the dialog was never built or is already hidden, so both success and
        // error paths can call it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
