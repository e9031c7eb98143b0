/*
 * Lists contacts that the local database marks as non-members and lets the user invite them.
 * Invites go one at a time through the system share sheet, or all at once by SMS.
 * readRecordOfNonMember and swipeRefresh both rebuild mInviteList from the same DbHelper query,
 * set the toolbar subtitle to the row count and notify the adapter built on that list;
 * swipeRefresh also stops the pull-to-refresh spinner. Both invite paths mark phones as
 * DbContract.INVITED in the database and then reload the list. The bulk path reads and sends on a
 * background task and posts its completion back to the UI thread.
 */
package com.altanex.altanex.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.altanex.altanex.Adapter.InviteListAdapter;
import com.altanex.altanex.Db.DbContract;
import com.altanex.altanex.Db.DbHelper;
import com.altanex.altanex.Model.Invitation;
import com.altanex.altanex.R;

import java.util.ArrayList;

public class InviteFriends extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * The adapter is built on this list, and item clicks index into it by position. It must be
     * refilled and followed by notifyDataSetChanged whenever rows change.
     */
    ArrayList<Invitation> mInviteList = new ArrayList<>();
    private ListView lvInvite;
    private InviteListAdapter adapter;
    /**
     * Used only by inviteUser. The other methods open their own local DbHelper and close it when
     * done.
     */
    DbHelper dbHelper = new DbHelper(this);
    ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_activity);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Invite Friends");

        swipeRefreshLayout = findViewById(R.id.invite_refresh_layout);
        // This activity is the refresh listener, so a pull calls onRefresh, which calls
        // swipeRefresh.
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {

            }
        });

        //Set progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Sending messages, this might take some time for a long list of contacts. Please wait...");
        progressDialog.setCancelable(false);

        lvInvite = findViewById(R.id.invite_listView);
        adapter = new InviteListAdapter(this, mInviteList);
        lvInvite.setAdapter(adapter);

        lvInvite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position i is used directly as an index into mInviteList, the list
                // given to the adapter.
                inviteUser(mInviteList.get(i).getPhone());
            }
        });

        //Display all contacts whose accounts don't exist on WhatsApp Finder in the database
        readRecordOfNonMember();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the invite_all item that onOptionsItemSelected routes to
        // inviteAll.
        getMenuInflater().inflate(R.menu.invite_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            this.finish();
        }
        // The two ids are checked in separate ifs, and both fall through to the superclass call.
        if (item.getItemId() == R.id.invite_all){
            inviteAll();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the non-member query on the calling thread and reads each row's columns by name: id,
     * contactPhone, contactName, contactPhoto and inviteStatus.
     */
    private void readRecordOfNonMember(){
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = dbHelper.readRecordOfNonMember(database);
        int totalConNum =0;

        int id, invites;
        String  contactPhone, contactName, contactPic;
        // Cleared before reading, so repeated calls replace the rows instead of appending to them.
        mInviteList.clear();

        while (cursor.moveToNext()){
            id = cursor.getInt(cursor.getColumnIndex("id"));
            contactPhone = cursor.getString(cursor.getColumnIndex("contactPhone"));
            contactName = cursor.getString(cursor.getColumnIndex("contactName"));
            contactPic = cursor.getString(cursor.getColumnIndex("contactPhoto"));
            invites = cursor.getInt(cursor.getColumnIndex("inviteStatus"));

            mInviteList.add(new Invitation(id, contactName, contactPhone, contactPic, invites));

            totalConNum ++;
        }
        cursor.close();
        dbHelper.close();

        // The subtitle wording depends on the count: 0 gives "0 contact", 1 gives "1 contact" and
        // 2 gives "2 contacts".
        if (totalConNum > 1){
            getSupportActionBar().setSubtitle(totalConNum+" contacts");
        }else {
            getSupportActionBar().setSubtitle(totalConNum+" contact");
        }
        // Must come after the refill so the ListView redraws from the new contents.
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs the same query and list rebuild as readRecordOfNonMember. It also stops the refresh
     * spinner and shows a toast once the last row has been added.
     */
    public void swipeRefresh(){
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = dbHelper.readRecordOfNonMember(database);
        int id, invites;
        String  contactPhone, contactName, contactPic;
        int totalConNum = 0;
        // The count is taken before the loop so the loop can tell when it has reached the last
        // row.
        int totalCount = cursor.getCount();
        mInviteList.clear();

        while (cursor.moveToNext()){
            id = cursor.getInt(cursor.getColumnIndex("id"));
            contactPhone = cursor.getString(cursor.getColumnIndex("contactPhone"));
            contactName = cursor.getString(cursor.getColumnIndex("contactName"));
            contactPic = cursor.getString(cursor.getColumnIndex("contactPhoto"));
            invites = cursor.getInt(cursor.getColumnIndex("inviteStatus"));

            mInviteList.add(new Invitation(id, contactName, contactPhone, contactPic, invites));
            totalConNum ++;
            // With 3 rows, totalCount is 3 and this fires once, after the third row is added. The
            // subtitle and adapter are updated only after the loop.
            if(totalConNum == totalCount){
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(InviteFriends.this, "Refreshed.", Toast.LENGTH_SHORT).show();
            }
        }
        cursor.close();
        dbHelper.close();

        //Nothing was loaded, so the loop never stopped the refresh indicator
        if (totalConNum == 0){
            swipeRefreshLayout.setRefreshing(false);
        }

        if (totalConNum>1){
            getSupportActionBar().setSubtitle(totalConNum+" contacts");
        }else {
            getSupportActionBar().setSubtitle(totalConNum+" contact");
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens a chooser for a plain-text share with a fixed subject and message. The contact's phone
     * is not put in the intent, so the user picks the recipient in the chosen app. The row is
     * marked invited as soon as the chooser starts, whether or not anything is sent.
     */
    private void inviteUser(String phone){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Download WhatsApp Finder");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Hi, I downloaded WhatsApp Finder, it helps me find my old time friends on WhatsApp. Download link -- https://download-link.example/invite");
        startActivity(Intent.createChooser(sharingIntent, "Invite via..."));

        //Update the record of the selected contact in the local database and reload/refresh the display.
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        dbHelper.updateInviteRecord(phone, DbContract.INVITED, database);
        readRecordOfNonMember();
    }

    /**
     * Sends the fixed invitation text by SMS to every non-member row and marks each one invited.
     * The cursor is opened here on the UI thread but read and closed on the background task. In
     * the two early-exit branches it is closed here instead.
     */
    private void inviteAll(){
        DbHelper dbHelper = new DbHelper(this);
        final SQLiteDatabase database = dbHelper.getReadableDatabase();
        final Cursor cursor = dbHelper.readRecordOfNonMember(database);

        // The count is taken up front. Zero leads to the last branch, and the background loop
        // compares against it to find its final row.
        final int size = cursor.getCount();

        if (size > 0){
            // Only checks the permission and never requests it, so a user who has not granted
            // SEND_SMS gets the denial toast.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED){
                //Show progress indicator
                progressDialog.show();

                // AsyncTask.execute runs the Runnable off the UI thread, so sending many messages
                // does not block the screen. UI work from inside it goes through runOnUiThread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        int totalConNum=0;
                        String contactPhone;
                        while (cursor.moveToNext()){
                            contactPhone = cursor.getString(cursor.getColumnIndex("contactPhone"));
                            // sendTextMessage is given null sent and delivery intents, so no
                            // per-message result comes back. The final toast counts messages
                            // handed to the SMS manager, not messages delivered.
                            SmsManager smsManager = SmsManager.getDefault();
                            smsManager.sendTextMessage(contactPhone, null, "Hi, I downloaded WhatsApp Finder, it helps me find my old time friends on WhatsApp. Download link -- https://download-link.example/invite", null, null);
                            dbHelper.updateInviteRecord(contactPhone, DbContract.INVITED, database);
                            totalConNum++;
                            // Fires once, on the last row. With 5 rows, after the fifth send
                            // totalConNum equals size and the completion is posted. The count is
                            // copied into a final local because the inner Runnable can only
                            // capture effectively final values.
                            if (totalConNum == size){
                                final int finalTotalConNum = totalConNum;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.hide();

                                        //Refresh the contacts displayed
                                        readRecordOfNonMember();
                                        Toast.makeText(InviteFriends.this, "Invitation sent successfully to " + finalTotalConNum +" contacts.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        // Closed on the background thread after the loop, once every row has been
                        // read.
                        cursor.close();
                        dbHelper.close();
                    }
                });


            }else {
                cursor.close();
                dbHelper.close();
                Toast.makeText(getApplicationContext(), "Permission to send SMS denied.", Toast.LENGTH_LONG).show();
            }
        }else {
            cursor.close();
            dbHelper.close();
            Toast.makeText(this, "There are no contacts to invite.", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onRefresh() {
        // Turns the spinner on here, because swipeRefresh only turns it off once loading ends.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefresh();
    }
}
