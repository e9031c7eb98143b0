/*
 * Shows a paged list of contact requests that a background NetService fetches, with
 * pull-to-refresh, load-more and retry on network failure. getContactRequest starts the service
 * with the current lastID, and the service answers through the ServiceCallback methods.
 * parseJsonResponse either rebuilds the list from a first page or appends a later page, then
 * updates lastID and the record count shown in the action bar subtitle. The static fields lastID,
 * isFirstTime and localObjStore outlive a single fragment instance, so a recreated view redraws
 * from localObjStore instead of fetching again. The fragment registers itself as the service's
 * callback once the bind made in onStart connects, and onStop unbinds.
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

public class ContactRequestFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,ServiceCallback{

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Paging cursor sent to the service as the "lastID" extra. Each response's "lastID" replaces
     * it, and setting it to 0 asks for the first page again.
     */
    private static int lastID = 0;
    private List<WebContact> contacts;
    private int mColumnCount = 1;
    /**
     * Chooses how parseJsonResponse treats a response: true replaces the list, false appends to
     * it. setLocalObjStore clears it after the first page is shown, and refresh and retry set it
     * back to true.
     */
    public static boolean isFirstTime = true;
    /**
     * Raw JSON of every loaded row. A first page is assigned here, and later pages are appended
     * one object at a time. It is used to rebuild the list without a request when the view is
     * created again.
     */
    public static JSONArray localObjStore = null;
    /**
     * Count shown in the subtitle. A first page replaces it, later pages add to it, and removals
     * reset it to the list size.
     */
    private int found =  0;

    /**
     * Set only by onRefresh, so setLocalObjStore knows whether the swipe spinner needs stopping.
     */
    private boolean refreshing = false;

    private ContactRecyclerViewAdapter contactAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout emptyHolder;
    RecyclerView recyclerView;
    /**
     * While true, getContactRequest starts no request.
     */
    public static boolean isLoading = false;

    NetService mBoundService;
    /**
     * Holds what bindService returned and is set again on connect. onStop uses it to decide
     * whether to unbind.
     */
    boolean mServiceBound = false;

    /**
     * On connect, the service gets this fragment as its callback target; responses can reach the
     * fragment only after that.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered until onStop unbinds it.
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            NetService.LocalBinder myBinder = (NetService.LocalBinder) service;
            mBoundService = myBinder.getService();
            mBoundService.setFragmentCallback(ContactRequestFragment.this);
            mServiceBound = true;
        }
    };


    /**
     * The column count travels in the arguments bundle so onCreate can read it back into
     * mColumnCount.
     */
    public static ContactRequestFragment newInstance(int columnCount) {
        ContactRequestFragment fragment = new ContactRequestFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_list_fragment,container,false);

        emptyHolder = view.findViewById(R.id.emptyHolder);
        recyclerView = view.findViewById(R.id.recycler_view);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {

            }
        });
        // This same list object is given to the adapter; later code changes it in place and then
        // calls the adapter's notify methods.
        contacts = new ArrayList<>();

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        contactAdapter = new ContactRecyclerViewAdapter(recyclerView,contacts,getActivity());

        recyclerView.setAdapter(contactAdapter);
        // Load-more appends a null element as a loading row, then fetches the next page after 3000
        // ms using the current lastID. The non-first-page branch of parseJsonResponse removes the
        // last element, expected to be this null, before adding rows. isAdded skips the fetch if
        // the fragment was removed during the delay.
        contactAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                contacts.add(null);
                contactAdapter.notifyItemInserted(contacts.size() - 1);
                final boolean[] load = {true};
                if(load[0]) {
                    load[0] = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) getContactRequest();
                            load[0] = true;
                        }
                    }, 3000);
                }
            }
        });

       emptyHolder.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               contentIsEmpty(false);
               ((UserArea)getActivity()).contentProgressBar.setVisibility(View.VISIBLE);
               // Setting lastID to 0 and isFirstTime restarts paging from the first page.
               isFirstTime = true;
               lastID = 0;
               getContactRequest();
           }
       });

        // The first creation fetches page one. Otherwise the list is rebuilt from stored JSON, and
        // it stays empty when nothing is stored.
        if(isFirstTime){
            lastID = 0;
            getContactRequest();
        }else{
            if(localObjStore!= null && localObjStore.length()>0){
                setLocalObjStore();
            }
        }
        return view;
    }

    /**
     * The result arrives later through parseJsonResponse, not as a return value. When offline, the
     * empty view and a dialog are shown, and Retry calls this method again.
     */
    private void getContactRequest(){
        if(checkNetworkConnection()) {
            if (!isLoading) {
                Intent serviceIntent = new Intent(getActivity(), NetService.class);
                serviceIntent.setAction("com.altanex.altanex.get_contact_request");
                serviceIntent.putExtra("lastID", String.valueOf(lastID));
                getActivity().startService(serviceIntent);
            }
        }else{
            contentIsEmpty(true);
            new AlertDialog.Builder(getContext())
                    .setTitle("Network error")
                    .setMessage("Failed to retrieve contact request from the server. Please check your network connection and try again.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            contentIsEmpty(false);
                            ((UserArea)getActivity()).contentProgressBar.setVisibility(View.VISIBLE);
                            getContactRequest();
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

    /**
     * Returns false when there is no active network at all or when it is not connected.
     */
    public boolean checkNetworkConnection() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), NetService.class);
        // Binding here is paired with the unbind in onStop, which runs whenever the bind was made,
        // connected yet or not.
        mServiceBound = getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds only if onStart's bind succeeded, and clears the flag so a second stop does not
        // unbind again.
        if (mServiceBound) {
            getActivity().unbindService(mServiceConnection);
            mServiceBound = false;
        }
    }

    /**
     * With addup true the value is added, otherwise it replaces the count; a first page of 10
     * gives 10, and a next page of 5 with addup gives 15.
     */
    public void setFound(int found,boolean addup){
        if(addup){
            this.found += found;
        }else{
            this.found = found;
        }
    }

    public int getFound(){
        return this.found;
    }

    public void setRefreshing(boolean status){
        refreshing = status;
    }

    public boolean getRefreshing(){
        return refreshing ;
    }

    /**
     * true shows the empty holder, hides the list and clears the subtitle; false shows the list.
     * Both branches hide the activity's progress bar, so the host activity must be a UserArea.
     */
    public void contentIsEmpty(boolean b){

        if(b){
            emptyHolder.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
            ((UserArea)getActivity()).contentProgressBar.setVisibility(View.GONE);
            ((UserArea)getActivity()).getSupportActionBar().setSubtitle("");
        }else{
            emptyHolder.setVisibility(View.GONE);
            ((UserArea)getActivity()).contentProgressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the whole list from localObjStore and sets found to its length. A null or empty
     * store shows the empty view instead.
     */
    private void setLocalObjStore(){
        try{
            if(localObjStore!= null ){
                JSONArray request = localObjStore;
                int contactCount = request.length();
                if(contactCount > 0){

                    contacts.clear();
                    setFound(contactCount,false);

                    for(int i=0;i<contactCount;i++){
                        JSONObject contactInfo = request.getJSONObject(i);
                        WebContact webContact = new WebContact();
                        // Ids are positions in the list, and parseButtonResponse later uses them
                        // as indexes into contacts.
                        webContact.setId(i);
                        webContact.setPhoto(contactInfo.get("pic").toString());
                        webContact.setName(contactInfo.get("name").toString());
                        webContact.setPhone(contactInfo.get("phone").toString());
                        webContact.setHref(contactInfo.get("href").toString());
                        webContact.setUserID(contactInfo.get("id").toString());
                        // Location is joined as state/country, for example "Lagos/Nigeria".
                        webContact.setLocation(contactInfo.get("state").toString()+"/"+contactInfo.get("country").toString());
                        webContact.setButtonType(contactInfo.getInt("buttonType"));
                        webContact.setButtonRequestType(contactInfo.getInt("type"));
                        // Grant-and-decline rows get two fixed button titles. Other rows take
                        // their single title from the "button" field.
                        if(webContact.getButtonRequestType() == Constant.BUTTON_GRANT_N_DECLINE){
                            webContact.setGrantButtonTitle("Grant");
                            webContact.setDeclineButtonTitle("Decline");
                        }else {
                            webContact.setButtonTitle(contactInfo.get("button").toString());
                        }
                        contacts.add(webContact);
                        // After the last row, the list is shown and the first page is marked done,
                        // so later responses append.
                        if(i>=contactCount-1){
                            contentIsEmpty(false);
                            isFirstTime = false;
                        }
                    }

                    // The adapter's loading flag is cleared 2000 ms after the data is set.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            contactAdapter.setLoading(false);
                        }
                    }, 2000);

                }else{
                    contentIsEmpty(true);
                }
            }else{
                contentIsEmpty(true);
            }

            contactAdapter.notifyDataSetChanged();
            UserArea userArea = (UserArea)getActivity();
            // The count picks the plural text only above 1: 2 gives "2 records found", while 1 or
            // 0 give "record found".
            userArea.getSupportActionBar().setSubtitle(String.valueOf(getFound())+(getFound()>1?" records found":" record found"));

        }catch (JSONException e){
            // If a row fails to parse, a first page falls back to the empty view. Otherwise the
            // last element is removed from the list.
            if(isFirstTime){
                contentIsEmpty(true);
            }else{
                contacts.remove(contacts.size()-1);
                contactAdapter.notifyItemRemoved(contacts.size());
                contactAdapter.notifyDataSetChanged();
            }

            Snackbar.make(getView(),"Contact Request not found.",Snackbar.LENGTH_LONG).show();

            e.printStackTrace();
        }

        // The spinner is stopped only when a swipe refresh started this load; success and failure
        // both reach this point.
        if(getRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            setRefreshing(false);
        }
    }

    @Override
    public void parseJsonResponse(JSONObject response) {

        // If either field is missing, the exception is only logged. setLocalObjStore then renders
        // whatever localObjStore already holds, which may be an earlier array or null.
        if(isFirstTime){
            try{
                lastID = response.getInt("lastID");
                localObjStore = response.getJSONArray("request");
            }catch (JSONException e){
                e.printStackTrace();
            }
            setLocalObjStore();

        }else{
            try{
                lastID = response.getInt("lastID");
                JSONArray request = response.getJSONArray("request");
                // Drops the trailing loading row added by onLoadMore before the new rows go in.
                contacts.remove(contacts.size()-1);
                contactAdapter.notifyItemRemoved(contacts.size());

                int contactCount = request.length();
                if(contactCount > 0){

                    // A later page adds its row count to the running total; an empty page leaves
                    // the count as it is.
                    setFound(contactCount,true);

                    for(int i=0;i<contactCount;i++){
                        JSONObject contactInfo = request.getJSONObject(i);
                        WebContact webContact = new WebContact();

                        webContact.setId(i);
                        webContact.setPhoto(contactInfo.get("pic").toString());
                        webContact.setName(contactInfo.get("name").toString());
                        webContact.setPhone(contactInfo.get("phone").toString());
                        webContact.setHref(contactInfo.get("href").toString());
                        webContact.setUserID(contactInfo.get("id").toString());
                        webContact.setLocation(contactInfo.get("state").toString()+"/"+contactInfo.get("country").toString());
                        webContact.setButtonType(contactInfo.getInt("buttonType"));
                        webContact.setButtonRequestType(contactInfo.getInt("type"));
                        if(webContact.getButtonRequestType() == Constant.BUTTON_GRANT_N_DECLINE){
                            webContact.setGrantButtonTitle("Grant");
                            webContact.setDeclineButtonTitle("Decline");
                        }else {
                            webContact.setButtonTitle(contactInfo.get("button").toString());
                        }
                        contacts.add(webContact);
                        // Appending the raw object keeps localObjStore matching the list, so a
                        // recreated view shows all loaded pages.
                        localObjStore.put(contactInfo);
                    }

                }
                // As on the first page, the loading flag is cleared 2000 ms later. This runs even
                // when the page was empty.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contactAdapter.setLoading(false);
                    }
                }, 2000);
                contactAdapter.notifyDataSetChanged();
                UserArea userArea = (UserArea)getActivity();
                userArea.getSupportActionBar().setSubtitle(String.valueOf(getFound())+(getFound()>1?" records found":" record found"));
            }catch (JSONException e){
                if(isFirstTime){
                    contentIsEmpty(true);
                }else{
                    // The loading row may be gone already; rows of this page parsed before the failure stay.
                    contacts.remove(null);
                    contactAdapter.notifyItemRemoved(contacts.size());
                    // The count follows the rows actually in the list after a partial page.
                    setFound(contacts.size(), false);
                    contactAdapter.notifyDataSetChanged();
                }
                Snackbar.make(getView(),"Remote Contact not found.",Snackbar.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

    }

    @Override
    public void parseStringResponse(String response) {
        // Server text responses are shown directly as a Snackbar message.
        Snackbar.make(getView(),response,Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void parseButtonResponse(int id, int buttonType,String response) {

        // A grant switches the row's request type to 3 and uses the server's reply as its button
        // title.
        if(buttonType == Constant.BUTTON_GRANT){
            //change button status.
            contacts.get(id).setButtonRequestType(3);
            contacts.get(id).setButtonTitle(response);
        }else if(buttonType == Constant.BUTTON_DECLINE){

            //delete from the list.
            contacts.remove(id);
            contactAdapter.notifyItemRemoved(id);
            setFound(contacts.size(),false);
        }else if(buttonType == Constant.BUTTON_NORMAL){

            // Only the exact reply "Contact revoked" (any case) removes the row; any other reply
            // becomes the new button title.
            if(response.equalsIgnoreCase("Contact revoked")){
                contacts.remove(id);
                contactAdapter.notifyItemRemoved(id);
                setFound(contacts.size(),false);
            }else{
                contacts.get(id).setButtonTitle(response);
            }

        }
        // The subtitle is refreshed in every branch, even when no button type matched.
        UserArea userArea = (UserArea)getActivity();
        userArea.getSupportActionBar().setSubtitle(String.valueOf(getFound())+(getFound()>1?" records found":" record found"));
    }

    @Override
    public void onErrorResponse() {
        // Any service error switches to the empty view, which can be tapped to retry.
        contentIsEmpty(true);
    }

    @Override
    public void toggleProgressBar() {

    }

    @Override
    public void refreshAdapter() {
        // Redraws every row from the current list, for changes made to contacts outside the paging
        // flow.
        contactAdapter.notifyDataSetChanged();
    }

    @Override
    public void logoutUser() {

    }

    /**
     * Resets paging so the response replaces the list rather than appending. setRefreshing lets
     * setLocalObjStore stop the spinner when the load finishes.
     */
    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        setRefreshing(true);
        isFirstTime = true;
        lastID = 0;
        getContactRequest();
    }
}
