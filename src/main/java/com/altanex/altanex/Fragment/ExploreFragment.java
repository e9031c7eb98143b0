/*
 * Shows a paginated list of contacts fetched from a server, with pull-to-refresh, load-more paging
 * and a tappable empty view for retrying. getExplore sends the filters and a paging cursor to
 * NetService as an intent. Results come back through the ServiceCallback methods, after
 * onServiceConnected registers this fragment with the bound service. isFirstTime chooses the path:
 * true replaces the list from the static localObjStore cache through setLocalObjStore, and false
 * strips the loading row and appends the page. The static fields outlive the fragment instance, so
 * a recreated view rebuilds from the cache without a network call.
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

/**
 * The callback methods below change contacts and then notify contactAdapter, so they must run on
 * the main thread, like the Handler posts in this class.
 */
public class ExploreFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ServiceCallback {
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    /**
     * Count shown in the action bar subtitle: replaced on a first page, added to on later pages,
     * and reset to the list size after rows are removed.
     */
    private int found = 0;
    /**
     * Set only by onRefresh, so setLocalObjStore knows it has a swipe spinner to stop.
     */
    private boolean refreshing = false;
    /**
     * Static paging cursor, overwritten from each response's "lastID" and sent with the next
     * load-more request.
     */
    private static int lastID = 0;
    /**
     * Static: true means the next JSON response replaces the whole list, false means it is
     * appended; it also decides whether onCreateView fetches or restores from cache.
     */
    public static boolean isFirstTime = true;
    /**
     * While true, getExplore sends nothing and changes no UI.
     */
    public static boolean isLoading = false;
    /**
     * Static cache: assigned the first page's array, then grown with each later page, so it holds
     * every row loaded so far for restoring a recreated view.
     */
    public static JSONArray localObjStore = null;
    private List<WebContact> contacts;
    RecyclerView recyclerView;
    NetService mBoundService;
    boolean mServiceBound = false;
    LinearLayout emptyHolder;
    public ContactRecyclerViewAdapter contactAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The last filters used are kept statically so that load-more, retry and refresh repeat the
     * same query; age is sent as the given string.
     */
    public static int exploreGender = 0;
    public static String exploreAge = "0";
    public static int exploreCountry = 0;


    public ExploreFragment() {
    }

    /**
     * The column count goes into the arguments bundle so it survives re-creation; onCreate reads
     * it back.
     */
    public static ExploreFragment newInstance(int columnCount) {
        ExploreFragment fragment = new ExploreFragment();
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
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
            }
        });

        // RecyclerView properties
        contacts = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the same contacts list object, so every add or remove on contacts must
        // be followed by a notify call for the rows to match.
        contactAdapter = new ContactRecyclerViewAdapter(recyclerView, contacts, getActivity());
        recyclerView.setAdapter(contactAdapter);

        // On reaching the end, a null placeholder is appended for the progress row, and after 3000
        // ms the next page is requested from the current lastID.
        contactAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //add null , so the adapter will check view_type and show progress bar at bottom
                contacts.add(null);
                // The placeholder must be the last element. parseJsonResponse removes
                // contacts.size() - 1 on the assumption that it is.
                contactAdapter.notifyItemInserted(contacts.size() - 1);
                final boolean[] load = {true};
                if (load[0]) {
                    load[0] = false;

                    // execute this after 3 seconds
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //   refresh load more, unless the screen has been left meanwhile
                            if (isAdded()) getExplore(exploreGender, exploreAge, exploreCountry, lastID);
                            load[0] = true;
                        }
                    }, 3000);
                }
            }
        });

        // Tapping the empty view starts over from cursor 0 with isFirstTime set, so the answer
        // replaces the list rather than appending.
        emptyHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contentIsEmpty(false);
                ((UserArea) getActivity()).contentProgressBar.setVisibility(View.VISIBLE);
                isFirstTime = true;
                getExplore(exploreGender, exploreAge, exploreCountry, 0);
            }
        });

        // On first creation the first page is fetched; on later creations the cached array is
        // rendered instead, and if the cache is empty the view is left as inflated.
        if (isFirstTime) {
            getExplore(exploreGender, exploreAge, exploreCountry, 0);
        } else {
            if (localObjStore != null && localObjStore.length() > 0) {
                setLocalObjStore();
            }
        }
        return view;
    }

    /*
     * Requesting explore from server through NetService
     * */
    public void getExplore(int gender, String age, int country, final int lastID) {
        // Filters are stored before the network check, so the Retry button and later load-more
        // calls reuse them even when this request is never sent.
        exploreGender = gender;
        exploreAge = age;
        exploreCountry = country;
        // Without a connection the empty view and a dialog are shown; Retry re-runs the request
        // with the same cursor captured in lastID.
        if (checkNetworkConnection()) {
            if (!isLoading) {

                Intent serviceIntent = new Intent(getActivity(), NetService.class);
                serviceIntent.setAction("com.altanex.altanex.get_explore");
                serviceIntent.putExtra("gender", String.valueOf(gender));
                serviceIntent.putExtra("age", age);
                serviceIntent.putExtra("country", String.valueOf(country));
                serviceIntent.putExtra("lastID", String.valueOf(lastID));
                // The request is asynchronous; its result arrives through the ServiceCallback
                // methods of this fragment.
                getActivity().startService(serviceIntent);
            }

        } else {
            contentIsEmpty(true);
            new AlertDialog.Builder(getContext()).setTitle("Network error")
                    .setMessage("Failed to retrieve explore from server. Please check your network connection and try again.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            contentIsEmpty(false);
                            ((UserArea) getActivity()).contentProgressBar.setVisibility(View.VISIBLE);
                            getExplore(exploreGender, exploreAge, exploreCountry, lastID);
                        }
                    })
                    .setNegativeButton("Ok", null)
                    .create().show();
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

    /* Network Connectivity test */
    public boolean checkNetworkConnection() {
        // A null active network counts as offline, as does one that exists but is not connected.
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bind to NetService
        Intent intent = new Intent(getActivity(), NetService.class);
        // The bind result is kept so onStop unbinds only when binding succeeded.
        mServiceBound = getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    //binding this fragment to the NetService
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered until onStop unbinds it.
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cast the IBinder and get the NetService instance
            NetService.LocalBinder myBinder = (NetService.LocalBinder) service;
            mBoundService = myBinder.getService();
            // From here on the service hands its results to this fragment's callback methods.
            mBoundService.setFragmentCallback(ExploreFragment.this);
            mServiceBound = true;
        }
    };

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
     * With addup, the page size is added: a first page of 20 and a next page of 10 give 30;
     * without it, the value is replaced.
     */
    public void setFound(int found, boolean addup) {
        if (addup) {
            this.found = this.found + found;

        } else {
            this.found = found;
        }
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
     * Both branches hide the shared progress bar of UserArea; true also clears the subtitle and
     * swaps the list for the empty holder.
     */
    public void contentIsEmpty(boolean status) {
        if (status) {
            ((UserArea) getActivity()).contentProgressBar.setVisibility(View.GONE);
            ((UserArea) getActivity()).getSupportActionBar().setSubtitle("");
            swipeRefreshLayout.setVisibility(View.GONE);
            emptyHolder.setVisibility(View.VISIBLE);
        } else {
            ((UserArea) getActivity()).contentProgressBar.setVisibility(View.GONE);
            emptyHolder.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refreshAdapter() {
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the whole list from the cache; each row's id is its position 0..size-1 and its
     * location is "state/country".
     */
    private void setLocalObjStore() {
        try {
            if (localObjStore != null) {
                JSONArray explore = localObjStore;
                int size = explore.length();
                if (size > 0) {
                    contacts.clear();
                    setFound(size, false);
                    for (int i = 0; i < size; i++) {
                        JSONObject contactInfo = explore.getJSONObject(i);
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
                        // On the last row the list is shown and isFirstTime cleared, so later
                        // responses take the append path.
                        if (i >= size - 1) {
                            contentIsEmpty(false);
                            isFirstTime = false;
                        }
                    }

                    // execute this after 2 seconds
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
            UserArea userArea = (UserArea) getActivity();
            // One row gives "1 record found"; zero or more than one gives "records found".
            userArea.getSupportActionBar().setSubtitle(String.valueOf(getFound()) + ((getFound() > 1) ? " records found" : " record found"));

        } catch (JSONException e) {
            // Outside the first load, a parse failure drops the last list element, expecting it to
            // be the loading placeholder.
            if (isFirstTime) {
                contentIsEmpty(true);
            } else {
                contacts.remove(contacts.size() - 1);
                contactAdapter.notifyItemRemoved(contacts.size());
                contactAdapter.notifyDataSetChanged();
            }
            Snackbar.make(getView(), "Empty explore.", Snackbar.LENGTH_LONG).show();
            e.printStackTrace();
        }
        // Only a refresh started by onRefresh stops the spinner here.
        if (getRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            setRefreshing(false);
        }
    }

    @Override
    public void parseJsonResponse(JSONObject response) {
        //paginate JSONObject retrieved from server

        if (isFirstTime) {
            try {
                // If either key is missing, the error is only logged and the cache keeps its
                // earlier array, which setLocalObjStore then renders.
                lastID = response.getInt("lastID");
                localObjStore = response.getJSONArray("explore");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setLocalObjStore();
        } else {
            try {
                lastID = response.getInt("lastID");
                JSONArray explore = response.getJSONArray("explore");
                //remove loading from end of arraylist
                contacts.remove(contacts.size() - 1);
                // After removing the placeholder, the new size equals its old index, so that is
                // the position reported as removed.
                contactAdapter.notifyItemRemoved(contacts.size());
                int size = explore.length();
                if (size > 0) {
                    // A page with no rows leaves count and list unchanged apart from the removed
                    // placeholder.
                    setFound(size, true);
                    for (int i = 0; i < size; i++) {
                        JSONObject contactInfo = explore.getJSONObject(i);
                        WebContact contact = new WebContact();
                        // Ids restart at 0 for every page, so they are not unique across pages.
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
                        // Each appended row is also added to the cache so a restored view shows
                        // all pages.
                        localObjStore.put(contactInfo);
                    }
                }
                // execute this after 2 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contactAdapter.setLoading(false);
                    }
                }, 2000);

                contactAdapter.notifyDataSetChanged();
                UserArea userArea = (UserArea) getActivity();
                userArea.getSupportActionBar().setSubtitle(String.valueOf(getFound()) + ((getFound() > 1) ? " records found" : " record found"));

            } catch (JSONException e) {
                if (isFirstTime) {
                    contentIsEmpty(true);

                } else {
                    // The loading row may be gone already; rows of this page parsed before the failure stay.
                    contacts.remove(null);
                    // The placeholder may already be gone; the count is reset to the remaining
                    // list size, which keeps rows of this page parsed before the failure.
                    contactAdapter.notifyItemRemoved(contacts.size());
                    setFound(contacts.size(), false);
                    contactAdapter.notifyDataSetChanged();
                }
                Snackbar.make(getView(), "Empty explore.", Snackbar.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    @Override
    public void parseStringResponse(String response) {
        //display message of action taken from server
        Snackbar.make(getView(), response, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void parseButtonResponse(int buttonID, int buttonType, String response) {
        // buttonID is a list position: grant sets request type 3 and the new title, decline
        // removes the row, and a normal button removes it only on "Contact revoked" (any case),
        // else retitles it.
        if (buttonType == Constant.BUTTON_GRANT) {
            contacts.get(buttonID).setButtonRequestType(3);
            contacts.get(buttonID).setButtonTitle(response);
        } else if (buttonType == Constant.BUTTON_DECLINE) {
            //remove from list
            contacts.remove(buttonID);
            contactAdapter.notifyItemRemoved(buttonID);
            setFound(contacts.size(), false);
        } else if (buttonType == Constant.BUTTON_NORMAL) {
            //revoke
            if (response.equalsIgnoreCase("Contact revoked")) {
                //remove from list
                contacts.remove(buttonID);
                contactAdapter.notifyItemRemoved(buttonID);
                setFound(contacts.size(), false);
            } else {
                contacts.get(buttonID).setButtonTitle(response);
            }

        }
        UserArea userArea = (UserArea) getActivity();
        userArea.getSupportActionBar().setSubtitle(String.valueOf(getFound()) + ((getFound() > 1) ? " records found" : " record found"));

    }

    @Override
    public void onErrorResponse() {
        // Any service error shows the empty view, from which a tap retries from the start.
        contentIsEmpty(true);
    }

    @Override
    public void onRefresh() {
        // Starts over from cursor 0 with isFirstTime set so the list is replaced; the refreshing
        // flag lets setLocalObjStore stop the spinner.
        swipeRefreshLayout.setRefreshing(true);
        setRefreshing(true);
        isFirstTime = true;
        getExplore(exploreGender, exploreAge, exploreCountry, 0);
    }

    @Override
    public void logoutUser() {
        //do nothing
    }

    @Override
    public void toggleProgressBar() {
        //do nothing
    }
}
