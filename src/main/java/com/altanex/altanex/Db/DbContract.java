package com.altanex.altanex.Db;

public class DbContract {

    //local database name
    public static final String DATABASE_NAME = "altaNexDb";

    //local contact table name
    public static final String CONTACT_TABLE = "contacts";

    //column names for contact table
    public static final String CONTACT_ID = "id";
    /**
     * Contacts use "id" as their key column, while the user table uses COLUMN_ID ("_id").
     */
    public static final String CONTACT_PHONE = "contactPhone";
    public static final String CONTACT_NAME = "contactName";
    public static final String CONTACT_MEMBER = "membership";
    public static final String CONTACT_PIC = "contactPhoto";
    public static final String SYNC_STATUS = "syncStatus";
    public static final String INVITE_STATUS = "inviteStatus";

    /**
     * 0 is also the column default, so a row inserted without a sync status counts as not synced
     * and is picked up by dbSyncCount.
     */
    public static final int SYNC_STATUS_FAILED = 0; //when a new contact is saved locally but not synced
    public static final int SYNC_STATUS_OK = 1;     //when a contact has successfully been synced with the sever
    /**
     * NOT_MEMBER and NOT_INVITED are 0, matching the column defaults in DbHelper, so new rows
     * start as non-member and not invited.
     */
    public static final int MEMBER = 1;
    public static final int NOT_MEMBER = 0;
    public static final int NOT_INVITED = 0;
    public static final int INVITED = 1;

    //local user table name
    public static final String USER_TABLE = "user";

    //column id
    public static final String COLUMN_ID = "_id";

    //column names for users table
    public static final String COLUMN_USERID = "userID";
    public static final String COLUMN_FIRSTNAME = "firstName";
    public static final String COLUMN_LASTNAME = "lastName";
    /**
     * Phone number is how DbHelper finds the user row for duplicate checks and updates.
     */
    public static final String COLUMN_PHONE = "phoneNumber";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_PRIVACY = "phonePrivacy";
    public static final String COLUMN_COUNTRY = "country";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_GENDER = "gender";
    public static final String COLUMN_AGE = "age";
    public static final String COLUMN_JOINED = "dateJoined";
    public static final String COLUMN_PIC = "profilePic";
    public static final String COLUMN_ABOUT = "about";
    public static final String COLUMN_BG_PIC = "coverPic";
    public static final String COLUMN_TOKEN = "token";
}
