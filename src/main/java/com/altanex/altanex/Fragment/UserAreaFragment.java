/*
 * Shows the device's phone contacts in a pull-to-refresh list backed by a local SQLite table, and
 * hands single contacts to a background NetService for syncing. On the first view creation in the
 * process the phone book is copied into the database and then read back; later views, resumes and
 * service callbacks only reread the table into mContactList and notify the adapter. A swipe
 * repeats the copy, and the reread that ends it stops the spinner. The service is bound in onStart
 * and unbound in onStop, and once connected it calls this fragment back through ServiceCallback,
 * whose refreshAdapter triggers a reread on the UI thread.
 */
package com.altanex.altanex.Fragment;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.altanex.altanex.Activity.UserArea;
import com.altanex.altanex.Adapter.ContactListAdapter;
import com.altanex.altanex.Db.DbContract;
import com.altanex.altanex.Db.DbHelper;
import com.altanex.altanex.Interface.ServiceCallback;
import com.altanex.altanex.Model.Contact;
import com.altanex.altanex.Preferences.Session;
import com.altanex.altanex.R;
import com.altanex.altanex.WebService.NetService;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link UserAreaFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class UserAreaFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,ServiceCallback {

    //application global properties.
    Session session;
    private SwipeRefreshLayout swipeRefreshLayout;
    public ContactListAdapter adapter;
    /**
     * Rows shown by the list; it is handed to the adapter once and afterwards cleared and refilled
     * in place, never replaced.
     */
    ArrayList<Contact> mContactList = new ArrayList<>();
    private ListView lvContact;
    private LinearLayout emptyHolder;
    /**
     * Static, so shared by every instance in the process: true makes the next onCreateView import
     * the phone book, and saveContactsToLocalDB sets it false after its reread.
     */
    public static boolean isFirstTime=true;

    // bound background service used for syncing contacts.
    NetService mBoundService;
    /**
     * Holds the return of bindService from onStart and is set true again when the connection
     * arrives; onStop unbinds only while it is true.
     */
    boolean mServiceBound = false;


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public UserAreaFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment UserAreaFragment.
     */
    public static UserAreaFragment newInstance() {
        UserAreaFragment fragment = new UserAreaFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.user_area_fragment, container, false);

        //initialize swipe refresh layout
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        emptyHolder=view.findViewById(R.id.emptyHolder);

        swipeRefreshLayout.setOnRefreshListener(this);

        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
            }
        });

        //set contact listview
        lvContact= view.findViewById(R.id.listview_contacts);
        // The adapter is given mContactList itself, which is why readFromLocalDatabase refills
        // that same list before calling notifyDataSetChanged.
        adapter=new ContactListAdapter(getActivity(),mContactList);
        lvContact.setAdapter(adapter);

        lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks the tapped number up among phone-book rows, then asks the service to sync
                // that contact by its stored phone and name, closing the cursor afterwards.
                ContentResolver contentResolver = getActivity().getContentResolver();
                Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", new String[]{mContactList.get(position).getPhone()}, null);

                if (cursor.moveToNext()) {
                    syncUser(mContactList.get(position).getPhone(),mContactList.get(position).getName());
                } else {
                    syncUser(mContactList.get(position).getPhone(),mContactList.get(position).getName());
                }
                cursor.close();
            }
        });

        lvContact.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
               // Hides the floating button of the host activity, which must be UserArea for these
               // casts, only while a finger drags the list; idle and fling states show it again.
               if(scrollState==SCROLL_STATE_TOUCH_SCROLL){
                   ((UserArea) getActivity()).fab.hide();
               }else{
                   ((UserArea) getActivity()).fab.show();
               }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });

        // Only the first creation pays for the phone-book import; both paths end in
        // readFromLocalDatabase with refresh false, so no toast appears.
        if(isFirstTime)
          saveContactsToLocalDB(false);
        else
          readFromLocalDatabase(false);

        return view;
    }

    //get contacts from the local contacts book.
    private void saveContactsToLocalDB(boolean refresh){
        // Reads phone-number rows rather than contacts, so a contact with two numbers is saved
        // twice; ordering by upper(display name) makes the sort case-insensitive.
        ContentResolver contentResolver= getActivity().getContentResolver();
        Cursor cursor= contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,null,null,"upper("+ContactsContract.Contacts.DISPLAY_NAME+") ASC");

        // An empty phone book skips the loop but still closes the cursor and rereads the table.
        if(cursor.moveToFirst() && cursor.getCount()>0){
            do {
                String name=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String phoneNumber=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Before saving, the number is trimmed and its spaces removed, e.g. ' 12 34 56 '
                // becomes '123456'; other separators such as dashes are kept.
                String pic=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));

                //save contact to local database.
                saveToLocalDatabase(phoneNumber.trim().replace(" ", ""), name,pic);

            } while(cursor.moveToNext());
        }
        cursor.close();
        // read from local database.
        readFromLocalDatabase(refresh);
        // Cleared only after the reread, so later view creations skip the import.
        isFirstTime=false;
    }

    //save contact to local database.
    private void saveToLocalDatabase(String phone,String name,String photo){
        DbHelper dbHelper=new DbHelper(getActivity());
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        // Each phone-book row is stored as not a member and with a failed sync status; a new
        // DbHelper is opened and closed for every row.
        dbHelper.saveToLocalDatabase(phone,name,photo,DbContract.NOT_MEMBER,DbContract.SYNC_STATUS_FAILED,db);
        dbHelper.close();
    }
    //read from local database.
    public void readFromLocalDatabase(boolean refresh){
       DbHelper dbHelper=new DbHelper(getActivity());
        SQLiteDatabase db=dbHelper.getReadableDatabase();

        Cursor cursor= dbHelper.readFromLocalDatabase(db);

        // Cleared first so a reread replaces, rather than appends to, the previous rows.
        mContactList.clear();
        int rowCount=cursor.getCount();
        // counter ends equal to the number of rows read, e.g. 1 gives the subtitle '1 contact' and
        // 3 gives '3 contacts'.
        if(cursor.moveToFirst() && (rowCount > 0)) {
            int counter=0;
            do {
               counter++;
                int id=cursor.getInt(cursor.getColumnIndex("id"));
                String contactPhone = cursor.getString(cursor.getColumnIndex("contactPhone"));
                String name = cursor.getString(cursor.getColumnIndex("contactName"));
                String pic = cursor.getString(cursor.getColumnIndex("contactPhoto"));
                int syncStatus= cursor.getInt(cursor.getColumnIndex("syncStatus"));
                mContactList.add(new Contact(id, name, contactPhone,pic,syncStatus));
            } while (cursor.moveToNext());
            contentIsEmpty(false);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(counter+ ((counter>1)?" contacts" : " contact"));
        }
        else{
            // No rows shows the empty placeholder and blanks the subtitle via contentIsEmpty.
            contentIsEmpty(true);
        }
        //close db resources.
        cursor.close();
        // After the handles are closed, a call with refresh true, which only comes from onRefresh
        // through saveContactsToLocalDB, stops the spinner and shows a toast.
        dbHelper.close();
        //if refresh was called.
        if(refresh) {
            // Refresh checking is complete
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getActivity(), "Refreshed.", Toast.LENGTH_SHORT).show();
        }
        // update contact list view
        adapter.notifyDataSetChanged();
    }

    //sync a certain user
    public void syncUser(String phone,String name){
        // Without an active connection no service is started and a dialog is shown instead; with
        // one, NetService receives a sync_single action carrying the number and name as extras.
        if(checkNetworkConnection()) {
            Intent intent=new Intent(getActivity(), NetService.class);
            intent.setAction("com.altanex.altanex.sync_single");
            intent.putExtra("contactPhone",phone);
            intent.putExtra("contactName",name);
            getActivity().startService(intent);
        }
        else
        {   new AlertDialog.Builder(getActivity())
                .setTitle("Network error")
                .setMessage("Sync failed, please check your network connection and try again.")
                .setNegativeButton("Ok",null)
                .create()
                .show();
        }
    }

    public boolean checkNetworkConnection() {
        ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected; no active network
        // gives false.
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
    public void contentIsEmpty(boolean status){

        // Either way the host's progress bar is hidden; true swaps the list for the placeholder
        // and blanks the subtitle, false shows the list.
        if(status){
            emptyHolder.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
            ((UserArea)getActivity()).contentProgressBar.setVisibility(View.GONE);
            ((UserArea) getActivity()).getSupportActionBar().setSubtitle("");

        }else{
            emptyHolder.setVisibility(View.GONE);
            ((UserArea)getActivity()).contentProgressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }
    @Override public void onRefresh() {
        // The spinner is stopped again at the end of readFromLocalDatabase, which this import
        // reaches with refresh true.
        swipeRefreshLayout.setRefreshing(true);
        saveContactsToLocalDB(true);
    }

    @Override
    public void parseStringResponse(String status) {

    }

    @Override
    public void parseButtonResponse(int buttonID, int buttonType, String response) {

    }


    @Override
    public void parseJsonResponse(JSONObject response) {

    }

    @Override
    public void refreshAdapter() {
        // The service invokes this through the callback registered in onServiceConnected; the
        // reread touches views, so it is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                readFromLocalDatabase(false); //update listview
            }
        });
    }

    @Override
    public void toggleProgressBar() {

    }

    @Override
    public void logoutUser() {

    }

    @Override
    public void onErrorResponse() {

    }



    //override background service methods
    @Override
    public void onStart() {
        super.onStart();
        Intent intent=new Intent(getActivity(),NetService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the returned flag records
        // whether onStop has a binding to undo.
        mServiceBound = getActivity().bindService(intent,mServiceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onResume(){
        super.onResume();
        // Rereads the table each time the fragment resumes, picking up rows written while it was
        // away.
        readFromLocalDatabase(false);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Set in onStart, so a binding whose connection has not arrived yet is released too.
        if(mServiceBound){
            getActivity().unbindService(mServiceConnection);
            mServiceBound = false;
        }

    }


    // Handles the connection between the service and fragment
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name){
            // The binding stays registered until onStop unbinds it.
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service){
            // The binder is cast to NetService.LocalBinder, so this works only for an in-process
            // binding; the fragment then registers itself as the service's callback target.
            NetService.LocalBinder myBinder = (NetService.LocalBinder) service;
            mBoundService = myBinder.getService();
            mBoundService.setFragmentCallback(UserAreaFragment.this);
            mServiceBound = true;
        }
    };
}
