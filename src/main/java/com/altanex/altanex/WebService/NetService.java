/*
 * A service that is both bound and started, turning action intents into authenticated JSON POSTs
 * and routing the answers back to the screens. Screens bind through LocalBinder to register a
 * user-area callback and a fragment callback. They then start the service with an action, and
 * onStartCommand strips the prefix to pick a handler. Every handler ends in send, which reads the
 * member's token and queues a StringRequest on one shared queue. An Answer subclass then handles
 * logout and refusal in one place, passes everything else to onAnswer, and always calls done
 * afterwards.
 */
package com.altanex.altanex.WebService;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.altanex.altanex.Constants.Constant;
import com.altanex.altanex.Constants.URLContract;
import com.altanex.altanex.Db.DbContract;
import com.altanex.altanex.Db.DbHelper;
import com.altanex.altanex.Interface.ServiceCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the requests that UserArea, the fragments and the contact list ask for with
 * "com.altanex.altanex.*" actions, and reports each answer through the bound ServiceCallback.
 */
public class NetService extends Service {

    /**
     * Removed with replace, so an action without the prefix reaches the switch unchanged, and an
     * action matching no case does nothing.
     */
    private static final String ACTION_PREFIX = "com.altanex.altanex.";

    private final IBinder mBinder = new LocalBinder();
    /**
     * Null until a bound screen sets them. The Answer helpers skip a null callback where they
     * check for one.
     */
    private ServiceCallback userAreaCallback;
    private ServiceCallback fragmentCallback;
    /**
     * Created on the first command and reused for every later request.
     */
    private RequestQueue queue;

    public class LocalBinder extends Binder {
        public NetService getService() {
            return NetService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setUserAreaCallback(ServiceCallback callback) {
        userAreaCallback = callback;
    }

    public void setFragmentCallback(ServiceCallback callback) {
        fragmentCallback = callback;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent that is missing, or has no action, does nothing. START_NOT_STICKY means the
        // system won't recreate the service only to redeliver the intent.
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        if (queue == null) queue = Volley.newRequestQueue(getApplicationContext());
        // Fresh for each command; a case fills them only when its endpoint needs them.
        Map<String, String> headers = new HashMap<>();
        JSONObject body = new JSONObject();
        try {
            switch (intent.getAction().replace(ACTION_PREFIX, "")) {
                case Constant.SYNC_MULTI:
                    sync(Constant.SYNC_MULTI, intent.getStringExtra("contactList"));
                    break;
                case Constant.SYNC_SINGLE:
                    // A single contact is sent in the same array shape as a full list, so the
                    // server and updateContacts see one format.
                    JSONObject contact = new JSONObject().put("contactPhone", intent.getStringExtra("contactPhone"))
                            .put("contactName", intent.getStringExtra("contactName"));
                    sync(Constant.SYNC_SINGLE, new JSONArray().put(contact).toString());
                    break;
                case "get_explore":
                    // On Android's JSONObject, put with a null value removes the key, so any
                    // filter extra that is missing is simply left out of the body.
                    body.put("gender", intent.getStringExtra("gender")).put("age", intent.getStringExtra("age"))
                            .put("country", intent.getStringExtra("country")).put("lastID", intent.getStringExtra("lastID"));
                    getList(URLContract.EXPLORE_URL, body);
                    break;
                case "get_may_know":
                    // Sends an empty JSON object as the body.
                    getList(URLContract.MAY_KNOW_URL, body);
                    break;
                case "get_near_people":
                    getList(URLContract.NEAR_PEOPLE_URL, body.put("lastID", intent.getStringExtra("lastID")));
                    break;
                case "get_contact_request":
                    getList(URLContract.CONTACT_REQUEST_URL, body.put("lastID", intent.getStringExtra("lastID")));
                    break;
                case "get_remote_contact":
                    body.put("keyword", intent.getStringExtra("keyword")).put("lastID", intent.getStringExtra("lastID"));
                    getList(URLContract.REMOTE_CONTACT_URL, body);
                    break;
                case "contact_people":
                    contactPeople(intent);
                    break;
                case "get_user_info":
                    // These two values travel in headers, while the body stays "{}".
                    headers.put("X-UPDATE-TYPE", intent.getStringExtra("userType"));
                    headers.put("X-CONTACT-ID", intent.getStringExtra("userID"));
                    send(URLContract.PROFILE_UPDATE_URL, headers, body.toString(), new Answer() {
                        @Override
                        void onAnswer(JSONObject answer) throws JSONException {
                            // Only the nested userInfo object is handed on, whereas getList passes
                            // the whole answer.
                            fragmentCallback.parseJsonResponse(answer.getJSONObject("userInfo"));
                        }
                    });
                    break;
                case "update_profile_info":
                    // The extra is JSON text that is sent unchanged as the request body; favQuote
                    // is written locally as the about value.
                    final JSONObject userInfo = new JSONObject(intent.getStringExtra("userInfo"));
                    // opt reads can't throw, and optString gives an empty string for a missing
                    // field, which is then saved locally as that empty string.
                    updateProfile(Constant.UPDATE_USER_INFO, userInfo, userInfo.optString("firstName"),
                            userInfo.optString("lastName"), userInfo.optString("favQuote"), null);
                    break;
                case "update_profile_privacy":
                    // Defaults to STATE_PUBLIC when the caller sends no value. The name and quote
                    // arguments are passed as null.
                    int privacy = intent.getIntExtra("privacyStatus", Constant.STATE_PUBLIC);
                    updateProfile(Constant.UPDATE_PRIVACY, body.put("privacy", privacy), null, null, null, privacy);
                    break;
            }
        } catch (JSONException e) {
            // A malformed userInfo extra, or a failing put, lands here and nothing is sent.
            e.printStackTrace();
        }
        return START_NOT_STICKY;
    }

    /**
     * Posts the contacts and marks each one the server answers for as synced, with its membership
     * and picture.
     */
    private void sync(String syncType, String contactList) {
        // Goes through send like every other call, so it gets the token and basic-auth headers;
        // only the sync type is added here.
        Map<String, String> headers = new HashMap<>();
        headers.put("X-SYNC-TYPE", syncType);
        send(URLContract.SYNC_SERVER_URL, headers, contactList, new Answer() {
            @Override
            void onAnswer(JSONObject answer) throws JSONException {
                // Uses a new DbHelper for each answer; updateContacts closes it when finished.
                updateContacts(new DbHelper(NetService.this), answer.getJSONArray("contacts"));
                // Each registered screen redraws from the updated table, and a screen not yet
                // registered is skipped.
                if (fragmentCallback != null) fragmentCallback.refreshAdapter();
                if (userAreaCallback != null) userAreaCallback.refreshAdapter();
            }

            @Override
            void done() {
                // UserArea's sync dialog comes down however the sync ended.
                if (userAreaCallback != null) userAreaCallback.toggleProgressBar();
            }
        });
    }

    /**
     * Writes a sync answer ([{phone, name, member, pic}]) into the local contact table.
     */
    public static void updateContacts(DbHelper dbHelper, JSONArray contacts) throws JSONException {
        // One writable handle serves every row. A row missing name, phone or member throws
        // partway, and the rows before it stay written.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            // For example, {phone, name, member:true} is stored as MEMBER with SYNC_STATUS_OK, and
            // with an empty picture when pic is absent.
            dbHelper.updateContactInfo(contact.getString("name"), contact.getString("phone"), contact.optString("pic"),
                    contact.getBoolean("member") ? DbContract.MEMBER : DbContract.NOT_MEMBER, DbContract.SYNC_STATUS_OK, db);
        }
        dbHelper.close();
    }

    /**
     * Shared by every list screen: the raw answer goes to the fragment, which reads the list
     * itself.
     */
    private void getList(String url, JSONObject body) {
        send(url, new HashMap<String, String>(), body.toString(), new Answer() {
            @Override
            void onAnswer(JSONObject answer) {
                fragmentCallback.parseJsonResponse(answer);
            }
        });
    }

    private void contactPeople(Intent intent) {
        // buttonID and buttonType are not sent to the server; they are handed back with the answer
        // so the fragment knows which button to change.
        final int buttonID = intent.getIntExtra("buttonID", 0);
        final int buttonType = intent.getIntExtra("buttonType", Constant.BUTTON_NORMAL);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-CONTACT-ID", intent.getStringExtra("userID"));
        // Sent as a decimal string, defaulting to REQUEST_CONTACT.
        headers.put("X-REQUEST-ID", String.valueOf(intent.getIntExtra("requestType", Constant.REQUEST_CONTACT)));
        // Each button brings its own endpoint in requestURL, and the body is an empty object.
        send(intent.getStringExtra("requestURL"), headers, "{}", new Answer() {
            @Override
            void onAnswer(JSONObject answer) throws JSONException {
                fragmentCallback.parseButtonResponse(buttonID, buttonType, answer.getString("message"));
                // The lists change their rows in parseButtonResponse and redraw on refreshAdapter.
                fragmentCallback.refreshAdapter();
            }
        });
    }

    /**
     * Saves name and quote, or privacy, on the server and then in the local user row.
     */
    private void updateProfile(String updateType, JSONObject body, final String firstName, final String lastName,
                               final String about, final Integer privacy) {
        Map<String, String> headers = new HashMap<>();
        // The same endpoint serves get_user_info as well; X-UPDATE-TYPE tells the requests apart.
        headers.put("X-UPDATE-TYPE", updateType);
        send(URLContract.PROFILE_UPDATE_URL, headers, body.toString(), new Answer() {
            @Override
            void onAnswer(JSONObject answer) throws JSONException {
                DbHelper dbHelper = new DbHelper(NetService.this);
                // Runs only after the server accepts, so the local row changes only on success.
                // The row is picked by the phone that userField reads from it.
                dbHelper.updateUserInfo(firstName, lastName, null, null, about, privacy,
                        userField(DbContract.COLUMN_PHONE), dbHelper.getWritableDatabase());
                dbHelper.close();
                fragmentCallback.parseStringResponse(answer.getString("message"));
            }
        });
    }

    /**
     * One field of the signed-in member's local row, or null when nobody is signed in.
     */
    private String userField(String column) {
        // Opens and closes its own helper on every call, and send calls it once for each request.
        DbHelper dbHelper = new DbHelper(this);
        Cursor cursor = dbHelper.readUserInfoFromLocalDatabase(dbHelper.getReadableDatabase());
        String value = cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        cursor.close();
        dbHelper.close();
        return value;
    }

    /**
     * Handles one server answer: "auth" false logs the member out, "status" false hands the
     * message on, anything else goes to onAnswer; a network or parse error goes to onFailure.
     */
    private abstract class Answer implements Response.Listener<String>, Response.ErrorListener {
        abstract void onAnswer(JSONObject answer) throws JSONException;

        void onFailure() {
            if (fragmentCallback != null) fragmentCallback.onErrorResponse();
        }

        /** Runs after every outcome, once the callbacks above have had it. */
        void done() {
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject answer = new JSONObject(response);
                // A missing "auth" counts as true, so only an explicit false logs the member out;
                // that answer never reaches onAnswer.
                if (!answer.optBoolean("auth", true)) {
                    if (userAreaCallback != null) userAreaCallback.logoutUser();
                } else if (!answer.getBoolean("status")) {
                    if (fragmentCallback != null) fragmentCallback.parseStringResponse(answer.getString("message"));
                } else {
                    onAnswer(answer);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Both a malformed answer and a JSONException thrown from onAnswer end up here.
                onFailure();
            }
            // Runs after every answer, parsed or not, which is how sync always takes down the
            // progress bar.
            done();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            onFailure();
            done();
        }
    }

    private void send(String url, final Map<String, String> headers, final String body, Answer answer) {
        // Read once, when the request is built; with no signed-in row the X-USER-AUTH header is
        // left out.
        final String token = userField(DbContract.COLUMN_TOKEN);
        StringRequest request = new StringRequest(Request.Method.POST, url, answer, answer) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Written into the caller's map when Volley asks for headers, so the headers a
                // case set, such as the sync type or contact id, go out alongside these.
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Basic " + Base64.encodeToString(Constant.SERVER_CREDENTIAL.getBytes(), Base64.NO_WRAP));
                if (token != null) headers.put("X-USER-AUTH", token);
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Encoded in the platform's default charset; a null body sends nothing.
                return body == null ? null : body.getBytes();
            }
        };
        queue.add(request);
    }
}
