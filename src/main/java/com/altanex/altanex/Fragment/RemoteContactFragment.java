/*
 * Shows a paged list of remote contacts that a bound NetService fetches, with pull-to-refresh,
 * load-more paging and a tap-to-retry empty view. getRemoteContacts starts the service with the
 * current lastID. The service was given this fragment as its callback in onServiceConnected, and
 * results come back through parseJsonResponse. The first page replaces the static localObjStore
 * and is rendered by setLocalObjStore; later pages are appended to both the list and that store.
 * The static fields lastID, isFirstTime and localObjStore outlive the view, so a recreated view
 * can rebuild the list from the store without a network call.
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
import com.altanex.altanex.Interface.OnLoadMoreListener;
import com.altanex.altanex.Interface.ServiceCallback;
import com.altanex.altanex.Model.WebContact;
import com.altanex.altanex.R;
import com.altanex.altanex.WebService.NetService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteContactFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ServiceCallback {
    private static final String ARG_COLUMN_COUNT = "column-count";
    NetService mBoundService;
    RecyclerView recyclerView;

    /**
     * Paging cursor sent to the service as a string; reset to 0 before a first-page load and
     * replaced by the "lastID" value of every successful response.
     */
    private static int lastID = 0;
    /**
     * Chooses in parseJsonResponse between replacing the whole list and appending a page;
     * setLocalObjStore clears it once the first page is rendered.
     */
    public static boolean isFirstTime = true;
    public static boolean isLoading = false;
    /**
     * Every contact JSON object received so far: replaced by the first page and extended by each
     * appended page, so onCreateView can rebuild the full list.
     */
    public static JSONArray localObjStore = null;

    private List<WebContact> contacts;
    private int mColumnCount = 1;
    /**
     * Count shown in the action bar subtitle; kept in step with the list by setFound after each
     * load or removal.
     */
    private int found = 0;
    private ContactRecyclerViewAdapter contactAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set by onRefresh so setLocalObjStore knows it must stop the swipe spinner once the reload is
     * rendered.
     */
    private boolean refreshing = false;
    LinearLayout emptyHolder;

    public RemoteContactFragment() {
    }

    @SuppressWarnings("unused")
    public static RemoteContactFragment newInstance (int columnCount) {
        RemoteContactFragment fragment = new RemoteContactFragment();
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

        final View view = inflater.inflate(R.layout.contact_list_fragment, container, false);
        emptyHolder = view.findViewById(R.id.emptyHolder);

        // Set the adapter
        recyclerView = view.findViewById(R.id.recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.post(new Runnable() {
            @Override public void run() {
            }
        });

        contacts = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        contactAdapter = new ContactRecyclerViewAdapter(recyclerView, contacts, getActivity());
        recyclerView.setAdapter(contactAdapter);

        // Called by the adapter when the user nears the end of the list; the null row is removed
        // again in parseJsonResponse before the new page is added.
        contactAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //add null , so the adapter will check view_type and show progress bar at bottom
                contacts.add(null);
                contactAdapter.notifyItemInserted(contacts.size() - 1);

                final boolean[] load = {true};
                if (load[0]) {
                    load[0] = false;
                    // Waits three seconds before fetching the next page; the isAdded check stops
                    // the delayed fetch once the fragment is detached, because getRemoteContacts
                    // needs getActivity.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) getRemoteContacts();
                            load[0] = true;
                        }
                    }, 3000);
                }

            }
        });

        // Tapping the empty view restarts from the first page, so the response replaces the list
        // instead of appending.
        emptyHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contentIsEmpty(false);
                ((UserArea) getActivity()).contentProgressBar.setVisibility(View.VISIBLE);
                isFirstTime = true;
                lastID = 0;
                getRemoteContacts();
            }
        });

        // A fresh start fetches page one from cursor 0; otherwise the list is rebuilt from the
        // cached array, and nothing is shown if the cache is empty.
        if (isFirstTime) {
            lastID = 0;
            getRemoteContacts();
        }
        else {
            if (localObjStore != null && localObjStore.length() > 0) setLocalObjStore();
        }

        return view;
    }

    /**
     * With a connection, starts NetService with an empty keyword and the current cursor, unless
     * isLoading is set; the reply arrives later through the callbacks below. Without one, shows
     * the empty view and a dialog whose Retry button calls this method again.
     */
    private void getRemoteContacts() {
        if (checkNetworkConnection()) {
            if (!isLoading) {
                Intent serviceIntent = new Intent(getActivity(), NetService.class);
                serviceIntent.setAction("com.altanex.altanex.get_remote_contact");
                serviceIntent.putExtra("keyword", "");
                serviceIntent.putExtra("lastID", String.valueOf(lastID));
                getActivity().startService(serviceIntent);
            }
        }
        else {
            contentIsEmpty(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setTitle("Network error")
                    .setMessage("Failed to retrieve remote contacts. Please check your network connection and try again.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            contentIsEmpty(false);
                            ((UserArea) getActivity()).contentProgressBar.setVisibility(View.VISIBLE);
                            getRemoteContacts();
                        }
                    })
                    .setNegativeButton("Ok", null);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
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
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    public boolean checkNetworkConnection(){
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), NetService.class);
        // The return value of bindService records whether the bind was accepted, so onStop unbinds
        // only then.
        mServiceBound = getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinding without a live binding would throw, so the flag guards it and is cleared
        // afterwards.
        if (mServiceBound) {
            getActivity().unbindService(mServiceConnection);
            mServiceBound = false;
        }
    }


    boolean mServiceBound = false;

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered until onStop unbinds it.
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to NetService.LocalBinder to reach the service object, which then
            // sends its results to this fragment.
            NetService.LocalBinder myBinder = (NetService.LocalBinder) service;
            mBoundService = myBinder.getService();
            mBoundService.setFragmentCallback(RemoteContactFragment.this);
            mServiceBound = true;
        }
    };

    @Override
    public void refreshAdapter() {
        contactAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        setRefreshing(true);
        isFirstTime = true;
        lastID = 0;
        getRemoteContacts();
    }

    /**
     * With addup the count grows, e.g. 20 shown plus a page of 10 gives 30; without it the value
     * is overwritten, e.g. with the list size after a removal.
     */
    public void setFound(int found, boolean addup) {
        if (addup)  this.found += found;
        else    this.found = found;
    }

    public int getFound() {
        return found;
    }

    public void setRefreshing(boolean status) {
        this.refreshing = status;
    }

    public boolean getRefreshing() {
        return this.refreshing;
    }

    /**
     * True hides the list and shows the empty view with a blank subtitle; false shows the list.
     * Both hide the activity's progress bar.
     */
    public void contentIsEmpty(boolean status) {
        if (status) {
            swipeRefreshLayout.setVisibility(View.GONE);
            ((UserArea) getActivity()).contentProgressBar.setVisibility(View.GONE);
            emptyHolder.setVisibility(View.VISIBLE);
            ((UserArea) getActivity()).getSupportActionBar().setSubtitle("");
        }
        else {
            emptyHolder.setVisibility(View.GONE);
            ((UserArea) getActivity()).contentProgressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the whole list from localObjStore. Row ids are positions 0 to size-1, and found is
     * set to the array length. Rendering the last row shows the list and clears isFirstTime, so
     * the next response is treated as an appended page.
     */
    private void setLocalObjStore() {
        try {
            if (localObjStore != null) {
                JSONArray saved = localObjStore;
                int size = saved.length();
                if (size > 0) {
                    contacts.clear();
                    setFound(size, false);

                    for (int i = 0; i < size; i++) {
                        JSONObject contactInfo = saved.getJSONObject(i);
                        WebContact contact = new WebContact();

                        contact.setId(i);
                        contact.setPhoto(contactInfo.get("pic").toString());
                        contact.setName(contactInfo.get("name").toString());
                        contact.setPhone(contactInfo.get("phone").toString());
                        contact.setHref(contactInfo.get("href").toString());
                        contact.setUserID(contactInfo.get("id").toString());
                        // Location is the state and country values joined with a slash.
                        contact.setLocation(contactInfo.get("state").toString() + "/" + contactInfo.get("country").toString());

                        contact.setButtonTitle(contactInfo.get("button").toString());
                        contact.setButtonType(contactInfo.getInt("buttonType"));
                        contact.setButtonRequestType(Constant.REQUEST_CONTACT);

                        contacts.add(contact);
                        if (i >= size - 1) {
                            contentIsEmpty(false);
                            isFirstTime = false;
                        }
                    }
                    // The adapter's loading flag is cleared two seconds after rendering, which
                    // lets it request the next page again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            contactAdapter.setLoading(false);
                        }
                    }, 2000);
                }
                else {
                    contentIsEmpty(true);
                }
            }
            else {
                contentIsEmpty(true);
            }
            contactAdapter.notifyDataSetChanged();
            UserArea userArea = (UserArea) this.getActivity();
            // Plural wording only for counts above one: 1 gives "1 record found", 5 gives "5
            // records found".
            userArea.getSupportActionBar().setSubtitle(getFound() + (getFound() > 1 ? " records found" : " record found"));
        } catch (JSONException e) {
            if (isFirstTime)    contentIsEmpty(true);
            else {
                contacts.remove(contacts.size() - 1);
                contactAdapter.notifyItemRemoved(contacts.size());
                contactAdapter.notifyDataSetChanged();
            }
            Snackbar.make(getView(), "Remote Contact not found.", Snackbar.LENGTH_LONG).show();
            e.printStackTrace();
        }
        // Runs on success and on failure, so a pull-to-refresh spinner never stays on.
        if (getRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            setRefreshing(false);
        }
    }

    @Override
    public void parseJsonResponse(JSONObject response) {
        // First page: the cursor and array are stored, then rendered. A JSON error here is only
        // logged, and setLocalObjStore then renders whatever localObjStore holds.
        if (isFirstTime) {
            try {
                lastID = response.getInt("lastID");
                localObjStore = response.getJSONArray("saved");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setLocalObjStore();
        }
        else {
            try {
                lastID = response.getInt("lastID");
                JSONArray saved = response.getJSONArray("saved");
                // Drops the null progress row that onLoadMore appended; after removal, size equals
                // that row's old index, which is what notifyItemRemoved needs.
                contacts.remove(contacts.size() - 1);
                contactAdapter.notifyItemRemoved(contacts.size());
                int size = saved.length();
                if (size > 0) {
                    setFound(size, true);

                    for (int i = 0; i < size; i++) {
                        JSONObject contactInfo = saved.getJSONObject(i);
                        WebContact contact = new WebContact();

                        // Ids restart at 0 for each page, so they are positions within the page,
                        // not within the list.
                        contact.setId(i);
                        contact.setPhoto(contactInfo.get("pic").toString());
                        contact.setName(contactInfo.get("name").toString());
                        contact.setPhone(contactInfo.get("phone").toString());
                        contact.setHref(contactInfo.get("href").toString());
                        contact.setUserID(contactInfo.get("id").toString());
                        contact.setLocation(contactInfo.get("state").toString() + "/" + contactInfo.get("country").toString());

                        contact.setButtonTitle(contactInfo.get("button").toString());
                        contact.setButtonType(contactInfo.getInt("buttonType"));
                        contact.setButtonRequestType(Constant.REQUEST_CONTACT);

                        contacts.add(contact);
                        // Appending to the cache lets a recreated view show every page loaded so
                        // far, not just the first.
                        localObjStore.put(contactInfo);
                    }
                }
                // Loading is re-enabled even when the page was empty, so scrolling can ask again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contactAdapter.setLoading(false);
                    }
                }, 2000);
                contactAdapter.notifyDataSetChanged();
                UserArea userArea = (UserArea) this.getActivity();
                userArea.getSupportActionBar().setSubtitle(getFound() + (getFound() > 1 ? " records found" : " record found"));
            } catch (JSONException e) {
                if (isFirstTime)    contentIsEmpty(true);
                else {
                    // The loading row may be gone already; rows of this page parsed before the failure stay.
                    contacts.remove(null);
                    contactAdapter.notifyItemRemoved(contacts.size());
                    // Rows of the failed page that were already added stay, so the count is
                    // recomputed from the list.
                    setFound(contacts.size(), false);
                    contactAdapter.notifyDataSetChanged();
                }
                Snackbar.make(getView(), "Remote Contact not found.", Snackbar.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    @Override
    public void parseStringResponse(String response) {
        Snackbar.make(getView(), response, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void parseButtonResponse(int buttonID, int buttonType, String response) {
        if (buttonType == Constant.BUTTON_GRANT) {
            contacts.get(buttonID).setButtonRequestType(3);
            contacts.get(buttonID).setButtonTitle(response);
        }
        else if (buttonType == Constant.BUTTON_DECLINE) {
            contacts.remove(buttonID);
            contactAdapter.notifyItemRemoved(buttonID);
            setFound(contacts.size(), false);
        }
        else if (buttonType == Constant.BUTTON_NORMAL) {
            if (response.equalsIgnoreCase("Contact revoked")) {
                contacts.remove(buttonID);
                contactAdapter.notifyItemRemoved(buttonID);
                setFound(contacts.size(), false);
            }
            else {
                contacts.get(buttonID).setButtonTitle(response);
            }
        }

        // Recomputed after every button reply, because removals change the count.
        UserArea userArea = (UserArea) this.getActivity();
        userArea.getSupportActionBar().setSubtitle(getFound() + (getFound() > 1 ? " records found" : " record found"));
    }

    @Override
    public void logoutUser() {

    }

    @Override
    public void onErrorResponse() {
        contentIsEmpty(true);
    }

    @Override
    public void toggleProgressBar() {

    }
}
