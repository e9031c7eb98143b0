/*
 * Builds every server address from one base, SERVER_URL, taken from the system property
 * "altanex.server" when it is set. All fields are static finals computed when the class loads, so
 * the property must be set before this class is first touched; setting it later changes nothing.
 */
package com.altanex.altanex.Constants;

public class URLContract {

    /**
     * The web server every address below starts with. The system property "altanex.server"
     * points the app at another host, such as a stand-in on this machine.
     */
    public static final String SERVER_URL = System.getProperty("altanex.server", "https://app-server.example");

    /**
     * Each endpoint is the base plus a path starting with "/", so a base ending in "/" would give
     * a double slash.
     */
    public static final String WEB_VERSION_URL = SERVER_URL + "/app/app.main";

    public static final String SYNC_SERVER_URL = SERVER_URL + "/api/sync_contact";

    /**
     * Only the login and forgot-password paths end in ".php".
     */
    public static final String LOGIN_REQUEST_URL = SERVER_URL + "/api/login.php";

    public static final String SIGN_UP_URL = SERVER_URL + "/api/signup";

    public static final String STATE_LIST_URL = SERVER_URL + "/api/state";

    public static final String FORGOT_PASS_URL = SERVER_URL + "/app/access/forgot.php";

    public static final String PROFILE_UPDATE_URL = SERVER_URL + "/api/profile";

    public static final String REMOTE_CONTACT_URL = SERVER_URL + "/api/savedContact";

    public static final String NEAR_PEOPLE_URL = SERVER_URL + "/api/near";

    public static final String CONTACT_REQUEST_URL = SERVER_URL + "/api/contactRequest";

    public static final String NOTIFICATION_URL = SERVER_URL + "/api/notification";

    public static final String CONTACT_URL = SERVER_URL + "/api/contact";

    public static final String EXPLORE_URL = SERVER_URL + "/api/explore";

    public static final String MAY_KNOW_URL = SERVER_URL + "/api/mayKnow";

    /**
     * Ends with "/" so a file name can be appended directly, as in PROFILE_PIC_URL + "a.jpg".
     */
    public static final String PROFILE_PIC_URL = SERVER_URL + "/app/uploads/picture/";

    public static final String COVER_PIC_URL = SERVER_URL + "/app/uploads/cover/";
}
