/*
 * On create, posts the stored user id to the profile-view endpoint behind a progress dialog and
 * fills five text views from the reply. Change password opens another screen on top; logout clears
 * the session and restarts at login in a fresh task. The Volley queue is kept in a field so
 * onDestroy can stop it.
 */
package com.dorranor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseAppCompactActivity {

    /**
     * Same endpoint as LicenceDetailsService; here the reply's personal fields are read rather
     * than the package ones.
     */
    private static String ViewUserProfileUrl = "http://service.example/api/index.php/".concat("profile-view");
    TextView mTextName, mTextEmail, mTextMobile, mTextFatherName, mTextFatherMobile;
    /**
     * Assigned in getUserProfileInfo, which onCreate calls at its end.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setUpToolbar(new ToolbarListener() {
            @Override
            public void onToolBarSetup(AppCompatImageView backIcon, TextView titleView) {
                backIcon.setImageResource(R.drawable.ic_arrow_back_white);
                titleView.setText(R.string.profile);
                backIcon.setVisibility(View.VISIBLE);
                backIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }
        });
        mTextName = findViewById(R.id.txtProfileName);
        mTextEmail = findViewById(R.id.txtProfileEmail);
        mTextMobile = findViewById(R.id.txtProfileMobile);
        mTextFatherName = findViewById(R.id.txtProfileFatherName);
        mTextFatherMobile = findViewById(R.id.txtProfileFatherMobile);

        findViewById(R.id.btnProfileChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false keeps the profile open beneath, so Back returns here.
                startActivityOnTop(ChangePasswordActivity.class, false);
            }
        });
        findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is cleared before leaving, so the login screen starts without the
                // old user.
                userSessionManager.logoutUser();
                Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK removes every screen of the task, so Back from login
                // cannot reach the profile or the screens before it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
        getUserProfileInfo();
    }

    private void getUserProfileInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", userSessionManager.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Shown before the request and dismissed in both callbacks, so the non-cancelable dialog
        // does not stay up after a reply.
        showProgressDialog();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, ViewUserProfileUrl, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Dismissed first, so a missing field below still closes the dialog; views
                        // set before the failing key keep their new text.
                        dismissProgressDialog();
                        try {
                            mTextName.setText(response.getString("name"));
                            mTextEmail.setText(response.getString("email"));
                            mTextMobile.setText(response.getString("mobile"));
                            mTextFatherName.setText(response.getString("fathername"));
                            mTextFatherMobile.setText(response.getString("fmobile"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The raw VolleyError text is shown to the user and also logged.
                        App.showToast(error.toString(), Toast.LENGTH_SHORT);
                        dismissProgressDialog();
                        Log.e("error", error.toString());
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Client-Service", "YOUR_CLIENT_SERVICE");
                headers.put("Auth-Key", "YOUR_AUTH_KEY");
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // 15 seconds, no retries: a timeout reaches the error listener after one attempt.
        req.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // A new queue per call, held in the field so onDestroy can stop it.
        requestQueue = Volley.newRequestQueue(App.getInstance());
        requestQueue.add(req);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatch threads when the screen goes away.
        requestQueue.stop();
    }
}
