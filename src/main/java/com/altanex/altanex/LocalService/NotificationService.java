/*
 * Runs as a scheduled job that, when a network is connected, reads the stored user token from the
 * local database and posts a notification request to the server with Volley. The JSON reply is
 * parsed in the response listener. Each unseen saved-contact notice, and each unseen pending or
 * granted request notice, is handed to notifyUser, while a reply with auth false marks the session
 * as logged out. notifyUser downloads the notice's profile picture on a new thread and posts a
 * system notification whose tap opens UserArea on the matching fragment. The job reports itself
 * finished at once, so the reply is handled after onStartJob has returned.
 */
package com.altanex.altanex.LocalService;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.altanex.altanex.Activity.UserArea;
import com.altanex.altanex.Constants.URLContract;
import com.altanex.altanex.Constants.Constant;
import com.altanex.altanex.Db.DbHelper;
import com.altanex.altanex.Preferences.Session;
import com.altanex.altanex.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends JobService
{
    /**
     * These are set again on each getNotification call and released by cursor.close and
     * dbHelper.close before that call returns, so they carry nothing from one job to the next.
     */
    Cursor cursor;
    SQLiteDatabase database;
    DbHelper dbHelper;

    /**
     * Returns false so the dispatcher treats the work as done; the Volley request queued by
     * getNotification keeps running on its own and its reply arrives later.
     */
    @Override
    public boolean onStartJob(JobParameters job)
    {
        getNotification();
        return false;
    }

    /**
     * Returning true asks the dispatcher to reschedule the job if it is stopped before it
     * finishes.
     */
    @Override
    public boolean onStopJob(JobParameters job)
    {
        return true;
    }

    /**
     * Does nothing when there is no active connection or when the local user table has no row;
     * only the first row's token is used.
     */
    public void getNotification()
    {
        if(checkNetworkConnection())
        {
            dbHelper = new DbHelper(getApplicationContext());
            database = dbHelper.getReadableDatabase();
            cursor = dbHelper.readUserInfoFromLocalDatabase(database);
            // On a fresh cursor moveToNext moves to the first row, so an empty table skips the
            // request entirely.
            if(cursor.moveToNext())
            {
                // Copied into a final local because the anonymous request class reads it later in
                // getHeaders, after the cursor below has been closed.
                final String userAuth = cursor.getString(cursor.getColumnIndex("token"));

                // A new queue is made for each job and stopped in both listeners once its single
                // request completes.
                RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
                String url = URLContract.NOTIFICATION_URL;
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getBoolean throws JSONException if either key is missing; the catch
                            // below only logs it, so no notice is shown.
                            boolean auth = jsonObject.getBoolean("auth");
                            boolean status = jsonObject.getBoolean("status");
                            if (auth && status) {
                                JSONObject noticeObject = jsonObject.getJSONObject("notice");
                                JSONArray notificationArray = noticeObject.getJSONArray("notification");
                                int notificationArraySize = notificationArray.length();
                                if (notificationArraySize > 0) // Number of Notice Available
                                {
                                    for (int id = 0; id < notificationArraySize; id++) {
                                        JSONObject noticeItem = notificationArray.getJSONObject(id);
                                        int type = noticeItem.getInt("type");
                                        String seenClass = noticeItem.getString("seenClass");
                                        String pic = noticeItem.getString("pic");
                                        String userID = noticeItem.getString("userID");
                                        String action = noticeItem.getString("action");
                                        String detail = noticeItem.getString("detail");
                                        String time = noticeItem.getString("time");

                                        // For example, a detail of "Saved you" and a time of "2m"
                                        // give "Saved you -- 2m" as the notification text.
                                        String details = detail+" -- "+time;

                                        // Only notify about notices that have not been seen yet
                                        if (type == Constant.SAVED_CONTACT && seenClass.equals("")) // Saved contact notice
                                        {
                                            notifyUser(Constant.CONTACT_NOTIFICATION, pic, action, details, userID);
                                        }
                                        else if ((type == Constant.REQUEST_PENDING || type == Constant.REQUEST_GRANT) && seenClass.equals("")) // Pending or granted request notice
                                        {
                                            notifyUser(Constant.REQUEST_NOTIFICATION, pic, action, details, userID);
                                        }
                                    }
                                }
                            } else {
                                // Only a false auth clears the login flag; auth true with status
                                // false leaves the session unchanged and shows nothing.
                                if (!auth) {
                                    Session session = new Session(NotificationService.this);
                                    session.setLoggedIn(false);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() { //Create an error listener
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                    }
                }) {
                    // Request headers
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        // The Basic credential is built from a fixed string, while the per-user
                        // token is sent separately in X-USER-AUTH.
                        String auth = "Basic " + Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP);
                        params.put("Content-Type", "application/json");
                        params.put("Authorization", auth);
                        params.put("X-USER-AUTH", userAuth);
                        // Contact and request ids are sent as 0 for this listing call.
                        params.put("X-CONTACT-ID", String.valueOf(0));
                        params.put("X-REQUEST-ID", String.valueOf(0));
                        return params;
                    }
                };
                queue.add(stringRequest);
            }
            // Closing here is fine even though the request is still pending, because the request
            // needs only userAuth, which has already been copied out.
            cursor.close();
            dbHelper.close();
        }
    }

    /**
     * Returns null when the URL is malformed or the download fails, since MalformedURLException is
     * an IOException. BitmapFactory can also return null for data it cannot decode. In either case
     * the caller builds a notification without a large icon.
     */
    private static Bitmap getBitmapFromURL(String src)
    {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The notice is built on a new thread because getBitmapFromURL does blocking network I/O,
     * which Android rejects on the main thread. The toast is shown on the calling thread right
     * after the thread starts, usually before the notification appears.
     */
    private void notifyUser(final int noticeType, final String noticeImage, final String noticeTitle, final String noticeMessage, final String userID)
    {
        // Run this task on its own thread to keep the image download off the main thread
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Backslashes become slashes and the uploads/picture/ prefix is dropped, so a pic
                // of uploads\picture\a.jpg yields PROFILE_PIC_URL followed by a.jpg.
                String imageUrl = URLContract.PROFILE_PIC_URL + noticeImage.replace("\\","/").replace("uploads/picture/","");
                Bitmap image = getBitmapFromURL(imageUrl);
                Intent intent = new Intent(NotificationService.this, UserArea.class);
                // CLEAR_TOP closes any activities above an existing UserArea in the task, so the
                // tap returns to that instance rather than stacking another on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if(noticeType == Constant.CONTACT_NOTIFICATION)
                {
                    // Contact notices open the remote contact fragment for the given user; request
                    // notices open the contact request fragment and pass no user id.
                    intent.putExtra("loadFragment", UserArea.TAG_REMOTE_CONTACT);
                    intent.putExtra("userID", userID);
                }
                else if(noticeType == Constant.REQUEST_NOTIFICATION)
                {
                    intent.putExtra("loadFragment", UserArea.TAG_CONTACT_REQUEST);
                }
                // Every notice uses request code 0, and FLAG_ONE_SHOT lets the intent be sent only
                // once. FLAG_UPDATE_CURRENT puts this notice's extras into a pending intent still held.
                PendingIntent pendingIntent = PendingIntent.getActivity(NotificationService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder mBuilder = null;
                // The two builders differ only in setLargeIcon, which is skipped when the picture
                // could not be fetched.
                if(image != null)
                {
                    mBuilder = new NotificationCompat.Builder(NotificationService.this)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.wf_notification_icon)
                            .setLargeIcon(image)
                            .setContentTitle(noticeTitle)
                            .setAutoCancel(true)
                            .setContentText(noticeMessage)
                            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
                }
                else {
                    mBuilder = new NotificationCompat.Builder(NotificationService.this)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.wf_notification_icon)
                            .setContentTitle(noticeTitle)
                            .setAutoCancel(true)
                            .setContentText(noticeMessage)
                            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
                }
                if (mBuilder != null) {
                    NotificationManager mNotificationManager = (NotificationManager)
                            getSystemService(NOTIFICATION_SERVICE);
                    // Because the id is fixed, each new notice replaces the one already shown, so
                    // when one reply holds several unseen notices only the last thread to finish
                    // stays on screen.
                    int mId = 1234;
                    if(mNotificationManager != null)
                    {
                        mNotificationManager.notify(mId, mBuilder.build());
                    }
                }

            }
        });
        thread.start();
        Toast.makeText(this, "Notified...", Toast.LENGTH_SHORT).show();
    }

    /**
     * True only when an active network exists and reports itself connected; getActiveNetworkInfo
     * returns null when there is no network.
     */
    public boolean checkNetworkConnection()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo =   connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
