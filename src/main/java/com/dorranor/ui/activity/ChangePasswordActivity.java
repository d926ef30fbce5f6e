/*
 * Collects a new password and its confirmation, checks them on the device, then posts them with a
 * user id as JSON to the change-password endpoint through Volley. The click handler fills the
 * shared jsonObject field and then calls changePassword, which reads that same field as the
 * request body, so the keys must be put before the request is built. The success listener and the
 * error listener both read the server's "message" text. The exact success sentence closes the
 * screen, and any other text is only shown as a toast. The request queue created in onCreate is
 * stopped in onDestroy.
 */
package com.dorranor.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dorranor.App;
import com.dorranor.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseAppCompactActivity {
    Button mBtnChangePasswordSubmit;
    EditText mEditChangePassword,mEditChangeConfirmPassword;
    /**
     * The endpoint is built by appending the action name to the auth base path once, when the
     * class loads.
     */
    private static String ChangePasswordUrl = "http://api.example/api/index.php/auth/".concat("change-password");
    RequestQueue requestQueue;
    /**
     * This request body is reused across submits; each submit overwrites the same two keys, "id"
     * and "password", through put.
     */
    JSONObject jsonObject;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_change_password);

        setUpToolbar(new ToolbarListener() {
            @Override
            public void onToolBarSetup(AppCompatImageView imageView, TextView textView) {
                imageView.setImageResource(R.drawable.ic_arrow_back_white);
                textView.setText(R.string.change_password);
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

            }

        });

        mEditChangePassword=findViewById(R.id.edtChangePassword);
        mEditChangeConfirmPassword=findViewById(R.id.edtChangeConfirmPassword);
        mBtnChangePasswordSubmit=findViewById(R.id.btnChangePasswordSubmit);

        // The queue is bound to the application context rather than this activity, which is why
        // onDestroy has to stop it explicitly.
        requestQueue= Volley.newRequestQueue(App.getInstance());
        jsonObject=new JSONObject();

        mBtnChangePasswordSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // All three checks run before any decision, so one click can mark both empty
                // fields and also show the mismatch toast. Two empty fields still count as
                // matching, because "" equals "", but the empty checks block the request.
                boolean isPasswordValid = true, isCPasswordValid = true,mIsMatching=true;

                if (mEditChangePassword.getText().toString().isEmpty()) {
                    isPasswordValid = false;
                    mEditChangePassword.setError(getString(R.string.password_empty));
                }



                if (mEditChangeConfirmPassword.getText().toString().isEmpty()) {
                    isCPasswordValid = false;

                    mEditChangeConfirmPassword.setError(getResources().getString(R.string.password_empty));
                }
               // A mismatch only raises a toast; no field error marker is set, unlike the
               // empty-field cases.
               if(!(mEditChangePassword.getText().toString().equals(mEditChangeConfirmPassword.getText().toString())))
               {
                   App.showToast(R.string.password_not_matching);
                   mIsMatching=false;
               }


                if(isPasswordValid && isCPasswordValid && mIsMatching) {

                    try {
                        // The id comes from the launching intent's "User_Id" extra when that extra
                        // is present; otherwise it falls back to the signed-in session's id.
                        jsonObject.put("id", getIntent().hasExtra("User_Id") ? getIntent().getStringExtra("User_Id") : userSessionManager.getUserId());
                        // The confirmation text is sent. It equals the first field here, because
                        // this branch runs only when mIsMatching stayed true.
                        jsonObject.put("password", mEditChangeConfirmPassword.getText().toString());

                    } catch (
                            JSONException e) {
                        // If put fails, the exception is only printed and changePassword below
                        // still sends whatever the object holds.
                        e.printStackTrace();
                    }

                    changePassword();

                }}

        });

    }


    private void changePassword() {
        // The progress dialog opens before the request is queued and is dismissed in both the
        // success and the error listener.
        showProgressDialog();
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, ChangePasswordUrl, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // The dialog is dismissed before parsing, so a JSONException in the body cannot
                // leave it on screen.
                dismissProgressDialog();

                try {

                    String msg = response.getString("message");
                    // Success is decided by an exact, case-sensitive match on the server's
                    // message. Any other message, even with an HTTP success status, only shows a
                    // toast and keeps the screen open.
                    if (msg.equals("Password Changed Successfully.")) {

                        App.showToast(response.getString("message"), Toast.LENGTH_SHORT);
                        ChangePasswordActivity.this.onBackPressed();

                    } else {

                        App.showToast(response.getString("message"), Toast.LENGTH_SHORT);
                    }

                } catch (JSONException e) {

                    e.printStackTrace();

                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                // Only server errors that carry a body are parsed. The body is decoded with the
                // charset from the response headers, defaulting to UTF-8, and its "message" goes
                // through the same success check as onResponse, so a success sentence sent with an
                // error status still closes the screen.
                if (error instanceof ServerError && networkResponse != null) {
                    try {
                        String res = new String(networkResponse.data,
                                HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                        JSONObject obj = new JSONObject(res);
                        String msg = obj.getString("message");

                        if (msg.equals("Password Changed Successfully.")) {

                            App.showToast(obj.getString("message"), Toast.LENGTH_SHORT);
                           ChangePasswordActivity.this.onBackPressed();

                        } else {

                            App.showToast(obj.getString("message"), Toast.LENGTH_SHORT);
                        }
                    } catch (UnsupportedEncodingException e1) {
                        // Couldn't properly decode data to string
                        e1.printStackTrace();
                    } catch (JSONException e2) {
                        // returned data is not JSONObject?
                        e2.printStackTrace();
                    }

                } else {
                    // Cases such as timeouts or no connection have no parsed message, so the raw
                    // error text is shown instead.
                    App.showToast(error.toString(), Toast.LENGTH_SHORT);
                }

                // This runs after every branch, including the caught decode and parse exceptions.
                dismissProgressDialog();
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Overriding getHeaders replaces Volley's default header map for this request, so
                // these three headers are all it sends.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Client-Service", "YOUR_CLIENT_SERVICE");
                headers.put("Auth-Key", "YOUR_AUTH_KEY");
                headers.put("Content-Type", "application/x-www-form-urlencoded");

                return headers;
            }
        };
        // The timeout is 15000 ms with zero retries, so a timed-out POST is never resent; the
        // backoff multiplier has no effect with no retries.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(objectRequest);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatcher threads once the screen is gone.
        requestQueue.stop();
    }
}
