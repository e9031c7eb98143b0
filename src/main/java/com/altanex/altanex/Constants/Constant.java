/*
 * Shared constants: a credential string, integer codes for privacy, contact requests, buttons,
 * gender and notification kinds, and string action names for sync and profile updates. Several
 * groups reuse the same numbers, so a code only has meaning within the group it is compared
 * against.
 */
package com.altanex.altanex.Constants;

public class Constant {

    /**
     * Username and password are joined with a colon between them.
     */
    public static final String SERVER_CREDENTIAL = "YOUR_USERNAME"+":"+"YOUR_PASSWORD";

    public static final Integer STATE_PUBLIC = 0;
    public static final Integer STATE_PRIVATE = 1;

    public static final String SYNC_SINGLE = "sync_single";
    public static final String SYNC_MULTI = "sync_multi";

    public static final Integer REQUEST_CONTACT = 0;
    public static final Integer SAVE_CONTACT = 1;

    /**
     * SAVED_CONTACT and REQUEST_CONTACT are both 0, so these two groups cannot be told apart by
     * value alone.
     */
    public static final Integer SAVED_CONTACT = 0;
    public static final Integer REQUEST_PENDING = 1;

    public static final Integer BUTTON_REQUEST = 1;
    public static final Integer BUTTON_GRANT_N_DECLINE = 2;

    /**
     * REQUEST_GRANT shares 2 with BUTTON_GRANT_N_DECLINE and BUTTON_DECLINE.
     */
    public static final Integer REQUEST_GRANT = 2;
    public static final Integer REQUEST_DECLINE = 3;
    public static final Integer CONTACT_REVOKE = 4;

    public static final Integer BUTTON_GRANT = 1;
    public static final Integer BUTTON_DECLINE = 2;
    public static final Integer BUTTON_NORMAL = 3;

    /**
     * Same value as STATE_PRIVATE (1).
     */
    public static final Integer PRIVATE_ACCOUNT = 1;

    public static final Integer MALE = 1;
    public static final Integer FEMALE = 2;

    public static final String INVITATION_MSG = "Hi, I downloaded WhatsApp Finder, it helps me find my old time friends on WhatsApp. Download link -- https://app-server.example/download";

    /**
     * The update and get action names are strings, not integer codes.
     */
    public static final String UPDATE_PROFILE_PIC = "updateProfilePic";
    public static final String UPDATE_COVER_PIC = "updateCoverPic";
    public static final String UPDATE_USER_INFO = "updateProfileInfo";
    public static final String UPDATE_PRIVACY = "updatePrivacy";
    public static final String GET_XUSER_INFO = "getXuserInfo";
    public static final String GET_USER_INFO = "getUserInfo";

    public static final Integer CONTACT_NOTIFICATION = 1;
    public static final Integer REQUEST_NOTIFICATION = 2;
}
