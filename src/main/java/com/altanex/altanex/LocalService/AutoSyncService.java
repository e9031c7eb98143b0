/*
 * A recurring JobDispatcher job that uploads every local contact while auto-sync is switched on.
 * onStartJob checks the preference with Utils.syncSet, reads the member's token from the local
 * user row, builds the body with composeJSONforAutoSync and posts it. The job stays open until a
 * Volley listener calls jobFinished. An "auth" of false signs the member out through Session. A
 * true "status" writes the returned contacts back through NetService.updateContacts, the same
 * routine the in-app sync uses.
 */
package com.altanex.altanex.LocalService;

import android.database.Cursor;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.altanex.altanex.Constants.Constant;
import com.altanex.altanex.Constants.URLContract;
import com.altanex.altanex.Db.DbHelper;
import com.altanex.altanex.Preferences.Session;
import com.altanex.altanex.Preferences.Utils;
import com.altanex.altanex.WebService.NetService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recurring job: while auto-sync is on, posts every local contact to the sync endpoint and marks
 * them synced as NetService's sync does.
 */
public class AutoSyncService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters job) {
        // Returning false tells the dispatcher that no work is still running, so when auto-sync is
        // off nothing needs finishing.
        if (!Utils.syncSet(this, "true")) return false;
        final DbHelper dbHelper = new DbHelper(getApplicationContext());
        Cursor cursor = dbHelper.readUserInfoFromLocalDatabase(dbHelper.getReadableDatabase());
        // With no signed-in member row there is no token to send, so the job ends at once and the
        // helper is closed.
        if (!cursor.moveToNext()) {
            cursor.close();
            dbHelper.close();
            return false;
        }
        // Kept in a final local so getHeaders can still read it after the cursor is closed.
        final String userAuth = cursor.getString(cursor.getColumnIndex("token"));
        cursor.close();
        final String contactList = dbHelper.composeJSONforAutoSync();

        StringRequest request = new StringRequest(Request.Method.POST, URLContract.SYNC_SERVER_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject answer = new JSONObject(response);
                            if (!answer.getBoolean("auth")) {
                                new Session(AutoSyncService.this).setLoggedIn(false);
                            } else if (answer.getBoolean("status")) {
                                NetService.updateContacts(dbHelper, answer.getJSONArray("contacts"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Any answer, even one that can't be parsed, ends the job without asking
                        // for a retry.
                        jobFinished(job, false);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP failure asks the dispatcher to reschedule this run.
                        jobFinished(job, true);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Basic " + Base64.encodeToString(Constant.SERVER_CREDENTIAL.getBytes(), Base64.NO_WRAP));
                headers.put("X-USER-AUTH", userAuth);
                // SYNC_MULTI marks a whole-list upload, the same type NetService sends for a full
                // sync.
                headers.put("X-SYNC-TYPE", Constant.SYNC_MULTI);
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // The body is the JSON text built before the request, encoded in the platform's
                // default charset.
                return contactList.getBytes();
            }
        };
        Volley.newRequestQueue(getApplicationContext()).add(request);
        // The job stays open until the answer calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Asks for a retry if the system stops the job while the request is still out.
        return true;
    }
}
