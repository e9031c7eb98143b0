/*
 * Shows a paged list of nearby contacts fetched through NetService. getNearPeople starts the
 * service with a lastID cursor, and the service answers through the ServiceCallback methods, of
 * which parseJsonResponse either rebuilds the whole list from the static localObjStore cache or
 * appends one more page to the list and the cache. The static fields lastID, isFirstTime,
 * isLoading and localObjStore outlive any one fragment instance, so a recreated view can rebuild
 * its rows from the cache without a new request. The binding made in onStart and released in
 * onStop is what registers this fragment as the service's callback in onServiceConnected. Button
 * responses edit or remove single rows by position and keep the found count, shown as the action
 * bar subtitle, in step.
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

public class NearPeopleFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ServiceCallback {

    //Fragment.
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Paging cursor taken from each response's "lastID" and passed back as the start point of the
     * next page request; being static, it survives fragment recreation.
     */
    private static int lastID = 0;
    private boolean refreshing = false;
    private int mColumnCount = 1;
    /**
     * True means the next JSON response replaces the whole list; false means it is a page to
     * append. It is cleared once a full list is built and set again by refresh and by tapping the
     * empty view.
     */
    public static boolean isFirstTime = true;
    /**
     * While true, getNearPeople starts no request; this class only reads it.
     */
    public static boolean isLoading = false;
    /**
     * Count shown in the subtitle: replaced on a full load, added to per page, and reset to the
     * list size after removals.
     */
    private int found = 0;
    private ContactRecyclerViewAdapter contactAdapter;
    private List<WebContact> contacts;
    NetService mBoundService;

    //Global view components.
    LinearLayout emptyHolder;
    private SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    boolean mServiceBound = false;

    //Server response.
    public static JSONArray localObjStore = null;

    public NearPeopleFragment() {
    }

    /**
     * The column count travels in the arguments bundle so it is still there when the system
     * recreates the fragment; onCreate reads it back.
     */
    public static NearPeopleFragment newInstance(int columnCount) {
        NearPeopleFragment fragment = new NearPeopleFragment();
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

        // Bind the views.
        emptyHolder = view.findViewById(R.id.emptyHolder);
        recyclerView = view.findViewById(R.id.recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }
        );

        // The adapter is given this same list, so every change below has to be paired with a
        // notify call for the rows on screen to match.
        contacts = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        contactAdapter = new ContactRecyclerViewAdapter(recyclerView, contacts, getActivity());
        recyclerView.setAdapter(contactAdapter);
        contactAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A null entry is the loading row at the end of the list; both parse paths remove
                // the last element on the assumption that it is this row.
                contacts.add(null);
                contactAdapter.notifyItemInserted(contacts.size() - 1);
                // A one-element array so the delayed Runnable can write the flag.
                final boolean[] load = {true};

                if (load[0]) {
                    load[0] = false;
                    // The next page is only requested after a 3000 ms delay, with the loading row
                    // already visible.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the static cursor as of when the delay ends, not when
                            // scrolling started. Nothing is fetched once the screen was left.
                            if (isAdded()) getNearPeople(lastID);
                            load[0] = true;//Set to true to allow loading more content.
                        }
                    }, 3000);
                }
            }
        });

        //Set click listener on other views.
        emptyHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the empty view hides it, shows the activity's progress bar and forces a
                // full reload starting from id 0.
                contentIsEmpty(false);
                ((UserArea) getActivity()).contentProgressBar.setVisibility(View.VISIBLE);
                isFirstTime = true;
                getNearPeople(0);
            }
        });

        //Load adapter with info
        if (NearPeopleFragment.isFirstTime) {
            // Only the first load goes to the network; later view creations rebuild from the
            // cached array if it holds any rows.
            getNearPeople(0);
        } else {
            if (localObjStore != null && localObjStore.length() > 0)
                setLocalObjStore();
        }

        return view;
    }

    /**
     * The parameter shadows the static cursor. No result is returned: the request is sent as an
     * intent extra in string form, and the answer arrives later through the ServiceCallback
     * methods. When offline, the empty view and a dialog are shown instead, and Retry restarts
     * from id 0.
     */
    private void getNearPeople(int lastID) {
        if (checkNetworkConnection()) {
            if (!isLoading) {
                Intent serviceIntent = new Intent(getActivity(), NetService.class);
                serviceIntent.setAction("com.altanex.altanex.get_near_people");
                serviceIntent.putExtra("lastID", String.valueOf(lastID));
                getActivity().startService(serviceIntent);
            }
        } else {
            contentIsEmpty(true);
            new AlertDialog.Builder(getContext())
                    .setTitle("Network error")
                    .setMessage("Failed to retrieve near people from server. Please check your network connection and try again.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            contentIsEmpty(false);
                            ((UserArea) getActivity()).contentProgressBar.setVisibility(View.VISIBLE);
                            getNearPeople(0);
                        }
                    })
                    .setNegativeButton("Ok", null).create().show();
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

    public boolean checkNetworkConnection() {
        // getActiveNetworkInfo returns null when there is no active network, which this method
        // treats as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public void onStart() {
        super.onStart();

        //Bind service
        Intent mIntent = new Intent(getActivity(), NetService.class);
        // The result of bindService is kept so that onStop unbinds only a binding that was
        // actually made.
        mServiceBound = getActivity().bindService(mIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Set in onStart, so a binding whose connection has not arrived yet is released too.
        if (mServiceBound) {
            getActivity().unbindService(mServiceConnection);
            mServiceBound = false;
        }
    }

    /**
     * Callback to listen to service events.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered until onStop unbinds it.
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service to hand back its local binder, which holds when it
            // runs in this app's process.
            NetService.LocalBinder myBinder = (NetService.LocalBinder) service;
            mBoundService = myBinder.getService();
            // From here on the service delivers its responses to this fragment's ServiceCallback
            // methods.
            mBoundService.setFragmentCallback(NearPeopleFragment.this);
            mServiceBound = true;
        }
    };

    /**
     * With addup a page's count is added, for example 20 then 10 gives 30; without it the value is
     * replaced.
     */
    public void setFound(int found, boolean addup) {
        if (addup)
            this.found += found;
        else
            this.found = found;
    }

    public int getFound() {
        return found;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean getRefreshing() {
        return refreshing;
    }

    /**
     * Both branches hide the activity's progress bar. The empty case also hides the list and
     * clears the subtitle. The host activity has to be a UserArea, because these casts fail
     * otherwise.
     */
    public void contentIsEmpty(boolean status) {
        if (status) {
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
     * Rebuilds the whole list from the static cache, giving each row its index as id. A row with
     * state "A" and country "B" gets location "A/B". A missing key throws JSONException, which is
     * handled below.
     */
    private void setLocalObjStore() {
        try {
            if (localObjStore != null) {
                JSONArray near = localObjStore;
                int size = near.length();

                if (size > 0) {
                    contacts.clear();
                    setFound(size, false);
                    for (int i = 0; i < size; i++) {
                        JSONObject contactInfo = near.getJSONObject(i);//get element
                        WebContact contact = new WebContact();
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

                        // Runs after the last row: the list is shown, and clearing isFirstTime
                        // sends later responses to the paging branch.
                        if (i >= (size - 1)) {
                            contentIsEmpty(false);
                            isFirstTime = false;
                        }
                    }

                    // The adapter's loading state is turned off 2000 ms later rather than at once.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            contactAdapter.setLoading(false);//Stop loading feedback
                        }
                    }, 2000);

                } else {
                    contentIsEmpty(true);
                }
            } else {
                contentIsEmpty(true);
            }

            // The subtitle uses the plural only above one, so 3 gives "3 records found" and 1 or 0
            // gives the singular form.
            contactAdapter.notifyDataSetChanged();
            ((UserArea) getActivity()).getSupportActionBar().setSubtitle(String.valueOf(getFound()) + (getFound() > 1 ? " records found" : " record found"));

        } catch (JSONException e) {

            // A failure on a full load shows the empty view; otherwise the last element is dropped
            // as the loading row.
            if (NearPeopleFragment.isFirstTime) {
                contentIsEmpty(true);
            } else {
                contacts.remove(contacts.size() - 1);//Remove loading item.
                contactAdapter.notifyItemRemoved(contacts.size());
                contactAdapter.notifyDataSetChanged();
            }

            Snackbar.make(getView(), "Near people not found.", Snackbar.LENGTH_LONG).show();
            e.printStackTrace();
        }

        // The refreshing flag is set only by onRefresh, so the swipe spinner is stopped here only
        // for a pull-to-refresh.
        if (getRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            setRefreshing(false);
        }
    }

    //Parse json response.
    @Override
    public void parseJsonResponse(JSONObject response) {
        // The first response goes into the static cache before the list is built. If reading
        // "lastID" or "near" fails, the cache keeps whatever it held before, and setLocalObjStore
        // shows that.
        if (NearPeopleFragment.isFirstTime) {//First time request initializer.
            try {
                lastID = response.getInt("lastID");
                localObjStore = response.getJSONArray("near");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            setLocalObjStore();
        } else {//Paging segment.
            try {
                lastID = response.getInt("lastID");
                JSONArray near = response.getJSONArray("near");

                // Removing the loading row comes before the page rows are appended, so the new
                // rows take its place at the end of the list.
                contacts.remove(contacts.size() - 1);//Remove loading item.
                contactAdapter.notifyItemRemoved(contacts.size());

                // An empty page appends nothing and leaves the found count as it was.
                int size = near.length();
                if (size > 0) {
                    setFound(size, true);

                    for (int i = 0; i < size; i++) {
                        JSONObject contactInfo = near.getJSONObject(i);//get element
                        WebContact contact = new WebContact();
                        // The id is the index within this page, so it starts at 0 again for every
                        // page.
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

                        // Each page row is also appended to the static cache, so a recreated view
                        // rebuilds every page loaded so far.
                        localObjStore.put(contactInfo);//Save in cache.
                    }
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contactAdapter.setLoading(false);//Stop loading feedback
                    }
                }, 2000);

                contactAdapter.notifyDataSetChanged();
                ((UserArea) getActivity()).getSupportActionBar().setSubtitle(String.valueOf(getFound()) + (getFound() > 1 ? " records found" : " record found"));

            } catch (JSONException e) {

                if (NearPeopleFragment.isFirstTime) {
                    contentIsEmpty(true);
                } else {
                    // The loading row may be gone already; rows of this page parsed before the failure stay.
                    contacts.remove(null);
                    contactAdapter.notifyItemRemoved(contacts.size());
                    // Recounting from the list keeps the subtitle in line with the rows that were
                    // actually kept.
                    setFound(contacts.size(), false);
                    contactAdapter.notifyDataSetChanged();
                }

                Snackbar.make(getView(), "Near people not found.", Snackbar.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    //Parse string response.
    @Override
    public void parseStringResponse(String response) {
        // The service's text reply is shown as it is.
        Snackbar.make(getView(), response, Snackbar.LENGTH_LONG).show();
    }

    //Parse button response.
    @Override
    public void parseButtonResponse(int buttonID, int buttonType, String response) {
        // buttonID is used as a position in the list. A grant changes the row's request type to 3
        // and its title; a decline removes the row, and every later row moves down by one
        // position. For a normal button, "Contact revoked" (in any letter case) removes the row
        // and any other reply retitles it.
        if (buttonType == Constant.BUTTON_GRANT) {
            contacts.get(buttonID).setButtonRequestType(3);
            contacts.get(buttonID).setButtonTitle(response);
        } else if (buttonType == Constant.BUTTON_DECLINE) {
            contacts.remove(buttonID);
            contactAdapter.notifyItemRemoved(buttonID);
            setFound(contacts.size(), false);
        } else if (buttonType == Constant.BUTTON_NORMAL) {
            if (response.equalsIgnoreCase("Contact revoked")) {
                contacts.remove(buttonID);
                contactAdapter.notifyItemRemoved(buttonID);
                setFound(contacts.size(), false);
            } else {
                contacts.get(buttonID).setButtonTitle(response);
            }
        }

        ((UserArea) getActivity()).getSupportActionBar().setSubtitle(String.valueOf(getFound()) + (getFound() > 1 ? " records found" : " record found"));
    }

    @Override
    public void toggleProgressBar() {
        //Do nothing
    }

    @Override
    public void onErrorResponse() {
        // Any error reported by the service ends in the empty view.
        contentIsEmpty(true);
    }

    @Override
    public void logoutUser() {
        //Do nothing
    }

    @Override
    public void refreshAdapter() {
        // Lets the service redraw all rows, for example after row titles were changed without a
        // notify call.
        contactAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // The refreshing flag lets setLocalObjStore stop the spinner, and setting isFirstTime
        // makes the response replace the list instead of appending to it.
        swipeRefreshLayout.setRefreshing(true);
        setRefreshing(true);
        NearPeopleFragment.isFirstTime = true;
        getNearPeople(0);
    }
}
