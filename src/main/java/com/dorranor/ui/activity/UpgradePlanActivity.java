/*
 * Runs a package upgrade screen. It reads the chosen package from the launching intent, fetches
 * the user's email and mobile to prefill a Razorpay checkout, can apply a percentage promo code to
 * the price, and opens the checkout with the amount in paise. When a payment succeeds, it reports
 * the payment to the server, stores the returned package details in the user session and moves to
 * the dashboard. All three server calls send the same fixed headers and use a single-attempt retry
 * policy. The profile and promo requests go through requestQueue and the upgrade report through
 * requestUpgrade, and onDestroy stops both queues.
 */
package com.dorranor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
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
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradePlanActivity extends BaseAppCompactActivity implements PaymentResultListener {
    Button mBtnPromocodeApply, mBtnPay;
    EditText mEditTextPromoCode;

    /**
     * These are the request bodies for the profile, upgrade and coupon calls. Each object is
     * reused, and put overwrites an existing key, so pressing apply again sends only the latest
     * code.
     */
    private JSONObject jsonObject, jsonUpgrade, jsonPromoData;
    private String packageId, packageDuration;
    /**
     * The price is in rupees, as the rupee discount toast and the ×100 conversion to paise show.
     * Each successful promo response lowers it in place.
     */
    private int packagePrice;
    /**
     * These stay null until the profile response arrives, and startPayment reads them for the
     * checkout prefill.
     */
    private String userEmail, userPhone;
    private RequestQueue requestQueue, requestUpgrade;
    private int packageDiscount;

    /**
     * The three endpoints share one base path and differ only in the last segment.
     */
    private static String ViewUserProfileUrl = "http://service.example/api/index.php/".concat("profile-view");
    private static String UpgradeToProUrl = "http://service.example/api/index.php/".concat("renew-package");
    private static String PromoCodeUrl = "http://service.example/api/index.php/".concat("validate-coupon");

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upgrade_plan);
        setUpToolbar(new ToolbarListener() {
            @Override
            public void onToolBarSetup(AppCompatImageView mImgToolIcon, TextView mTxtToolTitle) {
                mImgToolIcon.setImageResource(R.drawable.ic_arrow_back_white);
                mTxtToolTitle.setText(R.string.upgrade_plan);
                mImgToolIcon.setVisibility(View.VISIBLE);
                mImgToolIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }
        });

        // Accepting plan details from Previous/on Click Activity
        Intent intent = getIntent();
        packageId = intent.getStringExtra("packageId");
        // Integer.parseInt throws NumberFormatException if the extra is missing or is not a whole
        // number, so the launching screen must pass the price as an integer string.
        packagePrice = Integer.parseInt(intent.getStringExtra("packagePrice"));
        packageDuration = intent.getStringExtra("packageDuration");


        requestQueue = Volley.newRequestQueue(App.getInstance());
        // The upgrade report gets its own queue; the profile and promo requests share
        // requestQueue.
        requestUpgrade = Volley.newRequestQueue(App.getInstance());
        jsonObject = new JSONObject();
        jsonUpgrade = new JSONObject();
        jsonPromoData = new JSONObject();
        mEditTextPromoCode = findViewById(R.id.edtPromoCode);
        mBtnPromocodeApply = findViewById(R.id.btnPromocodeApply);
        mBtnPay = findViewById(R.id.mBtnPay);


        /*Pay Button*/
        mBtnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This converts rupees to paise, so 499 becomes 49900. It reads the current field,
                // so a discount applied before pressing pay is included.
                startPayment(packagePrice * 100);
            }
        });

        /*Promo code apply button: validates the entered code*/
        mBtnPromocodeApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty code shows an inline error on the field and sends no request.
                if (!mEditTextPromoCode.getText().toString().isEmpty()) {
                    getPromoCodeDetails();
                } else {
                    mEditTextPromoCode.setError(getResources().getString(R.string.promo_code_empty));
                }
            }
        });

        // Fetch the user profile to prefill the payment details
        try {
            // The id has to be in jsonObject before getUserProfileInfo runs, because that method
            // builds its request from this object.
            jsonObject.put("id", userSessionManager.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();

        }
        getUserProfileInfo();
    }

    private void getPromoCodeDetails() {
        try {
            jsonPromoData.put("coupon_name", mEditTextPromoCode.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();

        }

        showProgressDialog();
        // The request posts the coupon name; its response decides whether packagePrice drops.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, PromoCodeUrl, jsonPromoData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog is dismissed before parsing, so it closes even when a
                        // JSONException is thrown below.
                        dismissProgressDialog();
                        try {
                            // Check if the promo code is valid
                            String status = response.getString("message");
                            // Any message that contains "Success" counts as valid. A response
                            // without a "message" key throws and is caught, and then no toast is
                            // shown.
                            if (status.contains("Success")) {

                                // coupon_value is a percentage of the package price
                                packageDiscount = (int) ((packagePrice / 100f) * response.getInt("coupon_value"));
                                packagePrice = packagePrice - packageDiscount;
                                Log.e("Discount", packagePrice + " " + packageDiscount);
                                App.showToast("Congratulations you have got " + packageDiscount + " rs Discount", Toast.LENGTH_SHORT);
                            } else {
                                App.showToast(R.string.promo_code_invalid);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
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
        // The timeout is 15 seconds with 0 retries, so each request is tried once and a timeout
        // goes to the error listener.
        req.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(req);
    }

    private void getUserProfileInfo() {
        showProgressDialog();
        // Posts the user id, then keeps the email and mobile from the response for the checkout
        // prefill.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, ViewUserProfileUrl, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissProgressDialog();
                        // Saving user Data locally
                        try {
                            // The keys are read in order, so if "mobile" is missing, userEmail is
                            // already set while userPhone stays null.
                            userEmail = response.getString("email");
                            userPhone = response.getString("mobile");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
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

        req.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(req);
    }

    /*Opens the Razorpay checkout for the given amount in paise*/
    public void startPayment(int packagePrice) {
        // The parameter is the amount in paise and shadows the packagePrice field, which holds
        // rupees.
        final Activity activity = this;

        final Checkout co = new Checkout();

        try {
            JSONObject options = new JSONObject();
            options.put("name", "Digital Detox");
            options.put("description", "Premium Membership Charges");
            options.put("image", "https://s3.amazonaws.com/rzp-mobile/images/rzp.png");
            options.put("currency", "INR");
            // For INR, Razorpay reads the amount in paise.
            options.put("amount", packagePrice);

            JSONObject preFill = new JSONObject();
            // If pay is pressed before the profile response arrives, these values are still null.
            preFill.put("email", userEmail);
            preFill.put("contact", userPhone);

            options.put("prefill", preFill);

            // The checkout result comes back through onPaymentSuccess or onPaymentError, which
            // this activity implements through PaymentResultListener.
            co.open(activity, options);
        } catch (Exception e) {
            App.showToast("2131689562" + e.getMessage(), Toast.LENGTH_SHORT);
            e.printStackTrace();
        }
    }

    /*On Payment Success callback*/
    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {

        // Sends the Razorpay payment id together with the package id and duration. jsonUpgrade is
        // reused, so a second success overwrites the same keys.
        try {

            jsonUpgrade.put("user_id", userSessionManager.getUserId());
            jsonUpgrade.put("package_id", packageId);
            jsonUpgrade.put("duration", packageDuration);
            jsonUpgrade.put("payment_id", razorpayPaymentID);
            jsonUpgrade.put("payment_status", "Success");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showProgressDialog();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, UpgradeToProUrl, jsonUpgrade,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissProgressDialog();
                        Log.e("response", response.toString());

                        try {
                            // The keys are read one after another, so a missing key throws
                            // JSONException. Session updates made before it stay stored, while the
                            // later updates and the move to the dashboard are skipped.
                            App.showToast(response.getString("message"), Toast.LENGTH_SHORT);
                            // Saving response in LocalSession
                            userSessionManager.updateNoOfDays(response.getString("no_of_days"));
                            userSessionManager.updatePackageActiveDate(response.getString("package_active_date"));
                            userSessionManager.updatePackageName(response.getString("package_name"));
                            userSessionManager.updatePackageStatus(response.getString("package_status"));
                            userSessionManager.updatePackageExpireDate(response.getString("expire_date"));
                            // Navigate to Main Above all and clear back stack
                            startActivityOnTop(DashboardActivity.class, true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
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
        req.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // This uses requestUpgrade, so the report is queued apart from the profile and promo
        // requests.
        requestUpgrade.add(req);


    }

    @Override
    public void onPaymentError(int errorCode, String response) {
        // Only the checkout's response text is shown. The price and session are left unchanged, so
        // the user can press pay again.
        Toast.makeText(this, response, Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both queues are stopped here so their dispatchers send no further queued requests after
        // the activity is destroyed.
        requestQueue.stop();
        requestUpgrade.stop();
    }
}
