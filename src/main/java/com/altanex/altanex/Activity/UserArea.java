/*
 * Hosts the signed-in user's main screen, where a navigation drawer swaps one section fragment at
 * a time into the content container, keyed by the tag strings below. Setup waits until four
 * runtime permissions are granted, then startUser checks the login, fills the drawer header from
 * the local database, schedules background jobs and loads a first section. The static CURRENT_TAG
 * and fragmentTagStore outlive each instance and act as the current-section marker and back
 * history for loadFragment and onBackPressed. While started, the activity is bound to NetService
 * and registered as its callback, so sync results come back through refreshAdapter,
 * toggleProgressBar and logoutUser.
 */
package com.altanex.altanex.Activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.altanex.altanex.Db.DbHelper;
import com.altanex.altanex.Constants.URLContract;
import com.altanex.altanex.Fragment.ContactRequestFragment;
import com.altanex.altanex.Fragment.ExploreFragment;
import com.altanex.altanex.Fragment.MayKnowFragment;
import com.altanex.altanex.Fragment.NearPeopleFragment;
import com.altanex.altanex.Fragment.ProfileFragment;
import com.altanex.altanex.Fragment.RemoteContactFragment;
import com.altanex.altanex.Fragment.UserAreaFragment;
import com.altanex.altanex.Interface.ServiceCallback;
import com.altanex.altanex.LocalService.AutoSyncService;
import com.altanex.altanex.LocalService.DeleteService;
import com.altanex.altanex.LocalService.NotificationService;
import com.altanex.altanex.Preferences.Session;
import com.altanex.altanex.Preferences.SplashPref;
import com.altanex.altanex.Preferences.Utils;
import com.altanex.altanex.R;
import com.altanex.altanex.Utility.CircleTransform;
import com.altanex.altanex.WebService.NetService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.SEND_SMS;
import static android.Manifest.permission.WRITE_CONTACTS;

/**
 * Implements the drawer listener to switch sections, and ServiceCallback so a bound NetService can
 * report sync progress, refresh the header or force a logout.
 */
public class UserArea extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, ServiceCallback {

    /**
     * Section tags. getFragment maps each to a fragment class, the fragment manager stores the
     * fragment under it, and loadFragment compares tags case-insensitively with CURRENT_TAG.
     */
    private static final String TAG_HOME = "home";
    public static final String TAG_EXPLORE = "explore";
    public static final String TAG_MAY_KNOW = "mayKnow";
    public static final String TAG_REMOTE_CONTACT = "remoteContact";
    public static final String TAG_CONTACT_REQUEST = "contactRequest";
    public static final String TAG_NEAR_PEOPLE = "nearPeople";
    public static final String TAG_PROFILE = "profile";

    /**
     * Spinner positions from the explore filter dialog. Being static, they outlive the dialog and
     * the activity, so reopening the filter shows the last choice; choosing Explore from the
     * drawer resets all three to 0.
     */
    private static int genderSelection = 0, ageSelection = 0, countrySelection = 0;

    private TextView tvUsername, tvUserEmail;
    private ImageView userCover, userPic;
    private View navHeader;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private DrawerLayout drawer;
    private Handler mHandler;
    /**
     * Made visible before every section swap and before an explore or may-know reload; no method
     * in this class hides it again.
     */
    public ProgressBar contentProgressBar;
    /**
     * Fragment created by the last delayed swap in loadFragment. The fab handler and the filter
     * dialog cast it to reach section methods. loadXuserProfile does not update it.
     */
    private Fragment currentFragment;
    /**
     * Back history of visited section tags in first-visit order. storeFragmentTag keeps each tag
     * at most once, and onBackPressed reads and trims it.
     */
    private static JSONArray fragmentTagStore = new JSONArray();
    /**
     * Tag of the section last requested through loadFragment or loadXuserProfile. It is set before
     * the delayed swap runs, so for up to 300 ms it already names the new section while
     * currentFragment is still the old one.
     */
    public static String CURRENT_TAG = null;

    /**
     * Blocking dialog shown while a full contact sync runs; toggleProgressBar hides it when
     * NetService reports back.
     */
    ProgressDialog progressDialog;
    public FloatingActionButton fab;

    /**
     * Field helper used only by syncSQLiteMySQLDB; loadNavHeader and logout open their own
     * helpers.
     */
    DbHelper dbHelper = new DbHelper(this);
    private Session session;
    private SplashPref splashPref;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int RequestPermissionCode = 7;

    /**
     * mServiceBound is set from the bindService result in onStart and by onServiceConnected, and
     * cleared in onStop after unbinding.
     */
    NetService mBoundService; boolean mServiceBound = false;



    /**
     * Only the layout and splash preferences are set up here; everything else is in startUser,
     * which runs now when all permissions are already granted, or later from the permission
     * result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_area_activity);
        // Created before the permission check because onStop uses it even when startUser never
        // ran.
        splashPref = new SplashPref(this);

        if(CheckingPermissionIsEnabledOrNot()){
            startUser();
        }else{
            RequestMultiplePermission();
        }
    }

    /**
     * Builds the whole screen. The order matters: session must exist before loggedInCheck and the
     * first-run check, the header views must be found before loadNavHeader fills them, and the fab
     * must be found before loadFragment positions it.
     */
    private void startUser() {
        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage("Syncing contacts with the web server. Please wait...");
        progressDialog.setCancelable(false);

        session = new Session(this);
        // The toolbar is kept in a local that shadows the field; the drawer toggle below receives
        // this local.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mHandler = new Handler();
        loggedInCheck();
        // First-run welcome; both of its paths end by clearing the first-run flag.
        if(session.getIsFirstTime()) isFirstTimeDialog();

        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // The field and the local on the next lines point to the same view, so the click listener
        // set through the local also applies to the field that loadFragment restyles.
        fab = findViewById(R.id.fab);

        navHeader = navigationView.getHeaderView(0);
        tvUsername = navHeader.findViewById(R.id.username);
        tvUserEmail = navHeader.findViewById(R.id.userEmail);
        userCover = navHeader.findViewById(R.id.userCover);
        userPic = navHeader.findViewById(R.id.userPic);

        contentProgressBar = findViewById(R.id.contentProgressBar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fab's action follows the current section: Explore opens the filter, May-know
                // refreshes the list, and Home or any other tag runs a full contact sync.
                // loadFragment hides the fab in sections other than these three.
                switch (CURRENT_TAG) {
                    case TAG_HOME:
                        syncSQLiteMySQLDB();
                        break;
                    case TAG_EXPLORE:
                        exploreFilterDialog();
                        break;
                    case TAG_MAY_KNOW:
                        contentProgressBar.setVisibility(View.VISIBLE);
                        // currentFragment is replaced only after the 300 ms delay, so right after
                        // a section change it can still be the previous section's fragment; the
                        // type check keeps the cast from failing.
                        if(currentFragment instanceof MayKnowFragment) {
                            MayKnowFragment mayKnowFragment = (MayKnowFragment) currentFragment;
                            mayKnowFragment.getMayKnow();
                        }

                        break;
                    default:
                        syncSQLiteMySQLDB();
                }
            }
        });


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // schedule recurring background jobs
        scheduleContactDelete(this);
        scheduleNotificationJob(this);

        // load nav menu header data
        loadNavHeader();

        // Launchers can pick the first section through the "loadFragment" extra; a remote-contact
        // tag together with a "userID" opens that user's profile instead.
        Intent intent = getIntent();
        String fragmentTag = intent.getStringExtra("loadFragment");
        String userID = intent.getStringExtra("userID");
        // This instance's container is still empty, so no section is on screen yet.
        String lastTag = CURRENT_TAG;
        // Without clearing it, loadFragment(lastTag) would find the tag equal to CURRENT_TAG, only
        // show its toast, and leave the new container empty.
        CURRENT_TAG = null;

        if(fragmentTag != null && userID != null && fragmentTag.equalsIgnoreCase(TAG_REMOTE_CONTACT)) {
            loadXuserProfile(userID);
        } else {
            if(fragmentTag != null) {
                loadFragment(fragmentTag);
            } else {
                // With no extra, the section the previous instance showed is restored: for example
                // lastTag "explore" reloads Explore, while a first launch (null) loads home.
                loadFragment(lastTag != null ? lastTag : TAG_HOME);
            }
        }
    }

    /**
     * Shows a three-spinner filter, preselects the remembered positions and, on Filter, saves the
     * new positions and asks the ExploreFragment to reload with them, using 0 as the last
     * argument.
     */
    public void exploreFilterDialog() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.dialog_spinner, null);
        mBuilder.setTitle("Explore Filter");
        final Spinner genderSpinner = mView.findViewById(R.id.genderSpinner);
        final Spinner ageSpinner = mView.findViewById(R.id.ageSpinner);
        final Spinner countrySpinner = mView.findViewById(R.id.countrySpinner);

        //Creating the ArrayAdapter instance having the gender list
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.genderList));
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);

        //Creating the ArrayAdapter instance having the age list
        ArrayAdapter<String> ageAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.ageList));
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageSpinner.setAdapter(ageAdapter);

        //Creating the ArrayAdapter instance having the country list
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.countryList));
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);

        // Restoring by position assumes the string arrays keep the same order between openings.
        genderSpinner.setSelection(genderSelection);
        ageSpinner.setSelection(ageSelection);
        countrySpinner.setSelection(countrySelection);

        mBuilder.setPositiveButton("Filter", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Positions are saved before the reload so the next opening shows the same choices
                // even if the reload fails.
                genderSelection = genderSpinner.getSelectedItemPosition();
                countrySelection = countrySpinner.getSelectedItemPosition();
                ageSelection = ageSpinner.getSelectedItemPosition();
                // Age is sent as the selected item's text, not its position; the "Select Age"
                // placeholder maps to "0", the same value the drawer's Explore entry stores in
                // exploreAge. For example, gender position 2, an age item "25" and country
                // position 5 give getExplore(2, "25", 5, 0).
                String age = ageSpinner.getSelectedItem().toString();

                if(currentFragment instanceof ExploreFragment) {
                    ExploreFragment exploreFragment = (ExploreFragment) currentFragment;
                    // Sets the fragment's static first-time flag and puts its adapter into loading
                    // state before the request is made.
                    ExploreFragment.isFirstTime = true;
                    exploreFragment.contactAdapter.setLoading(true);
                    contentProgressBar.setVisibility(View.VISIBLE);
                    exploreFragment.getExplore(genderSelection, age.equalsIgnoreCase("Select Age") ? "0" : age, countrySelection, 0);
                }

                dialogInterface.dismiss();
            }
        });

        mBuilder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        mBuilder.setView(mView);
        AlertDialog dialog = mBuilder.create();
        dialog.show();
    }

    /**
     * Fills the drawer header from the first row of the local user-info query. With no row, the
     * header keeps its current text and images; the cursor and helper are closed in both cases.
     */
    public void loadNavHeader() {
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = dbHelper.readUserInfoFromLocalDatabase(database);

        if (cursor.moveToNext()){
            String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
            String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
            String profilePic = cursor.getString(cursor.getColumnIndex("profilePic"));
            String coverPic = cursor.getString(cursor.getColumnIndex("coverPic"));
            String userEmail = cursor.getString(cursor.getColumnIndex("email"));
            // Stored picture names are appended to fixed base URLs; any backslash in the result is
            // turned into a slash before loading.
            String profilePicUrl = URLContract.PROFILE_PIC_URL + profilePic;
            String coverPicUrl = URLContract.COVER_PIC_URL + coverPic;
            String userName = firstName + " " + lastName;

            tvUsername.setText(userName);
            tvUserEmail.setText(userEmail);

            // The cover goes straight in with full disk caching; the profile picture shows a
            // half-size thumbnail first and is cropped to a circle by CircleTransform.
            Glide.with(this).load(coverPicUrl.replace("\\", "/")).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(userCover);
            Glide.with(this).load(profilePicUrl.replace("\\", "/"))
                    .crossFade().thumbnail(0.5f)
                    .bitmapTransform(new CircleTransform(this))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(userPic);
        }
        cursor.close();
        dbHelper.close();
    }

    /**
     * True only when all four permissions are granted; a single missing one sends the user through
     * a request for all four.
     */
    public boolean CheckingPermissionIsEnabledOrNot() {
        int FirstPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), READ_CONTACTS);
        int SecondPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_CONTACTS);
        int ThirdPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), SEND_SMS);
        int fourthPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), READ_PHONE_STATE);
        return (FirstPermissionResult == PackageManager.PERMISSION_GRANTED) &&
                (SecondPermissionResult == PackageManager.PERMISSION_GRANTED) &&
                (ThirdPermissionResult == PackageManager.PERMISSION_GRANTED) &&
                (fourthPermissionResult == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The grant results come back in this array's order, which onRequestPermissionsResult reads by
     * index 0 to 3.
     */
    private void RequestMultiplePermission() {
        ActivityCompat.requestPermissions(UserArea.this, new String[]
                {
                        READ_CONTACTS,
                        WRITE_CONTACTS,
                        SEND_SMS,
                        READ_PHONE_STATE
                }, RequestPermissionCode);
    }



    /**
     * An empty result array, as when the request is interrupted, does nothing. If any permission
     * is refused only a toast appears and the screen stays unbuilt until onRestart asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case RequestPermissionCode:
                if (grantResults.length > 0) {
                    boolean readContactPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writeContactPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean sendSMSPermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    boolean readPhonePermission = grantResults[3] == PackageManager.PERMISSION_GRANTED;

                    if (readContactPermission && writeContactPermission && sendSMSPermission && readPhonePermission) {
                        // The screen is built first, then the toast is shown.
                        startUser();
                        Toast.makeText(UserArea.this, "Permission Granted", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(UserArea.this, "Permission Denied", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Back closes an open drawer first, then walks the section history, and only on home leaves
     * the activity through the default behaviour.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if(CURRENT_TAG != TAG_HOME ) {
            try {
                // Index of the entry before the last one. For history [home, explore, profile],
                // the length is 3 and tagSize 1, so explore is loaded and profile removed, leaving
                // [home, explore]; with [home, explore], tagSize is 0 and home is loaded without
                // removing anything.
                int tagSize = fragmentTagStore.length() - 2;
                if(tagSize > 0) {
                    getSupportActionBar().setSubtitle("");
                    loadFragment(fragmentTagStore.get(tagSize).toString());
                    // JSONArray.remove exists only from API 19, so on older devices the last entry
                    // stays in the history.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        fragmentTagStore.remove(tagSize + 1);
                    }
                } else {
                    loadFragment(TAG_HOME);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The first menu item is the auto-sync switch; its check mark follows the stored setting, and
     * while the setting is on, the sync job is scheduled each time the menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_area, menu);

        if (Utils.syncSet(this, "true")) {
            menu.getItem(0).setChecked(true);
            scheduleJob(this);
        } else {
            menu.getItem(0).setChecked(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_auto_sync:
                // The item flips its checked state and schedules or cancels the sync job.
                if (!item.isChecked()) {
                    scheduleJob(UserArea.this);
                    item.setChecked(true);
                } else {
                    item.setChecked(false);
                    cancelJob(UserArea.this);
                }
                // The toast text is read back from the stored setting after this call, not from
                // the item's new checked state.
                Utils.syncPref(this, "true");
                String message = Utils.syncSet(this, "true") ?
                        "Contacts will sync automatically." : "Contacts will not sync automatically.";
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                break;
            // Null title and message mean the login screen gets only the email extra.
            case R.id.action_logout:
                logout(null, null);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Each section entry resets the target fragment's static first-time flag, or for Profile
     * clears XuserInfo, and clears the subtitle before loading. Explore also resets the filter
     * both in ExploreFragment's statics and in this class's spinner positions, so it reopens
     * unfiltered. Invite and web version start other activities and leave CURRENT_TAG unchanged.
     * The drawer closes after every item.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_explore:
                ExploreFragment.isFirstTime = true;
                ExploreFragment.exploreGender = 0;
                ExploreFragment.exploreAge = "0";
                ExploreFragment.exploreCountry = 0;
                genderSelection = 0; ageSelection = 0; countrySelection = 0;
                getSupportActionBar().setSubtitle("");
                loadFragment(TAG_EXPLORE);
                break;
            case R.id.nav_home:
                UserAreaFragment.isFirstTime = true;
                getSupportActionBar().setSubtitle("");
                loadFragment(TAG_HOME);
                break;
            case R.id.nav_invite:
                startActivity(new Intent(UserArea.this, InviteFriends.class));
                break;
            case R.id.nav_may_know:
                MayKnowFragment.isFirstTime = true;
                getSupportActionBar().setSubtitle("");
                loadFragment(TAG_MAY_KNOW);
                break;
            case R.id.nav_near:
                NearPeopleFragment.isFirstTime = true;
                getSupportActionBar().setSubtitle("");
                loadFragment(TAG_NEAR_PEOPLE);
                break;
            case R.id.nav_profile:
                ProfileFragment.XuserInfo = null;
                getSupportActionBar().setSubtitle("");
                loadFragment(TAG_PROFILE);
                break;
            case R.id.nav_request:
                ContactRequestFragment.isFirstTime = true;
                getSupportActionBar().setSubtitle("");
                loadFragment(TAG_CONTACT_REQUEST);
                break;
            case R.id.nav_saved:
                RemoteContactFragment.isFirstTime = true;
                getSupportActionBar().setSubtitle("");
                loadFragment(TAG_REMOTE_CONTACT);
                break;
            case R.id.nav_web_version:
                Intent intent = new Intent(UserArea.this, BrowserActivity.class);
                intent.putExtra("url", URLContract.WEB_VERSION_URL);
                startActivity(intent);
                break;

        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Creates a new fragment on every call and sets the action bar title as a side effect. An
     * unknown tag falls back to the home fragment but with the title "Home", while TAG_HOME gets
     * its own title.
     */
    private Fragment getFragment(String currentTag) {
        Fragment fragment;
        switch (currentTag) {
            case TAG_EXPLORE:
                getSupportActionBar().setTitle("Explore");
                fragment = new ExploreFragment();
                break;
            case TAG_MAY_KNOW:
                getSupportActionBar().setTitle("People you may know");
                fragment = new MayKnowFragment();
                break;
            case TAG_REMOTE_CONTACT:
                getSupportActionBar().setTitle("Remote contact");
                fragment = new RemoteContactFragment();
                break;
            case TAG_CONTACT_REQUEST:
                getSupportActionBar().setTitle("Contact request");
                fragment = new ContactRequestFragment();
                break;
            case TAG_NEAR_PEOPLE:
                getSupportActionBar().setTitle("People near you");
                fragment = new NearPeopleFragment();
                break;
            case TAG_PROFILE:
                getSupportActionBar().setTitle("Profile");
                fragment = new ProfileFragment();
                break;
            case TAG_HOME:
                getSupportActionBar().setTitle("WhatsApp Finder");
                fragment = new UserAreaFragment();
                break;
            default:
               getSupportActionBar().setTitle("Home");
                fragment = new UserAreaFragment();
        }
        return fragment;
    }

    /**
     * Asking for the section already current shows a toast and changes nothing. Otherwise the
     * progress bar is shown, the swap is posted to run 300 ms later, and CURRENT_TAG and the
     * history are updated at once, before the swap.
     */
    private void loadFragment(final String newTag) {
        if(!newTag.equalsIgnoreCase(CURRENT_TAG)) {
            contentProgressBar.setVisibility(View.VISIBLE);
            Runnable mPendingRunnable = new Runnable() {
                @Override
                public void run() {
                    // The fab's layout params are changed in place and set back: Explore and
                    // May-know put it at bottom-end with a filter or refresh icon, home puts it at
                    // bottom-centre with the sync icon, and all other sections hide it.
                    CoordinatorLayout.LayoutParams layoutParams =
                            (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                    currentFragment = getFragment(newTag);
                    FragmentTransaction fragmentTransaction =
                            getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    fragmentTransaction.replace(R.id.content_main, currentFragment, newTag);
                    // commitAllowingStateLoss lets this delayed commit run even after the
                    // activity's state has been saved, at the cost of the change possibly not
                    // being restored.
                    fragmentTransaction.commitAllowingStateLoss();

                    if (!newTag.equals(TAG_HOME)) {
                        if (newTag.equals(TAG_EXPLORE)) {
                            fab.hide();
                            fab.setImageDrawable(getResources().getDrawable(R.drawable.filter));
                            layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
                            fab.setLayoutParams(layoutParams);
                            fab.show();
                        } else if(newTag.equals(TAG_MAY_KNOW)) {
                            fab.hide();
                            fab.setImageDrawable(getResources().getDrawable(R.drawable.refresh_icon));
                            layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
                            fab.setLayoutParams(layoutParams);
                            fab.show();
                        } else {
                            fab.hide();
                        }
                    } else {
                        fab.hide();
                        fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_sync_white_48dp));
                        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        fab.setLayoutParams(layoutParams);
                        fab.show();
                    }
                }
            };
            if (mPendingRunnable != null) {
                // The swap waits 300 ms; onDestroy removes it if the activity goes away first.
                mHandler.postDelayed(mPendingRunnable, 300);
            }

            //Remember the selected section
            CURRENT_TAG = newTag;
            storeFragmentTag(CURRENT_TAG);
        } else {
            // The selected section is already shown
            Toast.makeText(getApplicationContext(), "You're currently on the selected section.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens another user's profile by passing userID in the fragment arguments. Unlike
     * loadFragment, it commits at once, skips the same-section check, leaves the fab and
     * currentFragment untouched and does not show the progress bar.
     */
    public void loadXuserProfile(String userID) {
        getSupportActionBar().setSubtitle("");
        ProfileFragment.isFirstTime = true;
        Fragment fragment = getFragment(TAG_PROFILE);
        Bundle bundle = new Bundle();
        bundle.putString("userID", userID);
        fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_main, fragment, TAG_PROFILE);
        fragmentTransaction.commitAllowingStateLoss();

        //Set the current tag after successfully loading the fragment
        CURRENT_TAG = TAG_PROFILE;
        storeFragmentTag(CURRENT_TAG);
    }

    /**
     * Appends the tag only when no entry matches it case-insensitively, so a revisit does not move
     * a tag to the end. For [home, explore], storing "Explore" leaves the list unchanged and
     * storing "profile" appends it. An entry that cannot be read counts as no match.
     */
    private void storeFragmentTag(String tag) {
        int size = fragmentTagStore.length();
        int match = 0;
        for (int i = 0; i < size; i ++) {
            String xTag = null;
            try {
                xTag = fragmentTagStore.get(i).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(xTag != null && xTag.equalsIgnoreCase(tag)) {
                match ++;
            }
        }
        if(match == 0) {
            fragmentTagStore.put(tag);
        }
    }

    /**
     * With a connection, shows the blocking dialog, serializes the local contacts to JSON and
     * starts NetService with them; the dialog stays up until NetService calls toggleProgressBar.
     * Offline, only an alert is shown and nothing is sent.
     */
    public void syncSQLiteMySQLDB() {
        if (checkNetworkConnection()) {
            progressDialog.show();

            //Get the contacts stored in SQLite as JSON
            String contactList = dbHelper.composeJSONfromSQLite();

            Intent serviceIntent = new Intent(this, NetService.class);
            // NetService receives the JSON in the contactList extra along with this action string.
            serviceIntent.setAction("com.altanex.altanex.sync_multi");
            serviceIntent.putExtra("contactList", contactList);
            startService(serviceIntent);
        } else {
            //display alert message
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UserArea.this);
            alertDialogBuilder.setTitle("Network error").setMessage("Sync failed. Please check your network connection and try again.")
                    .setNegativeButton("Ok", null).create().show();
        }

    }

    //Check whether user device have data connection
    public boolean checkNetworkConnection() {
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }



    /**
     * Recurring contact-sync job run by AutoSyncService, kept across reboots, in windows of 0 to
     * 1800 seconds, on any network. Its tag is shared with updateJob and cancelJob, and cancelJob
     * stops only this job.
     */
    public static Job createJob(FirebaseJobDispatcher dispatcher) {
        return dispatcher.newJobBuilder()
                .setLifetime(Lifetime.FOREVER)
                .setService(AutoSyncService.class)
                .setTag("SyncContactJob")
                .setRecurring(true)
                .setTrigger(Trigger.executionWindow(0, 1800))
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build();
    }

    /**
     * Recurring contact-delete job run by DeleteService in 10 to 20 second windows, only while the
     * device is idle; it has no network constraint.
     */
    public static Job createContactDelete(FirebaseJobDispatcher dispatcher) {
        return dispatcher.newJobBuilder()
                .setLifetime(Lifetime.FOREVER)
                .setService(DeleteService.class)
                .setTag("DeleteContactJob")
                .setRecurring(true)
                .setTrigger(Trigger.executionWindow(10, 20))
                .setConstraints(Constraint.DEVICE_IDLE)
                .build();
    }

    /**
     * Recurring notification job run by NotificationService in 0 to 30 second windows, on any
     * network.
     */
    public static Job createNotificationJob(FirebaseJobDispatcher dispatcher) {
        return dispatcher.newJobBuilder()
                .setLifetime(Lifetime.FOREVER)
                .setService(NotificationService.class)
                .setTag("NotificationJob")
                .setRecurring(true)
                .setTrigger(Trigger.executionWindow(0, 30))
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build();
    }

    /**
     * The three update builders make a job that replaces any job with the same tag. They do not
     * set it recurring, keep the builder's default lifetime and use a 0 to 30 second window.
     */
    public static Job updateJob(FirebaseJobDispatcher dispatcher) {
        return dispatcher.newJobBuilder()
                .setReplaceCurrent(true)
                .setService(AutoSyncService.class)
                .setTag("SyncContactJob")
                .setTrigger(Trigger.executionWindow(0, 30))
                .build();
    }

    public static Job updateContactDelete(FirebaseJobDispatcher dispatcher) {
        return dispatcher.newJobBuilder()
                .setReplaceCurrent(true)
                .setService(DeleteService.class)
                .setTag("DeleteContactJob")
                .setTrigger(Trigger.executionWindow(0, 30))
                .build();
    }

    public static Job updateNotificationJob(FirebaseJobDispatcher dispatcher) {
        return dispatcher.newJobBuilder()
                .setReplaceCurrent(true)
                .setService(NotificationService.class)
                .setTag("NotificationJob")
                .setTrigger(Trigger.executionWindow(0, 30))
                .build();
    }

    /**
     * Each helper builds a new dispatcher over GooglePlayDriver; jobs are found only by their
     * tags, so schedule and cancel calls need not share a dispatcher.
     */
    public static void scheduleJob(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job job = createJob(dispatcher);
        dispatcher.schedule(job);
    }

    public static void cancelJob(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.cancel("SyncContactJob");
    }

    /**
     * Cancels all of this app's dispatcher jobs, including the delete and notification jobs that
     * startUser schedules on every start.
     */
    public static void cancelAllJob(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.cancelAll();
    }

    public static void scheduleContactDelete(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job job = createContactDelete(dispatcher);
        dispatcher.schedule(job);
    }

    public static void scheduleNotificationJob(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job job = createNotificationJob(dispatcher);
        dispatcher.schedule(job);
    }

    /**
     * The logged-in flag is cleared first. Only when a local user row exists are the jobs
     * cancelled, the login screen started with the stored email and the optional title and
     * message, and this activity finished. For example, logoutUser's message arrives as "Hi
     * <firstName>. It seems your...". With no row, only the flag changes and the activity stays
     * open.
     */
    public void logout(String title, String message) {
        session.setLoggedIn(false);
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = dbHelper.readUserInfoFromLocalDatabase(database);
        if(cursor.moveToNext()) {
            String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
            String userEmail = cursor.getString(cursor.getColumnIndex("email"));

            // cancel all scheduled jobs
            cancelAllJob(this);

            // Launch login activity
            Intent intent = new Intent(UserArea.this, LoginActivity.class);
            intent.putExtra("email", userEmail);
            if(title != null && message != null) {
                intent.putExtra("title", title);
                intent.putExtra("message", "Hi " + firstName + ". " + message);
            }

            // Delete database records in SQLite
            dbHelper.logoutDeleteLocalData();
            UserAreaFragment.isFirstTime = true;
            startActivity(intent);
            finish();
        }
        cursor.close();
    }

    @Override
    public void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE starts NetService if needed. onStop unbinds whenever the bind was
        // made, connected yet or not.
        Intent intent = new Intent(this, NetService.class);
        // bindService returns true once binding has been started; onServiceConnected may run
        // later.
        mServiceBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // startUser never ran when the permissions were refused, so they are asked for again.
        if (session == null) {
            RequestMultiplePermission();
            return;
        }
        // CURRENT_TAG is normally set here, so loadFragment finds it equal to the current section
        // and does not swap; only a null tag leads to loading home.
        loggedInCheck();
        loadFragment(CURRENT_TAG != null ? CURRENT_TAG : TAG_HOME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A section swap still waiting for its 300 ms delay must not commit on a destroyed screen.
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The splash preference flag is set on every stop. Unbinding happens only when a bind was
     * made, and the flag is cleared so a later stop does not unbind twice.
     */
    @Override
    protected void onStop() {
        super.onStop();
        splashPref.setFirstTimeSplash(true);
        if (mServiceBound) {
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
    }

    /**
     * On connect, the binder is cast to NetService's LocalBinder, which works only for an
     * in-process binding, and this activity is registered as the service's callback.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered until onStop unbinds it.
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            NetService.LocalBinder myBinder = (NetService.LocalBinder) service;
            mBoundService = myBinder.getService();
            mBoundService.setUserAreaCallback(UserArea.this);
            mServiceBound = true;
        }
    };

    /**
     * The activity does nothing for these four callbacks; only refreshAdapter, toggleProgressBar
     * and logoutUser act.
     */
    @Override
    public void parseJsonResponse(JSONObject response) {

    }

    @Override
    public void parseStringResponse(String response) {

    }

    @Override
    public void parseButtonResponse(int buttonID, int buttonType, String response) {

    }

    @Override
    public void onErrorResponse() {

    }

    /**
     * Called by NetService after a sync: the header is reloaded from the local database and, while
     * the first-run flag is still set, the how-to-sync help is shown.
     */
    @Override
    public void refreshAdapter() {
        loadNavHeader();
        if(session.getIsFirstTime()) syncInfo();
    }

    /**
     * Only hides the sync dialog, on the UI thread, because the service may call from another
     * thread.
     */
    @Override
    public void toggleProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.hide();
            }
        });
    }

    /**
     * Forces a logout with an explanation; logout adds the user's first name in front of this
     * message.
     */
    @Override
    public void logoutUser() {
        // Launch login activity
        logout("Authentication failure", "It seems your authentication token on this device has become invalid. This only happens when you login to your WhatsApp Finder account from another device or when you reset your password. If you have logged in from another device, simply login again to fix this issue. However, if you have not logged in from another device, then your password must have been reset. If you did not make this change, please run the \"Forgot password\" process immediately.");
    }

    /**
     * A dialog that cannot be dismissed by tapping outside. "Sync contacts" clears the first-run
     * flag and starts a full sync, while "Not now" leads to syncInfo, whose Ok clears the flag.
     */
    public void isFirstTimeDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Welcome to WhatsApp Finder")
                .setMessage("To get started, we encourage you to sync your contacts with WhatsApp finder. This helps us help you find people you may know on WhatsApp.")
                .setPositiveButton("Sync contacts", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(session.getIsFirstTime()) session.setIsFirstTime(false);
                        dialog.dismiss();
                        syncSQLiteMySQLDB();
                    }
                }).setNegativeButton("Not now", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                syncInfo();
            }
        }).setCancelable(false).create().show();
    }

    /**
     * Explains the three ways to sync, then clears the first-run flag on Ok so refreshAdapter
     * stops showing it.
     */
    public void syncInfo() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Welcome to WhatsApp Finder")
                .setMessage("You can always sync your contacts at a later time. \n1. To sync a single contact, simply click on it \n2. To sync all contacts, click on the sync button below. \n3. To sync contacts automatically, activate 'auto sync' from the options bar above.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(session.getIsFirstTime()) session.setIsFirstTime(false);
                        dialog.dismiss();
                    }
                }).setCancelable(false).create().show();
    }

    /**
     * Sends the user to the login screen when the session says they are logged out, though logout
     * leaves the activity only when a local user row exists.
     */
    public void loggedInCheck() {
        if (!session.getLoggedIn()) {
            // Launch login activity
            logout("Security check", "You've been logged out for security reasons. This only happens when you login to your WhatsApp Finder account from another device or when you reset your password. If you have logged in from another device, simply login again to fix this issue. However, if you have not logged in from another device, then your password must have been reset. If you did not make this change, please run the \"Forgot password\" process immediately.");
        }
    }
}
