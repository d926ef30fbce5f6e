/*
 * Login screen. It checks that both fields are filled, copies them into the shared jsonObject, and
 * posts it to the login endpoint. The reply's message text decides the next step: success stores
 * session fields in userSessionManager and replaces this screen with PinActivity; an unverified
 * number sends the OTP data to SignUpOtpActivity; anything else shows an invalid-credentials
 * toast. Links also open the forgot-password and sign-up screens.
 */
package com.dorranor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class LoginActivity extends BaseAppCompactActivity {

    EditText mEditUserName, mEditUserPassword;
    Button mBtnLogin;
    TextView mTextForgotPassword, mTextSignUp;

    /**
     * Both queues are created in initViews and stopped in onDestroy.
     */
    RequestQueue requestQueue, requestFreeActivation;
    /**
     * jsonObject is reused: each valid login click overwrites its "username" and "password" keys.
     */
    JSONObject jsonObject, jsonFreeActivation;
    private static String UserLoginUrl = "http://backend.example/api/index.php/auth/" + "login";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
    }

    private void initViews() {
        requestQueue = Volley.newRequestQueue(App.getInstance());
        requestFreeActivation = Volley.newRequestQueue(App.getInstance());


        jsonObject = new JSONObject();
        jsonFreeActivation = new JSONObject();
        mEditUserName = findViewById(R.id.edtLoginUserName);
        mEditUserPassword = findViewById(R.id.edtLoginPassword);
        mBtnLogin = findViewById(R.id.btnLogin);
        mTextSignUp = findViewById(R.id.txtSignUp);
        mTextForgotPassword = findViewById(R.id.txtForgotPassword);

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are checked before deciding, so both error markers appear at once.
                // For example, two empty fields produce two errors and no request.
                boolean checkValue = true;
                if (mEditUserName.getText().toString().isEmpty()) {
                    checkValue = false;
                    mEditUserName.setError(getResources().getString(R.string.username_empty));
                }

                if (mEditUserPassword.getText().toString().isEmpty()) {
                    checkValue = false;
                    mEditUserPassword.setError(getResources().getString(R.string.password_empty));
                }
                if (checkValue) {
                    try {
                        jsonObject.put("username", mEditUserName.getText().toString());
                        jsonObject.put("password", mEditUserPassword.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached only when both fields are non-empty, so the body always carries both
                    // keys.
                    loginUser();
                }
            }
        });

        mTextForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityOnTop(ForgotPasswordActicity.class, false);
            }
        });
        mTextSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityOnTop(SignUpActivity.class, false);
            }
        });
    }

    /**
     * Shows the progress dialog, then posts jsonObject. Both listeners dismiss the dialog first.
     */
    private void loginUser() {
        showProgressDialog();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UserLoginUrl, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dismissProgressDialog();
                try {
                    Log.e("response", response.optString("message"));
                    // The string switch matches the message exactly. If "message" is missing,
                    // getString throws and only the stack trace is printed, with the dialog
                    // already closed.
                    switch (response.getString("message")) {
                        case "Successfully login.":
                            // The session is created from "id" before the other fields are
                            // updated. If a later key is missing, the updates made so far stay,
                            // and no navigation happens.
                            userSessionManager.CreateSession(response.getString("id"));
                            userSessionManager.updateParentNo(response.getString("father_phone"));
                            userSessionManager.updatePackageName(response.getString("package_name"));
                            userSessionManager.updatePackageStatus(response.getString("package_status"));
                            userSessionManager.updateNoOfDays(response.getString("no_of_days"));
                            userSessionManager.updatePackageActiveDate(response.getString("package_active_date"));
                            startActivity(new Intent(LoginActivity.this, PinActivity.class));
                            // Finishing removes the login screen, so going back from PinActivity
                            // does not return here.
                            finish();
                            break;
                        case "Users Mobile number is not verified":
                            // This screen is not finished here, so going back from
                            // SignUpOtpActivity returns to login.
                            Intent intent = new Intent(LoginActivity.this, SignUpOtpActivity.class);
                            intent.putExtra("user_id", response.getString("user_id"));
                            intent.putExtra("user_phone", response.getString("user_phone"));
                            intent.putExtra("user_phone_otp", response.getString("user_phone_otp"));
                            intent.putExtra("father_phone", response.getString("father_phone"));
                            intent.putExtra("user_father_phone_otp", response.getString("user_father_phone_otp"));
                            startActivity(intent);
                            break;
                        // Any other message text, including a success message with different
                        // wording, ends up here.
                        default:
                            App.showToast(R.string.email_id_or_password_invalid);
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                App.showToast(error.toString(), Toast.LENGTH_SHORT);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Client-Service", "YOUR_CLIENT_SERVICE");
                params.put("Auth-Key", "YOUR_AUTH_KEY");
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // 15000 ms timeout with 0 retries, so there is one attempt before the error toast.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
        requestFreeActivation.stop();
    }
}
