/*
 * Shows a list of people the user may know, fetched by starting NetService with a request action
 * and received back through the ServiceCallback methods, which the service reaches once this
 * fragment binds in onStart and registers itself in onServiceConnected. parseJsonResponse caches
 * the reply array in the static localObjStore, and setLocalObjStore turns that array into
 * WebContact rows in the contacts list, refreshes the adapter and writes the record count into the
 * action bar subtitle. Because isFirstTime, isLoading and localObjStore are static, a recreated
 * view reuses the cached array instead of fetching again. The host activity is cast to UserArea
 * for its progress bar and action bar.
 */
package com.altanex.altanex.Fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.altanex.altanex.Activity.UserArea;
import com.altanex.altanex.Adapter.ContactRecyclerViewAdapter;
import com.altanex.altanex.Constants.Constant;
import com.altanex.altanex.Interface.ServiceCallback;
import com.altanex.altanex.Model.WebContact;
import com.altanex.altanex.R;
import com.altanex.altanex.WebService.NetService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the swipe-to-refresh listener and as the callback target NetService reports results to.
 */
public class MayKnowFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ServiceCallback {
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    /**
     * Static, so these three values outlive this instance and are seen by every MayKnowFragment
     * created afterwards.
     */
    public static boolean isFirstTime = true;
    public static boolean isLoading = false;
    /**
     * Last "mayKnow" array received; replaced only when a reply contains that key.
     */
    public static JSONArray localObjStore = null;
    RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout emptyHolder;
    public ContactRecyclerViewAdapter contactAdapter;
    private List<WebContact> contacts;
    /**
     * Count shown in the subtitle; replaced on each load and recounted after a row is removed.
     */
    private int found = 0;
    /**
     * Raised by onRefresh and lowered at the end of setLocalObjStore, so the pull-down spinner
     * stops once a reply is handled.
     */
    private boolean refreshing = false;
    NetService mBoundService;
    /**
     * Guards onStop so unbindService is only called while a binding is held.
     */
    boolean mServiceBound = false;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MayKnowFragment() {
    }

    /**
     * Stores the column count in the arguments bundle so onCreate can read it back after the
     * fragment is recreated.
     */
    @SuppressWarnings("unused")
    public static MayKnowFragment newInstance(int columnCount) {
        MayKnowFragment fragment = new MayKnowFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_list_fragment, container, false);
        emptyHolder = view.findViewById(R.id.emptyHolder);
        recyclerView = view.findViewById(R.id.recycler_view);
        // SwipeRefreshLayout
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {

            }
        });
        // Set the adapter
        contacts = new ArrayList<WebContact>();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The contacts list starts empty here and is filled by setLocalObjStore and edited by
        // parseButtonResponse, each followed by an adapter notify call.
        contactAdapter = new ContactRecyclerViewAdapter(recyclerView, contacts, getActivity());
        recyclerView.setAdapter(contactAdapter);
        // Tapping the empty placeholder retries: it shows the list area and the activity's
        // progress bar, then requests the data again.
        emptyHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contentIsEmpty(false);
                ((UserArea)getActivity()).contentProgressBar.setVisibility(View.VISIBLE);
                getMayKnow();
            }
        });
        // Only the first view fetches from the network; later views rebuild from the cached array,
        // and with a null or empty cache nothing is loaded.
        if (isFirstTime){
            getMayKnow();
        } else if (localObjStore != null && localObjStore.length() > 0){
            setLocalObjStore();
        }
        return view;
    }


    /**
     * With a connection, asks NetService to fetch through a start intent carrying the action
     * string; without one, shows the placeholder and a dialog whose Retry button runs this method
     * again.
     */
    public void getMayKnow() {
        if (checkNetworkConnection() == true) {
            // While isLoading is true no new request is started, so the call does nothing.
            if (!isLoading) {
                Intent serviceIntent = new Intent(getActivity(), NetService.class);
                serviceIntent.setAction("com.altanex.altanex.get_may_know");
                getActivity().startService(serviceIntent);
            }
        } else {
            contentIsEmpty(true);
            new AlertDialog.Builder(getContext())
                    .setTitle("Network error")
                    .setMessage("Failed to retrieve people you may know from server. Please check your network connection and try again.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            contentIsEmpty(false);
                            ((UserArea)getActivity()).contentProgressBar.setVisibility(View.VISIBLE);
                            getMayKnow();
                        }
                    })
                    .setNegativeButton("Ok", null)
                    .create()
                    .show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * True only when an active network exists and reports itself connected; needs the fragment
     * attached to an activity.
     */
    public boolean checkNetworkConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding stays registered until onStop unbinds it.
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to NetService, cast the IBinder and get the NetService instance
            NetService.LocalBinder myBinder = (NetService.LocalBinder) service;
            // Registers this fragment on the service, which is how parseJsonResponse and the other
            // callbacks get reached.
            mBoundService = myBinder.getService();
            mBoundService.setFragmentCallback(MayKnowFragment.this);
            mServiceBound = true;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Keeps bindService's result so onStop unbinds only when the bind request was accepted.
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
        // Unbind from the service
        if (mServiceBound) {
            getActivity().unbindService(mServiceConnection);
            mServiceBound = false;
        }
    }

    /**
     * With addup the value is added, otherwise it replaces: from 5, setFound(3, true) gives 8 and
     * setFound(3, false) gives 3.
     */
    public void setFound(int found, boolean addup) {
        if (addup) {
            this.found += found;
        } else {
            this.found = found;
        }
    }

    public int getFound() {
        return this.found;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean getRefreshing() {
        return this.refreshing;
    }

    /**
     * true hides the list and shows the placeholder, clearing the subtitle; false does the
     * reverse. The progress bar is hidden in both cases.
     */
    public void contentIsEmpty(boolean status){
        if (status){
            emptyHolder.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
            ((UserArea) getActivity()).contentProgressBar.setVisibility(View.GONE);
            ((UserArea) getActivity()).getSupportActionBar().setSubtitle("");
        } else {
            emptyHolder.setVisibility(View.GONE);
            ((UserArea) getActivity()).contentProgressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the list from the cached array; a row missing any of the read keys, or with a
     * non-integer buttonType, throws JSONException and lands in the catch block.
     */
    private void setLocalObjStore(){
        try {
            if (localObjStore != null){
                JSONArray mayKnow = localObjStore;
                int length = mayKnow.length();
                if (length > 0) {
                    contacts.clear();
                    setFound(length, false);
                    for (int i = 0; i < length; i++) {
                        JSONObject contactObj = mayKnow.getJSONObject(i);
                        WebContact row = new WebContact();
                        // The row id is its position in the array, 0 to length - 1.
                        row.setId(i);
                        row.setPhoto(contactObj.get("pic").toString());
                        row.setName(contactObj.get("name").toString());
                        row.setPhone(contactObj.get("phone").toString());
                        row.setHref(contactObj.get("href").toString());
                        row.setUserID(contactObj.get("id").toString());
                        // Joins the two fields with a slash, so state "Lagos" and country
                        // "Nigeria" give "Lagos/Nigeria".
                        row.setLocation(contactObj.get("state").toString() + "/" + contactObj.get("country").toString());
                        row.setButtonTitle(contactObj.get("button").toString());
                        row.setButtonType(contactObj.getInt("buttonType"));
                        row.setButtonRequestType(Constant.REQUEST_CONTACT);
                        contacts.add(row);
                        // Runs on the last row only, so the list is shown and isFirstTime cleared
                        // only when every row parsed.
                        if (i >= (length - 1)) {
                            contentIsEmpty(false);
                            isFirstTime = false;
                        }
                    }
                    // Clears the adapter's loading flag 2000 ms after the rows are set.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            contactAdapter.setLoading(false);
                        }
                    }, 2000);
                } else {
                    // An empty answer drops the rows and count of the previous one.
                    contacts.clear();
                    setFound(0, false);
                    contentIsEmpty(true);
                }
            } else {
                contentIsEmpty(true);
            }
            contactAdapter.notifyDataSetChanged();
            UserArea activity = ((UserArea) getActivity());
            // Uses "records" only above one: 0 gives "0 record found", 1 gives "1 record found", 2
            // gives "2 records found".
            activity.getSupportActionBar().setSubtitle(String.valueOf(getFound()) + (getFound() > 1 ? " records found" : " record found"));
        } catch (JSONException e) {
            // A parse failure shows the empty placeholder. On later loads, the rows parsed before
            // the failure are dropped as well.
            if (isFirstTime) {
                contentIsEmpty(true);
            } else {
                contacts.clear();
                contentIsEmpty(true);
                contactAdapter.notifyDataSetChanged();
            }
            Snackbar.make(getView(), "People you may know not found.", Snackbar.LENGTH_LONG).show();
            e.printStackTrace();
        }
        // Reached after success and after a parse failure alike, so a pull-to-refresh spinner
        // always stops here.
        if (getRefreshing()){
            swipeRefreshLayout.setRefreshing(false);
            setRefreshing(false);
        }
    }

    @Override
    public void parseJsonResponse(JSONObject jsonObject) {
        try {
            // If the key is missing, the exception leaves localObjStore as it was and the call
            // below redraws the previous data.
            localObjStore = jsonObject.getJSONArray("mayKnow");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setLocalObjStore();
    }

    @Override
    public void parseStringResponse(String response) {
        // Shows the service's plain-text reply as it is.
        Snackbar.make(getView(), response, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Applies the server response of a contact button to the list.
     * @param buttonID position of the contact in the list
     * @param buttonType type of the button that was pressed
     * @param response server response
     */
    @Override
    public void parseButtonResponse(int buttonID, int buttonType, String response) {
        // buttonID is used directly as an index into contacts. A grant sets request type 3 and the
        // reply as title; a decline removes the row and recounts.
        if (buttonType == Constant.BUTTON_GRANT){
            contacts.get(buttonID).setButtonRequestType(3);
            contacts.get(buttonID).setButtonTitle(response);
        } else if (buttonType == Constant.BUTTON_DECLINE){
            contacts.remove(buttonID);
            contactAdapter.notifyItemRemoved(buttonID);
            setFound(contacts.size(), false);
        } else if (buttonType == Constant.BUTTON_NORMAL){
            // Compared case-insensitively; any other reply only becomes the button's new title.
            if (response.equalsIgnoreCase("Contact revoked")){
                contacts.remove(buttonID);
                contactAdapter.notifyItemRemoved(buttonID);
                setFound(contacts.size(), false);
            } else {
                contacts.get(buttonID).setButtonTitle(response);
            }
        }
        // Rewritten after every button reply so the count follows removals.
        UserArea activity = ((UserArea) getActivity());
        activity.getSupportActionBar().setSubtitle(String.valueOf(getFound()) + (getFound() > 1 ? " records found" : " record found"));

    }

    @Override
    public void onErrorResponse() {
        // A failed request shows the placeholder and hides the progress bar.
        contentIsEmpty(true);
    }

    @Override
    public void refreshAdapter() {
        contactAdapter.notifyDataSetChanged();
    }

    @Override
    public void toggleProgressBar() {

    }

    @Override
    public void logoutUser() {

    }

    @Override
    public void onRefresh() {
        // Shows the spinner and raises the refreshing flag so setLocalObjStore knows to stop it
        // after the reply.
        swipeRefreshLayout.setRefreshing(true);
        setRefreshing(true);
        getMayKnow();
    }
}
