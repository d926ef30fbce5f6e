/*
 * Posts the stored user id as JSON to the profile-view endpoint with fixed headers, copies five
 * package fields from the reply into UserSessionManager, and stops itself after success or
 * failure. The request runs on a new Volley queue, so onStartCommand returns at once and the stop
 * happens later in a callback.
 */
package com.dorranor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dorranor.utils.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started daily by the dashboard's alarm: fetches the user's package details and stores them in
 * the session, then stops.
 */
public class LicenceDetailsService extends Service {

    /**
     * Built once at class load from a base URL plus the endpoint name.
     */
    private static String ViewUserProfileUrl = "http://service.example/api/index.php/".concat("profile-view");

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final UserSessionManager userSessionManager = new UserSessionManager(this);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", userSessionManager.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, ViewUserProfileUrl, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Fields are read in order; a missing key throws and skips the rest,
                            // while those already written stay updated.
                            userSessionManager.updatePackageName(response.getString("package_name"));
                            userSessionManager.updatePackageStatus(response.getString("package_status"));
                            userSessionManager.updateNoOfDays(response.getString("no_of_days"));
                            userSessionManager.updatePackageActiveDate(response.getString("package_active_date"));
                            userSessionManager.updatePackageExpireDate(response.getString("expire_date"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // stopSelf(startId) stops only if no later start arrived meanwhile, so a
                        // second start keeps the service alive for its own request.
                        stopSelf(startId);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("error", error.toString());
                        stopSelf(startId);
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
        // 15-second timeout and 0 retries, so a slow server gives one error callback after 15
        // seconds instead of repeated attempts.
        req.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Volley.newRequestQueue(getApplicationContext()).add(req);
        // START_NOT_STICKY: if the process is killed, the service is not restarted until the next
        // explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
