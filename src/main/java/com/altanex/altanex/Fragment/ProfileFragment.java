/*
 * Shows a profile screen, either for the signed-in user, read from the local SQLite user table, or
 * for another user whose details are fetched through NetService. onCreateView compares the stored
 * user id with the "userID" argument. It then starts a fetch whose JSON reply reaches
 * parseJsonResponse and setXuser, or it fills the screen from the database with setUser, which
 * also wires up editing, the privacy switch and image uploads. A picked image goes from
 * onActivityResult through imageToString to uploadImg, which posts it with Volley and finishes in
 * toggleProgressBar. The static fields XuserInfo, isFirstTime, userID and ongoingTask are shared
 * across instances and survive view rebuilds. The service is bound in onStart and unbound in
 * onStop, and while it is bound this fragment is registered as the service's callback.
 */
package com.altanex.altanex.Fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonObject;
import com.altanex.altanex.Activity.UserArea;
import com.altanex.altanex.Constants.URLContract;
import com.altanex.altanex.Constants.Constant;
import com.altanex.altanex.Db.DbHelper;
import com.altanex.altanex.Interface.ServiceCallback;
import com.altanex.altanex.R;
import com.altanex.altanex.Utility.CircleTransform;
import com.altanex.altanex.WebService.NetService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements ServiceCallback {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * JSON of the last other user fetched. It is static, so a rebuilt view renders it straight
     * away when it is non-empty instead of fetching again.
     */
    public static JSONObject XuserInfo = null;
    /**
     * Gates the fetch of another user's profile. This class only ever sets it to false, and does
     * so when the delayed fetch runs.
     */
    public static Boolean isFirstTime = true;
    /**
     * Id of the signed-in user, taken from the first local user row. Static, so it keeps its last
     * value when the table has no rows.
     */
    private static String userID = null;
    boolean mServiceBound = false;
    /**
     * Profile id passed in the fragment arguments, or null when there are none, which means the
     * user's own profile is shown.
     */
    private String xuserID = null;

    /**
     * The two update types serve as request codes for the image picker and as selectors for which
     * image view and progress bar to change.
     */
    private static final int UPDATE_COVER_PIC = 1;
    private static final int UPDATE_PROFILE_PIC= 2;
    /**
     * Type of the upload in flight. uploadImg sets it and toggleProgressBar reads it once the
     * server replies.
     */
    private int updateType;
    /**
     * Static flag that blocks a new image pick while an upload runs. closeEdit, toggleProgressBar
     * and uploadImg clear it.
     */
    private static boolean ongoingTask = false;

    /**
     * Decoded picked image, kept until the upload reply so the cover view can show it.
     * toggleProgressBar clears it.
     */
    private Bitmap bitmap;
    /**
     * Uri of a picked profile picture, used to show it after the upload. It is null for cover
     * uploads.
     */
    private Uri uriStore;

    Switch privacySwitch;
    Button actionButton, editSaveBtn;
    TextView accountType, cancelBtn;
    ScrollView profileHolder;
    LinearLayout emptyHolder;
    RelativeLayout details, editHolder, privacyHolder;

    ProgressBar coverProgressBar, picProgressBar;
    ImageView profileCover, coverUploadBtn, profilePic, picUploadBtn;
    TextView nameTxt, phoneTxt, emailTxt, countryTxt, cityTxt, genderTxt, ageTxt, seenTxt, joinedTxt, quoteTxt ;
    EditText firstNameTxt, lastNameTxt, favQuoteTxt;

    // we will need to bind and unbind the activity to the service
    NetService mBoundService;

    /**
     * Passes no arguments, so xuserID ends up null and the fragment shows the signed-in user's own
     * profile.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        return fragment;
    }

    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_fragment, container, false);

        profileHolder = view.findViewById(R.id.contentHolder);
        emptyHolder = view.findViewById(R.id.emptyHolder);
        privacySwitch = view.findViewById(R.id.privacySwitch);
        actionButton = view.findViewById(R.id.actionButton);
        editSaveBtn = view.findViewById(R.id.saveBtn);
        cancelBtn = view.findViewById(R.id.cancelBtn);
        accountType = view.findViewById(R.id.accountType);

        details = view.findViewById(R.id.details);
        editHolder = view.findViewById(R.id.editHolder);
        privacyHolder = view.findViewById(R.id.privacyHolder);

        coverProgressBar = view.findViewById(R.id.coverProgressBar);
        picProgressBar = view.findViewById(R.id.picProgressBar);
        profileCover = view.findViewById(R.id.profileCover);
        coverUploadBtn = view.findViewById(R.id.coverUploadBtn);
        profilePic = view.findViewById(R.id.profilePic);
        picUploadBtn = view.findViewById(R.id.picUploadBtn);

        nameTxt = view.findViewById(R.id.name);
        phoneTxt = view.findViewById(R.id.phone);
        emailTxt = view.findViewById(R.id.email);
        countryTxt = view.findViewById(R.id.country);
        cityTxt = view.findViewById(R.id.city);
        genderTxt = view.findViewById(R.id.gender);
        ageTxt = view.findViewById(R.id.age);
        seenTxt = view.findViewById(R.id.seen);
        joinedTxt = view.findViewById(R.id.joined);
        quoteTxt = view.findViewById(R.id.quote);
        firstNameTxt = view.findViewById(R.id.firstName);
        lastNameTxt = view.findViewById(R.id.lastName);
        favQuoteTxt = view.findViewById(R.id.favQuote);

        // Reads the signed-in user's id before the arguments, because the decision below needs
        // both ids.
        DbHelper dbHelper = new DbHelper(getActivity());

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor data = dbHelper.readUserInfoFromLocalDatabase(db);

        if(data.moveToNext()){
            userID = data.getString(data.getColumnIndex("userID"));
        }
        data.close();
        dbHelper.close();

        Bundle bundle = getArguments();
        if (bundle != null) {
            xuserID = bundle.getString("userID");
        }else {
            xuserID = null;
        }

        ((UserArea) getActivity()).contentProgressBar.setVisibility(View.VISIBLE);

        // Another user is fetched only on the first pass and when both ids exist and differ,
        // ignoring case. For example, stored "12" with argument "12" falls through to the own
        // profile. Once isFirstTime is false, any later build shows the cached XuserInfo when it
        // has keys, even if the argument names a different user, and shows the own profile
        // otherwise.
        if(isFirstTime && xuserID != null && userID != null && !userID.equalsIgnoreCase(xuserID) ) {

            // The fetch starts 200 ms after the view is built, and isFirstTime is cleared only
            // when that runnable actually runs.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getXuser();
                    isFirstTime = false;
                }
            }, 200);

        }else{
            if(XuserInfo != null && XuserInfo.length() > 0) {
                setXuser();
            }else {
                setUser();
            }
        }

        // The empty placeholder doubles as a retry target after a failed or offline load.
        emptyHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryUser();
            }
        });

        return view;
    }

    /**
     * Asks NetService to fetch the user named by xuserID, tagging the request with GET_XUSER_INFO.
     * The reply arrives through this fragment's ServiceCallback methods, registered on the bound
     * service. When offline, the placeholder appears along with a dialog whose Retry runs
     * retryUser.
     */
    private void getXuser(){
        if(checkNetworkConnection()) {
            Intent intent = new Intent(getActivity(), NetService.class);
            intent.setAction("com.altanex.altanex.get_user_info");
            intent.putExtra("userID", xuserID);
            intent.putExtra("userType", Constant.GET_XUSER_INFO);
            getActivity().startService(intent);
        }else{
            contentIsEmpty(true);
            new AlertDialog.Builder(getContext())
                    .setTitle("Network error")
                    .setMessage("Failed to retrieve user info from server. Please check your " +
                            "network connection and try again.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            retryUser();
                        }
                    })
                    .setNegativeButton("Ok", null)
                    .create().show();
        }
    }

    /**
     * Renders the cached XuserInfo for another user. Every key is read with get or getInt, so a
     * missing key or a non-numeric phonePrivacy throws JSONException, and the code then shows the
     * empty placeholder instead of half-filled views.
     */
    private void setXuser(){
        final JSONObject userInfo = XuserInfo;
        int userSize = userInfo.length();
        if(userSize > 0) {
            try {
                String firstName = userInfo.get("firstName").toString();
                String lastName = userInfo.get("lastName").toString();
                String phoneNumber = userInfo.get("phoneNumber").toString();
                String email = userInfo.get("email").toString();
                String pPic = userInfo.get("profile_Img").toString();
                String coverPic = userInfo.get("cover_Img").toString();
                final String userID = userInfo.get("userID").toString();
                String gender = userInfo.get("gender").toString();
                String about = userInfo.get("about").toString();
                String country = userInfo.get("country").toString();
                String state = userInfo.get("state").toString();
                final Integer privacyStatus = userInfo.getInt("phonePrivacy");
                String lastSeen = userInfo.get("lastSeen").toString();
                String dateReg = userInfo.get("dateJoined").toString();
                String age = userInfo.get("age").toString();
                final String actionBtnText = userInfo.get("button").toString();

                // Image URLs are base URLs joined with the stored file names. Backslashes are
                // turned into forward slashes before loading, so a stored "covers\a.png" is
                // requested as "covers/a.png".
                String userProfilePic = URLContract.PROFILE_PIC_URL + pPic;
                String userCoverPic = URLContract.COVER_PIC_URL + coverPic;

                String fullName = firstName + " " + lastName;

                Glide.with(this)
                        .load(userCoverPic.replace("\\", "/"))
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(profileCover);

                Glide.with(this)
                        .load(userProfilePic.replace("\\", "/"))
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(profilePic);

                // An empty about text is replaced with a sentence built from the first name, so
                // the quote line is never blank.
                if(about.isEmpty()){
                    about = firstName + " has not written a favorite quote yet.";
                }

                setNameAndQuote(fullName, about);

                phoneTxt.setText("Phone: " + phoneNumber);
                emailTxt.setText("Email: " + email);
                countryTxt.setText("Country: " + country);
                cityTxt.setText("City: " + state);
                genderTxt.setText("Gender: " + gender);
                ageTxt.setText("Age: " + age);
                seenTxt.setText("Last Seen: " + lastSeen);
                joinedTxt.setText("Date Joined: " + dateReg);

                ((UserArea) getActivity()).getSupportActionBar().setSubtitle(firstName+"'s profile");

                // A visitor sees the account type as text instead of the privacy switch, which
                // only the owner can toggle.
                privacySwitch.setVisibility(View.GONE);
                accountType.setVisibility(View.VISIBLE);
                accountType.setText(privacyStatus == Constant.PRIVATE_ACCOUNT ? "Private account":"Public account");

                actionButton.setText(actionBtnText);
                // Sends a contact action about the shown user to NetService. The request type is
                // chosen as follows: a label of "Revoke contact" in any case gives CONTACT_REVOKE,
                // otherwise a private account gives REQUEST_CONTACT, otherwise SAVE_CONTACT. For
                // example, a label of "Add contact" on an account whose phonePrivacy equals
                // PRIVATE_ACCOUNT sends REQUEST_CONTACT. The new label comes back through
                // parseButtonResponse.
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(checkNetworkConnection()) {
                            Intent intent = new Intent(getActivity(), NetService.class);
                            intent.setAction("com.altanex.altanex.contact_people");
                            intent.putExtra("buttonID", 0);
                            intent.putExtra("buttonType", Constant.BUTTON_NORMAL);
                            intent.putExtra("requestType",
                                    actionBtnText.equalsIgnoreCase("Revoke contact") ?
                                            Constant.CONTACT_REVOKE :
                                            privacyStatus == Constant.PRIVATE_ACCOUNT ?
                                                    Constant.REQUEST_CONTACT :
                                                    Constant.SAVE_CONTACT);
                            intent.putExtra("requestURL", URLContract.CONTACT_URL);
                            intent.putExtra("userID", userID);
                            getActivity().startService(intent);
                        }else{
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Network error")
                                    .setMessage("Request failed. Please check your " +
                                            "network connection and try again.")
                                    .setNegativeButton("Ok", null)
                                    .create().show();
                        }
                    }
                });
                // The content is revealed only after every view has been filled, so a JSON failure
                // part-way never shows partial data.
                contentIsEmpty(false);
            }catch (JSONException ex){
                ex.printStackTrace();
                contentIsEmpty(true);
            }
        }else{
            contentIsEmpty(true);
        }
    }

    /**
     * Uses the same own-or-other test as onCreateView but without isFirstTime, so a retry always
     * refetches another user rather than using the cache.
     */
    private void retryUser(){
        contentIsEmpty(false);
        ((UserArea) getActivity()).contentProgressBar.setVisibility(View.VISIBLE);

        if(xuserID != null && userID != null && !userID.equalsIgnoreCase(xuserID)) {
            getXuser();
        }else{
            setUser();
        }
    }

    /**
     * Fills the own profile from the first local user row. If there is no row, the views keep
     * their layout text, but the edit, upload and privacy handlers are still attached and the
     * content is shown.
     */
    private void setUser(){

        DbHelper dbHelper = new DbHelper(getActivity());

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor data = dbHelper.readUserInfoFromLocalDatabase(db);

        if(data.moveToNext()){
            String firstName = data.getString(data.getColumnIndex("firstName"));
            String lastName = data.getString(data.getColumnIndex("lastName"));
            String pPic = data.getString(data.getColumnIndex("profilePic"));
            String coverPic = data.getString(data.getColumnIndex("coverPic"));
            String email = data.getString(data.getColumnIndex("email"));
            Integer privacyStatus = data.getInt(data.getColumnIndex("phonePrivacy"));
            String phoneNumber = data.getString(data.getColumnIndex("phoneNumber"));
            String country = data.getString(data.getColumnIndex("country"));
            String state = data.getString(data.getColumnIndex("state"));
            String gender = data.getString(data.getColumnIndex("gender"));
            String age = data.getString(data.getColumnIndex("age"));
            String dateReg = data.getString(data.getColumnIndex("dateJoined"));
            String about = data.getString(data.getColumnIndex("about"));

            String profilePicUrl = URLContract.PROFILE_PIC_URL + pPic;
            String coverPhoto = URLContract.COVER_PIC_URL + coverPic;

            String fullName = firstName + " " + lastName;

            // The switch state is set before its listener is attached further down, so on the
            // first render no privacy request is sent. On a later setUser call, the listener from
            // the previous call is still attached and would fire if the state changes.
            if(privacyStatus == Constant.STATE_PRIVATE ){
                privacySwitch.setChecked(true);
            }else{
                privacySwitch.setChecked(false);
            }

            Glide.with(this)
                    .load(coverPhoto.replace("\\", "/"))
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(profileCover);

            Glide.with(this)
                    .load(profilePicUrl.replace("\\", "/"))
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(profilePic);

            if(about.isEmpty()){
                about = "You've not written a favorite quote yet.";
            }

            setNameAndQuote(fullName, about);

            phoneTxt.setText("Phone: " + phoneNumber);
            emailTxt.setText("Email: " + email);
            countryTxt.setText("Country: " + country);
            cityTxt.setText("City: " + state);
            genderTxt.setText("Gender: " + gender);
            ageTxt.setText("Age: " + age);
            // The signed-in user is by definition online, so last-seen is fixed text and not read
            // from the database.
            seenTxt.setText("Last Seen: Just now");
            joinedTxt.setText("Date Joined: " + dateReg);

        }
        data.close();
        dbHelper.close();

        // The same views serve visitors too, so owner mode has to be set here explicitly: switch
        // shown, account type hidden, and the button relabelled to open edit mode.
        privacySwitch.setVisibility(View.VISIBLE);
        accountType.setVisibility(View.GONE);
        actionButton.setText("Edit Profile");
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEdit();
            }
        });

        editSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUserInfo();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeEdit("Edit Profile Cancelled.");
            }
        });

        // Both upload buttons refuse a new pick while ongoingTask is set, because the upload
        // fields hold the pending image until the reply arrives.
        coverUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!ongoingTask) {
                    selectImage(UPDATE_COVER_PIC);
                }else{
                    Toast.makeText(getActivity(), "There's an ongoing upload, " +
                            "please wait.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        picUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!ongoingTask) {
                    selectImage(UPDATE_PROFILE_PIC);
                }else{
                    Toast.makeText(getActivity(), "There's an ongoing upload, " +
                            "please wait.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Checked maps to STATE_PRIVATE and unchecked to STATE_PUBLIC. Each toggle sends a request
        // straight away.
        privacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                setPrivacy(status? Constant.STATE_PRIVATE: Constant.STATE_PUBLIC);
            }
        });

        ((UserArea) getActivity()).getSupportActionBar().setSubtitle("Your profile");
        contentIsEmpty(false);
    }

    private void setNameAndQuote(String name, String quote){
        nameTxt.setText(name);
        quoteTxt.setText("Favorite Quote: "+ quote);
    }

    /**
     * Swaps the details, action button and privacy row for the edit form and the two upload
     * buttons. closeEdit reverses every one of these changes.
     */
    private void openEdit(){
        actionButton.setVisibility(View.GONE);
        details.setVisibility(View.GONE);
        privacyHolder.setVisibility(View.GONE);

        coverUploadBtn.setVisibility(View.VISIBLE);
        picUploadBtn.setVisibility(View.VISIBLE);

        editHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Besides leaving edit mode, clears ongoingTask and hides both upload progress bars, then
     * shows the given message. getView must be non-null for the Snackbar.
     */
    private void closeEdit(String snackMessage){
        ongoingTask = false;
        actionButton.setVisibility(View.VISIBLE);
        details.setVisibility(View.VISIBLE);
        privacyHolder.setVisibility(View.VISIBLE);

        coverUploadBtn.setVisibility(View.GONE);
        picUploadBtn.setVisibility(View.GONE);

        editHolder.setVisibility(View.GONE);

        progressToggle(UPDATE_COVER_PIC, false);
        progressToggle(UPDATE_PROFILE_PIC, false);

        Snackbar.make(getView(), snackMessage, Snackbar.LENGTH_LONG).show();

    }

    /**
     * Hands the new privacy state to NetService with no connectivity check first.
     */
    private void setPrivacy(Integer status){
        Intent intent = new Intent(getActivity(), NetService.class);
        intent.setAction("com.altanex.altanex.update_profile_privacy");
        intent.putExtra("privacyStatus", status);

        getActivity().startService(intent);
    }

    /**
     * Packs the three edit fields into a Gson JsonObject sent as a string extra. Empty fields go
     * as empty strings. A reply containing "User Info:" is handled in parseStringResponse.
     */
    private void setUserInfo(){
        Intent intent = new Intent(getActivity(), NetService.class);
        intent.setAction("com.altanex.altanex.update_profile_info");

        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("firstName",firstNameTxt.getText().toString());
        userInfo.addProperty("lastName",lastNameTxt.getText().toString());
        userInfo.addProperty("favQuote",favQuoteTxt.getText().toString());

        intent.putExtra("userInfo", userInfo.toString());
        getActivity().startService(intent);
    }

    /**
     * The request code is the update type, so onActivityResult knows whether the picked image is a
     * cover or a profile picture.
     */
    private void selectImage(int IMG_REQUEST) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, IMG_REQUEST);
    }

    /**
     * Both branches hide the activity's content progress bar, since either outcome ends the load.
     * Only the empty state clears the subtitle.
     */
    public void contentIsEmpty(boolean status ){
        if(status){
            emptyHolder.setVisibility(View.VISIBLE);
            profileHolder.setVisibility(View.GONE);

            //Updating Dash Content Progress Bar
            ((UserArea) getActivity()).contentProgressBar.setVisibility(View.GONE);
            ((UserArea) getActivity()).getSupportActionBar().setSubtitle("");
        }else{
            emptyHolder.setVisibility(View.GONE);
            profileHolder.setVisibility(View.VISIBLE);
            //Updating Dash Content Progress Bar
            ((UserArea) getActivity()).contentProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with data goes on. The bitmap is decoded and kept in the field
        // before the request code is checked. Profile pictures pass their Uri so the preview can
        // reload from the media store, while covers pass null and preview from the bitmap. An
        // IOException while decoding is only logged and nothing is uploaded.
        if(resultCode == Activity.RESULT_OK && data != null) {
            try {
                Uri uri = data.getData();
                bitmap = MediaStore.Images.Media.getBitmap(
                        getActivity().getContentResolver(), uri);
                String imageString = imageToString(bitmap);
                if(imageString != null && !imageString.isEmpty()
                        && requestCode == UPDATE_COVER_PIC) {
                    uploadImg(imageString, requestCode, null);

                }else if(imageString != null && !imageString.isEmpty()
                        && requestCode == UPDATE_PROFILE_PIC) {
                    uploadImg(imageString, requestCode, uri);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void uploadImg(final String image, final int type, final Uri uri) {
        if(checkNetworkConnection()) {
            // Kept in fields because toggleProgressBar reads them later.
            // The ongoingTask guard keeps a second pick from overwriting them mid-request.
            uriStore = uri;
            updateType = type;
            if(image != null) {
                ongoingTask = true;
                progressToggle(type, true);

                // The replies may come after this screen was left, so they use the activity kept here.
                final UserArea userArea = (UserArea) getActivity();

                // The auth token and phone number come from the first local user row. With no row,
                // no request is built.
                DbHelper dbHelper = new DbHelper(getContext());

                SQLiteDatabase db = dbHelper.getReadableDatabase();
                final Cursor data = dbHelper.readUserInfoFromLocalDatabase(db);

                if (data.moveToNext()) {
                    final String userAuth = data.getString(data.getColumnIndex("token"));
                    final String pNumber = data.getString(data.getColumnIndex("phoneNumber"));


                    // A fresh queue is made for each upload and stopped in whichever listener runs
                    // first, so it handles this one request.
                    final RequestQueue mQueue = Volley.newRequestQueue(getContext());

                    StringRequest syncRequest = new StringRequest(Request.Method.POST, URLContract.PROFILE_UPDATE_URL,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    mQueue.stop();
                                    try {

                                        // The reply must carry boolean auth and status and a
                                        // message, and on success an imagePath. A missing key ends
                                        // in the JSONException branch with a toast.
                                        JSONObject info = new JSONObject(response);
                                        boolean authorization = info.getBoolean("auth");
                                        boolean requestStatus = info.getBoolean("status");
                                        String message = info.getString("message");

                                        if (authorization && requestStatus) {
                                            String uPath = info.getString("imagePath");

                                            DbHelper dbHelper = new DbHelper(userArea);

                                            SQLiteDatabase db = dbHelper.getWritableDatabase();

                                            // Stores the server's new path as the profile picture
                                            // (third argument) or the cover (fourth argument),
                                            // with the phone number passed alongside and all other
                                            // arguments null.
                                            if (type == UPDATE_PROFILE_PIC) {
                                                dbHelper.updateUserInfo(
                                                        null,
                                                        null,
                                                        uPath,
                                                        null,
                                                        null,
                                                        null,
                                                        pNumber,
                                                        db);
                                            }else if (type == UPDATE_COVER_PIC) {
                                                dbHelper.updateUserInfo(
                                                        null,
                                                        null,
                                                        null,
                                                        uPath,
                                                        null,
                                                        null,
                                                        pNumber,
                                                        db);
                                            }

                                            dbHelper.close();

                                            Toast.makeText(userArea, message, Toast.LENGTH_SHORT).show();
                                        } else {
                                            // A false auth flag logs the user out through the
                                            // activity before the failure toast.
                                            if (!authorization) {
                                                userArea.logoutUser();
                                            }
                                            Toast.makeText(userArea, "Update failed: " + message, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {

                                        Toast.makeText(userArea, "Update failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }
                                    // The nav header is reloaded and the picked image is shown
                                    // locally after any reply, successful or not. The error
                                    // listener only toasts and toggles.
                                    userArea.loadNavHeader();
                                    toggleProgressBar();
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mQueue.stop();
                            Toast.makeText(userArea, "Update failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
                            toggleProgressBar();
                        }
                    }) {
                        // Sends the stored token in X-USER-AUTH and marks the upload kind in
                        // X-UPDATE-TYPE using the same profile-or-cover choice as the listeners.
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<>();
                            String usernameAndPassword = "YOUR_API_USERNAME:YOUR_API_PASSWORD";
                            String basicAuth = "Basic " + Base64.encodeToString(usernameAndPassword.getBytes(), Base64.NO_WRAP);
                            headers.put("Content-Type", "application/json");
                            headers.put("Authorization", basicAuth);
                            headers.put("X-USER-AUTH", userAuth);
                            headers.put("X-UPDATE-TYPE", type == UPDATE_PROFILE_PIC ? Constant.UPDATE_PROFILE_PIC : Constant.UPDATE_COVER_PIC);

                            return headers;
                        }

                        // The body is the Base64 text encoded as UTF-8 bytes. Any encoding
                        // exception leaves the body null.
                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            byte[] body = null;
                            try {
                                body = image == null ? null : image.getBytes("utf-8");
                            } catch (Exception e) {
                                body = null;
                            }
                            return body;
                        }
                    };

                    mQueue.add(syncRequest);

                }
                data.close();
                dbHelper.close();
            }else{
                ongoingTask = false;
                progressToggle(type, false);
            }
        }else{
            new AlertDialog.Builder(getActivity())
                    .setTitle("Network error")
                    .setMessage("Update failed, please check your " +
                            "network connection and try again.")
                    .setNegativeButton("Ok", null)
                    .create().show();
        }
    }

    /**
     * Encodes the bitmap as PNG, which is lossless, so the quality value of 100 has no effect. The
     * bytes are then converted to Base64 text, where every 3 bytes become 4 characters, so 3000
     * bytes give 4000 characters. Base64.DEFAULT also inserts line breaks into the output.
     */
    private String imageToString(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] imgByte = byteArrayOutputStream.toByteArray();
        String encodedImage = Base64.encodeToString(imgByte, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * A cover shows the kept bitmap directly. A profile picture is reloaded from its media-store
     * Uri, showing a half-size thumbnail first and then cropped to a circle. Each type needs its
     * own argument to be non-null or nothing changes.
     */
    private void updateImageView(Bitmap bitmap, Uri uri, int type){
        if(type == UPDATE_COVER_PIC) {
            if (bitmap != null) {
                profileCover.setImageBitmap(bitmap);
            }
        }else if(type == UPDATE_PROFILE_PIC){
            if(uri != null) {
                Glide.with(profilePic.getContext())
                        .loadFromMediaStore(uri)
                        .crossFade()
                        .thumbnail(0.5f)
                        .bitmapTransform(new CircleTransform(profilePic.getContext()))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(profilePic);
            }
        }
    }

    /**
     * Any type other than the two update types is ignored.
     */
    private void progressToggle(int type, boolean status){
        if(type == UPDATE_COVER_PIC) {
            if (status)
                coverProgressBar.setVisibility(View.VISIBLE);
            else
                coverProgressBar.setVisibility(View.GONE);
        }else if(type == UPDATE_PROFILE_PIC){
            if (status)
                picProgressBar.setVisibility(View.VISIBLE);
            else
                picProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * True only when an active network exists and reports itself connected. No active network
     * gives false.
     */
    public boolean checkNetworkConnection() {
        ConnectivityManager conManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding here, and unbinding in onStop, keeps this fragment registered as the service
        // callback only while it is visible.
        mServiceBound = getActivity().bindService(new Intent(getActivity(), NetService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mServiceBound){
            getActivity().unbindService(mServiceConnection);
            mServiceBound = false;
        }
    }

    /**
     * Turns the binder into the NetService instance when the bind completes.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The binding stays registered until onStop unbinds it.
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // cast the IBinder and get the NetService instance
            NetService.LocalBinder binder = (NetService.LocalBinder) iBinder;
            mBoundService = binder.getService();
            // Registers this fragment so the service can deliver its results through the
            // ServiceCallback methods below.
            mBoundService.setFragmentCallback(ProfileFragment.this); // register
            mServiceBound=true;
        }
    };

    /**
     * Caches the fetched user in the static field before rendering, so later view rebuilds can
     * show it without another fetch.
     */
    @Override
    public void parseJsonResponse(JSONObject object){
        XuserInfo = object;
        setXuser();
    }

    @Override
    public void parseStringResponse(String response){
        // A reply containing "User Info:" is treated as the result of a profile-info update. The
        // name and quote are re-read from the local row, shown as stored without the empty-quote
        // text, the edit fields are cleared, and edit mode closes with the reply as its message.
        // Any other reply is only shown in a Snackbar.
        if(response.contains("User Info:")) {

            DbHelper dbHelper = new DbHelper(getActivity());

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor data = dbHelper.readUserInfoFromLocalDatabase(db);

            if (data.moveToNext()) {
                String fName = data.getString(data.getColumnIndex("firstName"));
                String lName = data.getString(data.getColumnIndex("lastName"));
                String userAbout = data.getString(data.getColumnIndex("about"));

                String fullName = fName + " " + lName;

                setNameAndQuote(fullName, userAbout);
            }
            data.close();
            dbHelper.close();
            firstNameTxt.setText("");
            lastNameTxt.setText("");
            favQuoteTxt.setText("");
            closeEdit(response);
        }else{
            Snackbar.make(getView(), response, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * A failed fetch shows the placeholder, whose tap runs retryUser.
     */
    @Override
    public void onErrorResponse(){
        contentIsEmpty(true);
    }

    /**
     * Only the label changes. The button id and type are not used by this screen.
     */
    @Override
    public void parseButtonResponse(int buttonID, int buttonType, String response){
        actionButton.setText(response);
    }

    @Override
    public void refreshAdapter(){
        //Nothing to change here
    }

    /**
     * Runs after an upload reply and uses the updateType, bitmap and uriStore kept by uploadImg.
     * It clears the lock, shows the picked image, drops the bitmap and hides that type's progress
     * bar.
     */
    @Override
    public void toggleProgressBar() {
        ongoingTask = false;
        if(updateType == UPDATE_COVER_PIC){
            updateImageView(bitmap, null, UPDATE_COVER_PIC);
        }else if(updateType == UPDATE_PROFILE_PIC){
            updateImageView(null, uriStore, UPDATE_PROFILE_PIC);
        }

        bitmap = null;
        progressToggle(updateType, false);
    }

    @Override
    public void logoutUser(){

    }

}
