/*
 * Runs a two-step password recovery screen. The first button stores the typed email in the shared
 * jsonObject, and forgotPassword posts it to the backend. When the exact success message comes
 * back, the response fills otp, user_id and contactno, the email section is hidden, the code
 * section is shown, and sendOtp sends an SMS request to the returned number. The second button
 * compares the typed code with the stored otp and opens ChangePasswordActivity with the user id.
 * That check depends on a successful forgotPassword call, because otp is assigned only there.
 */
package com.dorranor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorranor.App;
import com.dorranor.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActicity extends BaseAppCompactActivity {

    EditText mEditForgotEmailId, mEditForgotPasswordOtp;
    Button mBtnForgotPasswordSubmit, mBtnForgotPasswordOTPSubmit;
    /**
     * requestQueue carries the backend call and mRequestQueue carries the SMS call. Both are built
     * in initViews and stopped in onDestroy.
     */
    RequestQueue requestQueue, mRequestQueue;
    /**
     * Reused request body: each submit calls put on the "email" key, which replaces the earlier
     * value, so only the latest address is sent.
     */
    JSONObject jsonObject;
    LinearLayout forgotLinear,forgotLinear1;
    private static String ForgotPasswordUrl = "http://backend.example/api/index.php/auth/" + "forgot-password";
    /**
     * Set only by a successful forgotPassword response. otp is what the code button compares
     * against, and user_id is passed on to ChangePasswordActivity.
     */
    String contactno, otp, user_id;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setUpToolbar(new ToolbarListener() {
            @Override
            public void onToolBarSetup(AppCompatImageView backIcon, TextView titleView) {
                backIcon.setImageResource(R.drawable.ic_arrow_back_white);
                titleView.setText(R.string.forgot_password);
                backIcon.setVisibility(View.VISIBLE);
                backIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }
        });
        initViews();

    }

    private void initViews(){
        jsonObject = new JSONObject();
        requestQueue = Volley.newRequestQueue(App.getInstance());
        mRequestQueue = Volley.newRequestQueue(App.getInstance());
        mEditForgotEmailId = findViewById(R.id.edtForgotEmailId);
        mEditForgotPasswordOtp = findViewById(R.id.edtForgotPasswordOtp);
        mBtnForgotPasswordSubmit = findViewById(R.id.btnForgotPasswordEmailSubmit);
        mBtnForgotPasswordOTPSubmit= findViewById(R.id.btnForgotPasswordOTPSubmit);
        forgotLinear = findViewById(R.id.forgotLinear);
        forgotLinear1= findViewById(R.id.forgotLinear1);
        mBtnForgotPasswordSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a zero-length field is rejected; input of only spaces passes and is sent as
                // typed.
                if (mEditForgotEmailId.getText().toString().isEmpty()) {
                    mEditForgotEmailId.setError(getResources().getString(R.string.email_empty));
                } else {
                    try {
                        jsonObject.put("email", mEditForgotEmailId.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    forgotPassword();
                }
            }
        });
        mBtnForgotPasswordOTPSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if(mEditForgotPasswordOtp.getText().toString().isEmpty()){
                   mEditForgotPasswordOtp.setError(getResources().getString(R.string.otp_empty));
               }else{
                   String enterOtp = mEditForgotPasswordOtp.getText().toString();
                   // Exact, case-sensitive string match against the code from the response. If no
                   // successful response has arrived yet, otp is still null.
                   if (otp.equals(enterOtp)){
                       Intent intent = new Intent(ForgotPasswordActicity.this, ChangePasswordActivity.class);
                       intent.putExtra("User_Id", user_id);
                       startActivityOnTop(intent, true);
                   }else {
                       App.showToast(R.string.otp_invalid);
                   }
               }
            }
        });
    }

    /**
     * Shows the progress dialog, then posts jsonObject. Both listeners dismiss the dialog before
     * doing anything else, so it closes on success and on failure alike.
     */
    private void forgotPassword() {
        showProgressDialog();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, ForgotPasswordUrl, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dismissProgressDialog();
                Log.e("response", response.optString("message"));
                try {
                    // Success is recognised only by this exact message text. Any other reply,
                    // including one with different wording, shows the email-not-found toast.
                    if (response.getString("message").equals("Otp sent to your email.")){
                        App.showToast(response.getString("message"), Toast.LENGTH_SHORT);
                        // The code is read from the "opt" key. If any of these three keys is
                        // missing, getString throws after the toast has shown, so the sections
                        // never switch and no SMS is sent.
                        otp=response.getString("opt");
                        user_id=response.getString("user_id");
                        contactno=response.getString("user_phone_no");
                        forgotLinear.setVisibility(View.GONE);
                        forgotLinear1.setVisibility(View.VISIBLE);
                        // Passes the phone number from the response, not anything the user typed,
                        // together with the code just stored.
                        sendOtp(contactno,otp);
                    }else {
                        App.showToast(R.string.email_id_not_found);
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

            // Adds the client-service and auth-key headers on top of the JSON body built from
            // jsonObject.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Client-Service", "YOUR_CLIENT_SERVICE");
                params.put("Auth-Key", "YOUR_AUTH_KEY");
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // 15000 ms timeout with 0 retries, so there is a single attempt; a silent server reaches
        // the error listener after about 15 seconds.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    // Sends the OTP to the given phone number through the SMS gateway.
    public void sendOtp(String contactno, String otpString) {

        // The query string is built by plain concatenation. contactno and otpString go in as-is,
        // so they must already be URL-safe; the message space is pre-encoded as %20.
        String urlOpt = "http://vngsms.com/api/sendhttp.php?" +
                "authkey=" + "YOUR_SMS_AUTH_KEY" + "&" +
                "mobiles=" +  contactno + "&" +
                "message=Your%20OTP:" + otpString + "&" +
                "sender=" + "YOUR_SENDER_ID" + "&" +
                "route=" + "d" + "&" +
                "country=India";


        StringRequest stringRequest = new StringRequest(Request.Method.GET, urlOpt,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response body is not read: any successful reply shows the sent
                        // toast.
                        App.showToast(R.string.otp_sent_to_your_number);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        App.showToast(error.toString(), Toast.LENGTH_SHORT);
                    }
                });
        // Same single-attempt 15-second policy as the backend request.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(stringRequest);
    }
    @Override
    public boolean onSupportNavigateUp() {
        // Sends the action-bar up button through the same back handling as the toolbar icon.
        onBackPressed();
        return true;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops both queues that initViews created for this activity, so their dispatchers stop
        // when the screen is destroyed.
        requestQueue.stop();
        mRequestQueue.stop();
    }
}
