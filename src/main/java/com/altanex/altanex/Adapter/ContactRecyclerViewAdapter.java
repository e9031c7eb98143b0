/*
 * Backs a RecyclerView of WebContact rows with endless scrolling. A null list entry is drawn as a
 * spinner row, and every other entry as a contact card with an avatar and action buttons. The
 * constructor attaches a scroll listener that toggles the host's floating button. When the user
 * nears the end, the listener sets isLoading and asks the OnLoadMoreListener for more, and the
 * caller must then call setLoading(false), or no further loads fire. Button taps start NetService
 * with an intent describing the contact request, while tapping a name opens a profile or offers an
 * SMS invite. The host must be a UserArea and the RecyclerView must already have a
 * LinearLayoutManager.
 */
package com.altanex.altanex.Adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.altanex.altanex.Activity.UserArea;
import com.altanex.altanex.Constants.URLContract;
import com.altanex.altanex.Constants.Constant;
import com.altanex.altanex.Db.DbContract;
import com.altanex.altanex.Db.DbHelper;
import com.altanex.altanex.Interface.OnLoadMoreListener;
import com.altanex.altanex.Model.WebContact;
import com.altanex.altanex.R;
import com.altanex.altanex.Utility.CircleTransform;
import com.altanex.altanex.WebService.NetService;

import java.util.List;

public class ContactRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns these view types and onCreateViewHolder matches them. A null list
     * entry maps to VIEW_TYPE_LOADING.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private boolean status[];
    private List<WebContact> contacts;
    private Activity activity;
    /**
     * Refreshed from the layout manager on every scroll event and read only inside onScrolled.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Starts true, so no load-more fires until the caller first calls setLoading(false).
     */
    private boolean isLoading = true;
    /**
     * How many rows from the end the last visible row may be before a load is requested.
     */
    private int visibleThreshold = 5;
    private OnLoadMoreListener onLoadMoreListener;

    public ContactRecyclerViewAdapter(RecyclerView recyclerView, List<WebContact> contacts, Activity activity) {
        this.contacts = contacts;
        this.activity = activity;

        // Cast at construction, so the RecyclerView must already have a LinearLayoutManager; any
        // other manager type throws ClassCastException here.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                .getLayoutManager();

        recyclerView
                .addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView,
                                           int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // Scrolling up (negative dy) shows the floating button only on the explore
                        // and may-know tabs, and scrolling down hides it on any tab. The cast
                        // requires the activity to be a UserArea.
                        if (dy < 0 && (UserArea.CURRENT_TAG.equalsIgnoreCase(UserArea.TAG_EXPLORE) || (UserArea.CURRENT_TAG.equalsIgnoreCase(UserArea.TAG_MAY_KNOW)))){
                            ((UserArea)activity).fab.show();
                        }
                        else if (dy > 0){
                            ((UserArea)activity).fab.hide();
                        }

                        totalItemCount = linearLayoutManager.getItemCount();
                        lastVisibleItem = linearLayoutManager
                                .findLastVisibleItemPosition();
                        // Example: with 20 items and the last visible row at position 15, 15 >= 20
                        // - 5, so a load is requested; at position 14 it is not. Setting loading
                        // to true before onLoadMore stops the scroll events that follow from
                        // requesting the same page again.
                        if (!isLoading
                                && lastVisibleItem >= totalItemCount - visibleThreshold) {
                            if (onLoadMoreListener != null) {
                                setLoading(true);
                                onLoadMoreListener.onLoadMore();
                            }
                        }
                    }
                });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.onLoadMoreListener = mOnLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the loading row; every other entry is a contact.
        return contacts.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a view type other than these two, and getItemViewType never returns
        // one.
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == this.VIEW_TYPE_ITEM){
            View view = LayoutInflater.from(activity).inflate(R.layout.contact_list_item, parent, false);
            viewHolder = new UserViewHolder(view);
        }
        else if (viewType == this.VIEW_TYPE_LOADING){
            View view = LayoutInflater.from(activity).inflate(R.layout.item_loading, parent, false);
            viewHolder = new LoadingViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch goes by holder class, so the list entry is read only for contact rows and the
        // null loading entry is never touched.
        if (holder instanceof UserViewHolder){

            final WebContact contact = contacts.get(position);
            final UserViewHolder userViewHolder = (UserViewHolder) holder;
            userViewHolder.name.setText(contact.getName());
            userViewHolder.phone.setText(contact.getPhone());
            userViewHolder.location.setText(contact.getLocation());

            // Rows awaiting the user's answer show the grant and decline pair instead of the
            // single contact button. Both visibilities are set in each branch because a recycled
            // holder keeps the state from its previous contact.
            if (contact.getButtonRequestType() == Constant.BUTTON_GRANT_N_DECLINE){
                userViewHolder.contactBtn.setVisibility(View.GONE);
                userViewHolder.requestBtnHolder.setVisibility(View.VISIBLE);

                userViewHolder.grantBtn.setText(contact.getGrantButtonTitle());
                userViewHolder.declineBtn.setText(contact.getDeclineButtonTitle());
            }
            else{
                userViewHolder.contactBtn.setVisibility(View.VISIBLE);
                userViewHolder.requestBtnHolder.setVisibility(View.GONE);

                userViewHolder.contactBtn.setText(contact.getButtonTitle());

                // The title text decides the styling: a title containing pending, requested or
                // saved, in any case, gets the secondary background and light text.
                // Context.getDrawable needs API 21, so older devices keep the button's current
                // background and only the text color changes.
                if (contact.getButtonTitle().toLowerCase().contains("pending") || contact.getButtonTitle().toLowerCase().contains("requested") || contact.getButtonTitle().toLowerCase().contains("saved")){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        userViewHolder.contactBtn.setBackground(activity.getDrawable(R.drawable.contact_button_background_secondary));
                    }
                    userViewHolder.contactBtn.setTextColor(activity.getResources().getColor(R.color.colorPrimaryLight));
                }
                else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        userViewHolder.contactBtn.setBackground(activity.getDrawable(R.drawable.contact_button_background));
                    }
                    userViewHolder.contactBtn.setTextColor(activity.getResources().getColor(R.color.colorGray));
                }
            }

            // Loading a server photo needs a non-empty value that does not contain "default" and
            // does contain an image extension. Anything else gets the bundled unisex avatar.
            if (contact.getPhoto() != null && !contact.getPhoto().isEmpty() && !contact.getPhoto().contains("default")
                    && (contact.getPhoto().contains(".png") || contact.getPhoto().contains(".jpg") || contact.getPhoto().contains(".jpeg") || contact.getPhoto().contains(".gif"))){
                String imageURL = contact.getPhoto();
                // Backslashes are normalized first so the prefix strip below also matches
                // backslash-separated paths. For example "uploads\\picture\\a.jpg" becomes
                // "uploads/picture/a.jpg", then "a.jpg", then PROFILE_PIC_URL + "a.jpg".
                imageURL = imageURL.replace("\\", "/");
                imageURL = imageURL.replace("uploads/picture/", "");
                imageURL = URLContract.PROFILE_PIC_URL+imageURL;
                Glide.with(activity).load(imageURL).crossFade().thumbnail(0.5f).bitmapTransform(new CircleTransform(activity)).diskCacheStrategy(DiskCacheStrategy.ALL).into(userViewHolder.photo);
            }
            else{
                Glide.with(activity).load(R.drawable.unisex).crossFade().thumbnail(0.5f).bitmapTransform(new CircleTransform(activity)).diskCacheStrategy(DiskCacheStrategy.ALL).into(userViewHolder.photo);
            }

            // Listeners are set again on each bind and replace the old ones, so a recycled holder
            // always acts on the contact it currently shows.
            userViewHolder.name.setOnClickListener(new View.OnClickListener(){
                @SuppressLint("ResourceType")
                @Override
                public void onClick(View view) {
                    // An empty href, or one containing "#", is treated as a contact without an
                    // account, and the snackbar's Invite action sends an SMS through inviteUser.
                    // Otherwise the floating button is hidden and the profile is opened by user
                    // ID.
                    if (contact.getHref().equals("") || contact.getHref().contains("#")){
                        Snackbar.make(view, contact.getName() + " does not have a WhatsApp Finder account.", Snackbar.LENGTH_LONG)
                                .setAction("Invite", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        inviteUser(contact.getName(),contact.getPhone());
                                    }})
                                .show();
                    }
                    else{
                        ((UserArea)activity).fab.hide();
                        ((UserArea)activity).loadXuserProfile(contact.getUserID());
                    }
                }
            });

            userViewHolder.contactBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Connectivity is checked at tap time. With no network, only the error dialog
                    // appears and no service is started.
                    if (checkNetworkConnection()){
                        Intent intent = new Intent(activity, NetService.class);
                        intent.setAction("com.altanex.altanex.contact_people");
                        // indexOf runs when the button is tapped, not when it is bound, so the
                        // index reflects the contact's current place in the list, matched through
                        // equals. It is -1 if the contact has since been removed.
                        intent.putExtra("buttonID", contacts.indexOf(contact));
                        intent.putExtra("buttonType", Constant.BUTTON_NORMAL);
                        // A BUTTON_REQUEST contact with request type 3 gets CONTACT_REVOKE, any
                        // other BUTTON_REQUEST contact gets REQUEST_CONTACT, and every other
                        // button type gets SAVE_CONTACT.
                        intent.putExtra("requestType", contact.getButtonType() == Constant.BUTTON_REQUEST ? /*Revoke contact request*/contact.getButtonRequestType() == 3 ? Constant.CONTACT_REVOKE : /*Request contact*/Constant.REQUEST_CONTACT : /*Save contact*/Constant.SAVE_CONTACT);
                        intent.putExtra("requestURL", URLContract.CONTACT_URL);
                        intent.putExtra("userID", contact.getUserID());
                        activity.startService(intent);
                    }
                    else{
                        new AlertDialog.Builder(activity)
                                .setTitle("Network error")
                                .setMessage("Request failed. Please check your network connection and try again.")
                                .setNegativeButton("Ok", null)
                                .create().show();
                    }
                }
            });

            userViewHolder.grantBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkNetworkConnection()){
                        // Uses the same extras as the contact button, with the button type and
                        // request type fixed to the grant values.
                        Intent intent = new Intent(activity, NetService.class);
                        intent.setAction("com.altanex.altanex.contact_people");
                        intent.putExtra("buttonID", contacts.indexOf(contact));
                        intent.putExtra("buttonType", Constant.BUTTON_GRANT);
                        intent.putExtra("requestType", Constant.REQUEST_GRANT);
                        intent.putExtra("requestURL", URLContract.CONTACT_URL);
                        intent.putExtra("userID", contact.getUserID());
                        activity.startService(intent);
                    }
                    else{
                        new AlertDialog.Builder(activity)
                                .setTitle("Network error")
                                .setMessage("Request failed. Please check your network connection and try again.")
                                .setNegativeButton("Ok", null)
                                .create().show();
                    }
                }
            });

            userViewHolder.declineBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkNetworkConnection()){
                        // Uses the same extras again, with the button type and request type fixed
                        // to the decline values.
                        Intent intent = new Intent(activity, NetService.class);
                        intent.setAction("com.altanex.altanex.contact_people");
                        intent.putExtra("buttonID", contacts.indexOf(contact));
                        intent.putExtra("buttonType", Constant.BUTTON_DECLINE);
                        intent.putExtra("requestType", Constant.REQUEST_DECLINE);
                        intent.putExtra("requestURL", URLContract.CONTACT_URL);
                        intent.putExtra("userID", contact.getUserID());
                        activity.startService(intent);
                    }
                    else{
                        new AlertDialog.Builder(activity)
                                .setTitle("Network error")
                                .setMessage("Request failed. Please check your network connection and try again.")
                                .setNegativeButton("Ok", null)
                                .create().show();
                    }
                }
            });
        }
        else if (holder instanceof LoadingViewHolder){
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The loading row has no data to bind and only needs an endless spinner.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return (contacts == null) ? 0 : contacts.size();
    }

    /**
     * Call with false once the newly loaded rows are in the list, to re-arm the scroll trigger.
     */
    public void setLoading(boolean loading){
        isLoading = loading;
    }

    /**
     * Holds the views of contact_list_item, so they are looked up once per holder instead of on
     * every bind.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        public TextView name, phone, location;
        public ImageView photo;
        public Button contactBtn, grantBtn, declineBtn;
        public LinearLayout requestBtnHolder;

        public UserViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_name);
            phone = view.findViewById(R.id.tv_phone);
            location = view.findViewById(R.id.tv_location);
            photo = view.findViewById(R.id.u_Pic);
            contactBtn = view.findViewById(R.id.contactBtn);
            requestBtnHolder = view.findViewById(R.id.requestBtnHolder);
            grantBtn = view.findViewById(R.id.grantBtn);
            declineBtn = view.findViewById(R.id.declineBtn);
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder{
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar1);
        }
    }

    public void inviteUser(String name, String phone){
        SmsManager smsManager = SmsManager.getDefault();

        // Only a PERMISSION_DENIED result stops the send here, and nothing in this method asks the
        // user for the permission.
        if(ContextCompat.checkSelfPermission(activity, android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED){
            Toast.makeText(activity, "Permission to send SMS denied.", Toast.LENGTH_SHORT).show();
        }
        else{
            String theMsg = "Hi, I downloaded WhatsApp Finder, it helps me find my old time friends on WhatsApp. Download link -- https://download.example/app";
            // No sent or delivery intents are passed, so nothing reports the outcome. The toast
            // below only means the message was handed to SmsManager.
            smsManager.sendTextMessage(phone, null, theMsg, null, null);

            // The record is written only after sendTextMessage returns without throwing.
            DbHelper dbHelper = new DbHelper(activity);
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            dbHelper.updateInviteRecord(phone, DbContract.INVITED, database);

            Toast toast = Toast.makeText(activity, "An invitation has been sent to "+name, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected. This does not
     * show that the server is reachable.
     */
    public boolean checkNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean isConnected = false;
        if (networkInfo != null && networkInfo.isConnected())
            isConnected = true;
        return isConnected;
    }
}
