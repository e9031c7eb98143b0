package com.altanex.altanex.Constants;

public class URLContract {

    public static final String WEB_VERSION_URL = "https://app-server.example/app/app.main";

    public static final String SYNC_SERVER_URL = "https://app-server.example/api/sync_contact";

    public static final String LOGIN_REQUEST_URL = "https://app-server.example/api/login.php";

    public static final String SIGN_UP_URL = "https://app-server.example/api/signup";

    public static final String STATE_LIST_URL = "https://app-server.example/api/state";

    public static final String FORGOT_PASS_URL = "https://app-server.example/app/access/forgot.php";

    public static final String PROFILE_UPDATE_URL = "https://app-server.example/api/profile";

    public static final String REMOTE_CONTACT_URL = "https://app-server.example/api/savedContact";

    public static final String NEAR_PEOPLE_URL = "https://app-server.example/api/near";

    public static final String CONTACT_REQUEST_URL = "https://app-server.example/api/contactRequest";

    public static final String NOTIFICATION_URL = "https://app-server.example/api/notification";

    public static final String CONTACT_URL = "https://app-server.example/api/contact";

    public static final String EXPLORE_URL = "https://app-server.example/api/explore";

    public static final String MAY_KNOW_URL = "https://app-server.example/api/mayKnow";

    /**
     * Ends with a slash so a picture file name can be appended directly.
     */
    public static final String PROFILE_PIC_URL = "https://app-server.example/app/uploads/picture/";

    /**
     * Ends with a slash like PROFILE_PIC_URL; the file name is appended to it.
     */
    public static final String COVER_PIC_URL = "https://app-server.example/app/uploads/cover/";
}
