package com.altanex.altanex.Db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Owns the local SQLite file holding the signed-in user and the phone's contacts; both tables are
 * found by phone number, not by row id.
 */
public class DbHelper extends SQLiteOpenHelper {

    //database version
    private static final int DATABASE_VERSION = 1;

    public static final String CREATE_USER_TABLE = "CREATE TABLE "+ DbContract.USER_TABLE + "("+
            DbContract.COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
            DbContract.COLUMN_FIRSTNAME+" CHAR(300) NOT NULL,"+
            DbContract.COLUMN_LASTNAME+" CHAR(300) NOT NULL,"+
            DbContract.COLUMN_PHONE+" CHAR(30) NOT NULL,"+
            DbContract.COLUMN_PRIVACY+" INT NOT NULL DEFAULT 0,"+
            DbContract.COLUMN_EMAIL+" CHAR(300) NOT NULL,"+
            DbContract.COLUMN_USERID+" CHAR(300) NOT NULL,"+
            DbContract.COLUMN_COUNTRY+" CHAR(300) NOT NULL,"+
            DbContract.COLUMN_STATE+" CHAR(300) NOT NULL,"+
            DbContract.COLUMN_GENDER+" CHAR(300) NOT NULL,"+
            DbContract.COLUMN_ABOUT+" TEXT,"+
            DbContract.COLUMN_PIC+" TEXT,"+
            DbContract.COLUMN_BG_PIC+" TEXT,"+
            DbContract.COLUMN_AGE+" CHAR(300) NOT NULL,"+
            DbContract.COLUMN_JOINED+" CHAR(300) NOT NULL,"+
            DbContract.COLUMN_TOKEN+" CHAR(600) NOT NULL"+
            ");";

    //create contact table
    private static final String CREATE_CONTACT_TABLE = "CREATE TABLE "+DbContract.CONTACT_TABLE+"("+
            DbContract.CONTACT_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
            DbContract.CONTACT_PHONE+" CHAR(50),"+
            DbContract.CONTACT_NAME+" CHAR(300),"+
            DbContract.CONTACT_PIC+" TEXT,"+
            DbContract.CONTACT_MEMBER+" INT NOT NULL DEFAULT 0,"+
            DbContract.SYNC_STATUS+" INT NOT NULL DEFAULT 0," +
            DbContract.INVITE_STATUS+" INT NOT NULL DEFAULT 0"+
            ");";

    private static final String DROP_USERS_TABLE = "DROP TABLE IF EXISTS "+DbContract.USER_TABLE;

    private static final String DROP_CONTACT_TABLE = "DROP TABLE IF EXISTS "+DbContract.CONTACT_TABLE;

    public DbHelper(Context context) {
        // Bumping DATABASE_VERSION runs onUpgrade, which wipes both tables.
        super(context, DbContract.DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created together, and onUpgrade relies on this to rebuild them.
        db.execSQL(CREATE_USER_TABLE);
        db.execSQL(CREATE_CONTACT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops both tables outright, so every local contact and the stored user
        // (including its token) is lost until fetched again.
        db.execSQL(DROP_USERS_TABLE);
        db.execSQL(DROP_CONTACT_TABLE);
        onCreate(db);
    }

    //save contact details into local sql database
    public void saveToLocalDatabase(String phone, String name,String profilePics, int memberShip,int syncStatus, SQLiteDatabase dataBase){

        //contentValues to hold records for insertion
        ContentValues contentValues = new ContentValues();

        //input phone number must not be null
        if(phone == null || phone.isEmpty()) return;

        // A null or empty phone returns above without writing anything, so every stored contact
        // has a phone.
        contentValues.put(DbContract.CONTACT_PHONE,phone); //phone number cannot be null

        //when name is null, the name is set to Unknown
        if(name == null ||name.isEmpty()){
            // Empty names are stored as "Unknown", never as null or "".
            name = "Unknown";
        }

        contentValues.put(DbContract.CONTACT_NAME,name);

        //profile picture for the contact
        if(profilePics != null){
            // Without a picture the column stays NULL; invite status is never set here and takes
            // its default of NOT_INVITED.
            contentValues.put(DbContract.CONTACT_PIC,profilePics);
        }

        contentValues.put(DbContract.CONTACT_MEMBER,memberShip);

        contentValues.put(DbContract.SYNC_STATUS,syncStatus);

        // The lookup uses this helper's own writable handle while the insert goes through the
        // caller's handle.
        SQLiteDatabase data = this.getWritableDatabase();
        Cursor cursor = data.rawQuery("SELECT * FROM "+DbContract.CONTACT_TABLE+" WHERE "+DbContract.CONTACT_PHONE+"=?",new String[]{phone});
        // If the phone already exists nothing is written; existing rows are changed only through
        // updateContactInfo or updateContactInfoNoPic.
        if(cursor.getCount() < 1){ //phone not found in the local database
            dataBase.insert(DbContract.CONTACT_TABLE,null,contentValues);
        }
        cursor.close();
    }

    //read from local database
    public Cursor readFromLocalDatabase(SQLiteDatabase database){
        // Membership and invite status are not in this projection; the caller must close the
        // returned cursor.
        String[] projection = {
                DbContract.CONTACT_ID,
                DbContract.CONTACT_PHONE,
                DbContract.CONTACT_NAME,
                DbContract.CONTACT_PIC,
                DbContract.SYNC_STATUS
        };

        //case-insensitive sort by contact name
        String sortOrder =
                "upper(" + DbContract.CONTACT_NAME + ") ASC";

        Cursor cursor = database.query(
                DbContract.CONTACT_TABLE,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );
        // Rows come back sorted case-insensitively by name, so "alice" sorts next to "Alice".
        return cursor;
    }

    //update data
    public void updateContactInfo(String name,String phone,String photoPath,int member,int syncStatus,SQLiteDatabase dataBase){
        //contentValues to hold records for insertion
        ContentValues contentValues = new ContentValues();

        //input phone number must not be null
        if(phone == null || phone.isEmpty()) return;

        //when name is null, the name is set to Unknown
        if(name == null ||name.isEmpty()){
            name = "Unknown";
        }

        contentValues.put(DbContract.CONTACT_NAME,name);

        //profile picture for the contact
        if(photoPath != null && !photoPath.isEmpty()){
            // A null or empty path leaves the stored picture unchanged rather than clearing it.
            contentValues.put(DbContract.CONTACT_PIC,photoPath);
        }

        contentValues.put(DbContract.CONTACT_MEMBER,member);

        contentValues.put(DbContract.SYNC_STATUS,syncStatus);

        // LIKE with no wildcards matches the exact phone, but a '%' or '_' inside phone would act
        // as a wildcard and could update several rows.
        String selection = DbContract.CONTACT_PHONE + " LIKE ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { phone };

        // Issue SQL statement.
        dataBase.update(DbContract.CONTACT_TABLE, contentValues, selection, selectionArgs);

    }

    //update local contact data without posting profile pic
    public void updateContactInfoNoPic(String name,String phone,int member,int syncStatus,SQLiteDatabase dataBase){
        //contentValues to hold records for insertion
        ContentValues contentValues = new ContentValues();

        //input phone number must not be null
        if(phone == null || phone.isEmpty()) return;

        //when name is null, the name is set to Unknown
        if(name == null ||name.isEmpty()){
            name = "Unknown";
        }

        // Same as updateContactInfo, except the picture column is never touched.
        contentValues.put(DbContract.CONTACT_NAME,name);

        contentValues.put(DbContract.CONTACT_MEMBER,member);

        contentValues.put(DbContract.SYNC_STATUS,syncStatus);

        String selection = DbContract.CONTACT_PHONE + " LIKE ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { phone };

        // Issue SQL statement.
        dataBase.update(DbContract.CONTACT_TABLE, contentValues, selection, selectionArgs);

    }

    //delete local contact
    public void deleteLocalContact(String phone){
        //open the database for writing
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        // Matches with "=" rather than LIKE. Android rejects a null bind argument, so phone must
        // not be null here.
        String selection = DbContract.CONTACT_PHONE + " = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { phone };
        // Issue SQL statement.
        sqLiteDatabase.delete(DbContract.CONTACT_TABLE, selection, selectionArgs);
    }

    //delete all user data
    public void logoutDeleteLocalData(){
        //open the database for writing
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        //delete contact data
        sqLiteDatabase.delete(DbContract.CONTACT_TABLE,null, null);

        //delete user data from the user sql table
        sqLiteDatabase.delete(DbContract.USER_TABLE,null, null);
    }

    //insert user data from the registration page into local sql database
    public void addUser(String firstName,String lastName,String phoneNumber,int privacy,String email,String userID,
                        String country,String state,String gender,String about,String profilePic,
                        String coverPix,String age, String joined,String token,SQLiteDatabase dataBase){

        //contentValues to hold records for insertion
        ContentValues contentValues = new ContentValues();

        // Every column except about and the two pictures is NOT NULL, so a null in any of them
        // makes the insert fail; insert() returns -1 instead of throwing.
        contentValues.put(DbContract.COLUMN_FIRSTNAME,firstName);

        contentValues.put(DbContract.COLUMN_LASTNAME,lastName);

        contentValues.put(DbContract.COLUMN_PHONE,phoneNumber);

        contentValues.put(DbContract.COLUMN_PRIVACY,privacy);

        contentValues.put(DbContract.COLUMN_EMAIL,email);

        contentValues.put(DbContract.COLUMN_USERID,userID);

        contentValues.put(DbContract.COLUMN_COUNTRY,country);

        contentValues.put(DbContract.COLUMN_STATE,state);

        contentValues.put(DbContract.COLUMN_GENDER,gender);

        contentValues.put(DbContract.COLUMN_ABOUT,about);

        //profile picture for the user
        contentValues.put(DbContract.COLUMN_PIC,profilePic);

        //cover picture for the user
        contentValues.put(DbContract.COLUMN_BG_PIC,coverPix);

        contentValues.put(DbContract.COLUMN_AGE,age);

        contentValues.put(DbContract.COLUMN_JOINED,joined);

        contentValues.put(DbContract.COLUMN_TOKEN,token);

        // The existence check uses this helper's handle while the insert uses the caller's handle.
        SQLiteDatabase data = this.getWritableDatabase();
        Cursor cursor = data.rawQuery("SELECT * FROM "+DbContract.USER_TABLE+" WHERE "+DbContract.COLUMN_PHONE+"=?",new String[]{phoneNumber});
        // An existing row with the same phone is left as it is, so calling this again with new
        // data changes nothing.
        if(cursor.getCount() < 1){ //user not found in local database. remember no two users can have same phone number
            dataBase.insert(DbContract.USER_TABLE,null,contentValues);
        }
        cursor.close();

    }

    //update user info
    public void updateUserInfo(String firstNames,String lastNames,String profilePicPath,String coverPicPath,String about,Integer privacy,String phone, SQLiteDatabase database){
        //contentValues to hold records for insertion
        ContentValues contentValues = new ContentValues();

        //input phone number must not be null
        if(phone == null || phone.isEmpty()) return;

        //firstname must not be null
        if(firstNames != null && !firstNames.isEmpty()){
            // Each field below is written only when given, and null or empty leaves the stored
            // value unchanged.
            contentValues.put(DbContract.COLUMN_FIRSTNAME,firstNames);
        }

        //lastname must not be null
        if(lastNames != null && !lastNames.isEmpty()){
            contentValues.put(DbContract.COLUMN_LASTNAME,lastNames);
        }

        //profile picture path must not be null
        if(profilePicPath != null && !profilePicPath.isEmpty()){
            contentValues.put(DbContract.COLUMN_PIC,profilePicPath);
        }

        //cover picture path must not be null
        if(coverPicPath != null && !coverPicPath.isEmpty()){
            contentValues.put(DbContract.COLUMN_BG_PIC,coverPicPath);
        }

        //about must not be null
        if(about != null && !about.isEmpty()){
            contentValues.put(DbContract.COLUMN_ABOUT,about);
        }

        //privacy must not be null
        if(privacy != null){
            // Privacy is an Integer so null can mean "leave unchanged"; 0 is still written.
            contentValues.put(DbContract.COLUMN_PRIVACY,privacy);
        }

        // If every optional field is null or empty, contentValues is empty and Android's update()
        // throws IllegalArgumentException.
        String selection = DbContract.COLUMN_PHONE + " LIKE ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { phone };
        // Issue SQL statement.
        database.update(DbContract.USER_TABLE, contentValues, selection, selectionArgs);
    }

    //read user info from the local database
    public Cursor readUserInfoFromLocalDatabase(SQLiteDatabase database){
        // Returns every user row with no ordering; the caller reads the first and must close the
        // cursor.
        String[] projection = {
                DbContract.COLUMN_FIRSTNAME,
                DbContract.COLUMN_LASTNAME,
                DbContract.COLUMN_PHONE,
                DbContract.COLUMN_EMAIL,
                DbContract.COLUMN_PIC,
                DbContract.COLUMN_BG_PIC,
                DbContract.COLUMN_USERID,
                DbContract.COLUMN_GENDER,
                DbContract.COLUMN_ABOUT,
                DbContract.COLUMN_COUNTRY,
                DbContract.COLUMN_STATE,
                DbContract.COLUMN_PRIVACY,
                DbContract.COLUMN_JOINED,
                DbContract.COLUMN_AGE,
                DbContract.COLUMN_TOKEN
        };

        Cursor cursor = database.query(
                DbContract.USER_TABLE,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        return cursor;
    }

    //get all the users record
    public ArrayList<HashMap<String, String>> getAllUsers() {
        // Reads the contacts table, not the user table; each map holds the keys "phone" and
        // "name".
        ArrayList<HashMap<String, String>> wordList = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase database = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM contacts";
        Cursor cursor = database.rawQuery(selectQuery, null);
        //loop through all rows and add to list
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("phone", cursor.getString(cursor.getColumnIndex(DbContract.CONTACT_PHONE)));
                map.put("name",cursor.getString(cursor.getColumnIndex(DbContract.CONTACT_NAME)));
                wordList.add(map);
            } while (cursor.moveToNext());
        }
        // Closing here also closes the connection this helper hands out to other callers.
        cursor.close();
        database.close();
        return wordList;
    }

    //check the sqlite database if there is any contact that has not been synced
    public int dbSyncCount(){
        // Counts contacts whose syncStatus is SYNC_STATUS_FAILED (0), including rows inserted
        // without an explicit status.
        int count = 0;
        SQLiteDatabase database = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM "+ DbContract.CONTACT_TABLE+" WHERE "+DbContract.SYNC_STATUS+" =?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(DbContract.SYNC_STATUS_FAILED)});
        count = cursor.getCount();
        cursor.close();
        database.close();
        return count;
    }

    //check if a phone number exist in the local database
    public int dbPhoneCheck(String phone){
        // Returns the number of rows with exactly this phone; saveToLocalDatabase keeps this at 0
        // or 1.
        int count = 0;
        SQLiteDatabase database = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM "+ DbContract.CONTACT_TABLE+" WHERE "+DbContract.CONTACT_PHONE+" =?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{phone});
        count = cursor.getCount();
        cursor.close();
        database.close();
        return count;
    }

    //get the count of the contacts stored in the sqlite database
    public int dbAllContactsCount(){
        int count = 0;
        SQLiteDatabase database = this.getWritableDatabase();

        //get all contacts
        String selectQuery = "SELECT * FROM "+ DbContract.CONTACT_TABLE;
        Cursor cursor = database.rawQuery(selectQuery, null);
        count = cursor.getCount();
        cursor.close();
        database.close();
        return count;
    }

    //compose all contacts into json array for sync
    public String composeJSONfromSQLite(){
        // Builds a JSON array like
        // [{"contactPhone":"5551234","contactName":"Ann","contactStatus":"0"}]; the status comes
        // out as a string because it is read with getString.
        ArrayList<HashMap<String, String>> wordList;
        wordList = new ArrayList<HashMap<String, String>>();
        String selectQuery = "SELECT * FROM contacts";
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        //looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("contactPhone", cursor.getString(cursor.getColumnIndex(DbContract.CONTACT_PHONE)));
                map.put("contactName", cursor.getString(cursor.getColumnIndex(DbContract.CONTACT_NAME)));
                map.put("contactStatus",cursor.getString(cursor.getColumnIndex(DbContract.SYNC_STATUS)));
                wordList.add(map);
            } while (cursor.moveToNext());
        }
        // An empty table gives "[]".
        cursor.close();
        database.close();

        Gson gson = new GsonBuilder().create();
        //Use GSON to serialize Array List to JSON
        return gson.toJson(wordList);
    }

    //compose all contacts from sqlite for automatic sync (the status flag has been removed while composing)
    public String composeJSONforAutoSync(){
        // Same rows as composeJSONfromSQLite but with keys "phone" and "name" only, e.g.
        // [{"phone":"5551234","name":"Ann"}].
        ArrayList<HashMap<String, String>> wordList;
        wordList = new ArrayList<HashMap<String, String>>();
        String selectQuery = "SELECT * FROM contacts";
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        //looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("phone", cursor.getString(cursor.getColumnIndex(DbContract.CONTACT_PHONE)));
                map.put("name", cursor.getString(cursor.getColumnIndex(DbContract.CONTACT_NAME)));
                wordList.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        Gson gson = new GsonBuilder().create();
        //Use GSON to serialize Array List to JSON
        return gson.toJson(wordList);
    }

    //compose basic user info from sqlite for automatic login
    public String composeJSONForAutoLogin(){
        // Gives one entry per user row with keys "phone", "email" and "userId"; an empty user
        // table gives "[]".
        ArrayList<HashMap<String, String>> wordList;
        wordList = new ArrayList<HashMap<String, String>>();
        String selectQuery = "SELECT * FROM user";
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        //looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("phone", cursor.getString(cursor.getColumnIndex(DbContract.COLUMN_PHONE)));
                map.put("email", cursor.getString(cursor.getColumnIndex(DbContract.COLUMN_EMAIL)));
                map.put("userId", cursor.getString(cursor.getColumnIndex(DbContract.COLUMN_USERID)));
                wordList.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        Gson gson = new GsonBuilder().create();
        //Use GSON to serialize Array List to JSON
        return gson.toJson(wordList);
    }

    //update invite status
    public void updateInviteRecord(String phone,int status,SQLiteDatabase database){

        // Only the invite flag changes; name, picture and membership stay as they are.
        ContentValues contentValues = new ContentValues();
        contentValues.put(DbContract.INVITE_STATUS,status);

        // LIKE matching, so '%' or '_' in phone acts as a wildcard as in updateContactInfo.
        String selection = DbContract.CONTACT_PHONE + " LIKE ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { phone };

        // Issue SQL statement.
        database.update(DbContract.CONTACT_TABLE, contentValues, selection, selectionArgs);
    }

    //read record of non members
    public Cursor readRecordOfNonMember(SQLiteDatabase database){

        // Only contacts with membership 0 are returned; this is the list that can be invited.
        String selection = DbContract.CONTACT_MEMBER+" = ?";
        String[] selectionArgs = { String.valueOf(DbContract.NOT_MEMBER) };

        String[] projection = {
                DbContract.CONTACT_ID,
                DbContract.CONTACT_PHONE,
                DbContract.CONTACT_NAME,
                DbContract.CONTACT_PIC,
                DbContract.INVITE_STATUS
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder =
                "upper(" + DbContract.CONTACT_NAME + ") ASC";

        Cursor cursor = database.query(
                DbContract.CONTACT_TABLE,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );
        // Sorted case-insensitively by name; the caller must close the cursor.
        return cursor;
    }
}
