/*
 * Sets up the app process the tests need and holds the steps they share. The constructor starts
 * the StandInServer once per JVM and resets it, clears the app's statics, grants permissions,
 * registers PhoneBookProvider for contacts and wires NetService for both starting and binding.
 * Tests seed members over HTTP with member and as, fill the phone book, sign in with signIn or
 * home, and advance time with until, step and fireAlarms, which also run services the app started.
 * The readers at the end pull text from views, dialogs, snackbars and toasts.
 */
package com.altanex.altanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altanex.altanex.Activity.LoginActivity;
import com.altanex.altanex.Activity.UserArea;
import com.altanex.altanex.Preferences.Session;
import com.altanex.altanex.WebService.NetService;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import contacts.PhoneBookProvider;
import server.StandInServer;

/**
 * Plays the phone for the tests: the stand-in server, the contact book, permissions, the started
 * and bound services, the alarms, and a main looper that runs until the app has done its part.
 */
public class Host {
    /**
     * Static so one server outlives each test's Host; it is only created while null and is reset
     * for every test.
     */
    public static StandInServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One NetService instance serves both bindService and startService, so bound and started calls
     * reach the same object.
     */
    public final NetService net;

    public Host() throws Exception {
        if (server == null) {
            // Only the port is taken from the property, while call uses the same property as its
            // whole base URL, so the two must agree.
            server = new StandInServer(URI.create(System.getProperty("altanex.server")).getPort(), "src/main/res/values/arrays.xml");
        }
        // Runs every time, so members from an earlier test are gone before setUp adds its own.
        server.reset();
        freshProcess();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS,
                android.Manifest.permission.SEND_SMS, android.Manifest.permission.READ_PHONE_STATE);
        // Queries and inserts on ContactsContract URIs now reach PhoneBookProvider, which
        // addToPhoneBook fills.
        Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY);
        net = Robolectric.setupService(NetService.class);
        // Robolectric hands this binder to any bindService for NetService, so the app binds to the
        // same net instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetService.class), net.onBind(null));
    }

    /** The app keeps state in statics; a new process starts them over. */
    private static void freshProcess() throws Exception {
        set(UserArea.class, "fragmentTagStore", new JSONArray());
        set(UserArea.class, "CURRENT_TAG", null);
        // These three ints go back to 0.
        for (String name : new String[]{"genderSelection", "ageSelection", "countrySelection"}) set(UserArea.class, name, 0);
        // For each listed fragment class, every static non-final field is reset by type:
        // isFirstTime to true, ints to 0, booleans to false, String fields whose name starts with
        // explore to "0", and anything else to null.
        for (String name : new String[]{"UserAreaFragment", "ExploreFragment", "MayKnowFragment", "NearPeopleFragment",
                "ContactRequestFragment", "RemoteContactFragment", "ProfileFragment"}) {
            // Class.forName throws ClassNotFoundException if a listed name has no class, so the
            // list must match the fragment classes.
            Class<?> fragment = Class.forName("com.altanex.altanex.Fragment." + name);
            for (Field field : fragment.getDeclaredFields()) {
                // Instance fields are skipped because they live on fragment objects; final statics
                // are skipped because reflection cannot set them.
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()) || java.lang.reflect.Modifier.isFinal(field.getModifiers())) continue;
                Class<?> type = field.getType();
                set(fragment, field.getName(), field.getName().equals("isFirstTime") ? (Object) true
                        : type == int.class ? (Object) 0 : type == boolean.class ? (Object) false
                        : field.getName().startsWith("explore") && type == String.class ? "0" : null);
            }
        }
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        // The null receiver works only because every field set through here is static.
        field(owner, name).set(null, value);
    }

    /** A field the app or the stand-in keeps to itself, opened for the tests. */
    static Field field(Class<?> owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on owner itself, not inherited ones, and
        // throws NoSuchFieldException otherwise.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper, started services and due alarms until done holds, or fails after 20 s. */
    public void until(BooleanSupplier done) {
        // The deadline is wall-clock time; each pass sleeps at least 10 ms of real time, so a
        // condition that never holds gives at most about 2000 passes, roughly 100 s of looper
        // time, before the error.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in time");
            // The condition is checked before the first step, so a state already reached returns
            // with no time passing.
            step(50);
        }
    }

    /** Lets the given milliseconds pass on the main looper and runs the services started meanwhile. */
    @SuppressWarnings("unchecked")
    public void step(long millis) {
        // Moves the paused main looper's clock forward and runs every task that falls due, delayed
        // posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Intent started;
        // Drained in a loop because a service run here may start another, which the same pass then
        // picks up.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            if (name.equals(NetService.class.getName())) {
                // Sent to the shared instance rather than a new one, so started and bound calls
                // hit one object.
                net.onStartCommand(started, 0, 1);
            } else {
                try {
                    // Any other service gets a fresh instance for each start, created and started
                    // but never destroyed.
                    Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        try {
            // The real sleep gives background threads the app started time to finish before the
            // next check.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** Fires every alarm that is due by now, as the phone's AlarmManager would. */
    public void fireAlarms() throws Exception {
        android.app.AlarmManager alarms = app.getSystemService(android.app.AlarmManager.class);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Only alarms whose trigger time is at or before the current elapsedRealtime fire;
            // alarms stay scheduled after send, so a later call fires them again.
            if (alarm.getTriggerAtMs() <= android.os.SystemClock.elapsedRealtime()) alarm.operation.send();
        }
        // Runs the broadcasts or services the sent PendingIntents queued, without moving the
        // clock.
        step(0);
    }

    /** Makes a member on the server, as SignUp would. */
    public static String member(String firstName, String phone, String gender, String age, String country, String state) {
        Map<String, String> form = new HashMap<>();
        form.put("firstName", firstName);
        form.put("lastName", "Tester");
        form.put("email", firstName.toLowerCase() + "@example.com");
        form.put("phoneNumber", phone);
        form.put("password", "secret1");
        form.put("gender", gender);
        form.put("age", age);
        form.put("country", country);
        form.put("state", state);
        server.signUp(form);
        return form.get("email");
    }

    /** Another member's phone: signs in and sends one request to the server, returning its reply. */
    public static com.google.gson.JsonObject as(String email, String path, String body, String... headers) throws Exception {
        // Logs in on every call with the fixed password and reads userInfo.token from the reply.
        String token = call("/api/login.php", "", "X-USER-EMAIL", email, "X-USER-PASS", "secret1")
                .getAsJsonObject("userInfo").get("token").getAsString();
        // The caller's pairs are copied into an array two longer so the auth pair goes last; with
        // no headers it holds only X-USER-AUTH and the token.
        String[] all = java.util.Arrays.copyOf(headers, headers.length + 2);
        all[headers.length] = "X-USER-AUTH";
        all[headers.length + 1] = token;
        return call(path, body, all);
    }

    static com.google.gson.JsonObject call(String path, String body, String... headers) throws Exception {
        // Every request is a POST to the base URL from the altanex.server property plus the path.
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("altanex.server") + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        // headers holds name and value in turn and must have an even count, or headers[i + 1] runs
        // past the end.
        for (int i = 0; i < headers.length; i += 2) http.setRequestProperty(headers[i], headers[i + 1]);
        http.getOutputStream().write(body.getBytes());
        // getInputStream throws on an HTTP error status, so a failed request fails the test rather
        // than returning a body.
        return com.google.gson.JsonParser.parseString(new String(http.getInputStream().readAllBytes())).getAsJsonObject();
    }

    public void addToPhoneBook(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        // Goes through the app's ContentResolver, so the row lands in the PhoneBookProvider
        // registered in the constructor.
        app.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    /** Signs in through LoginActivity, as a person types and taps. */
    public LoginActivity signIn(String email, String password) {
        // setup takes the activity through create, start and resume, so its views exist before
        // typing.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etUserEmail, email);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.bLogin).performClick();
        // Ends on either outcome, finishing or any toast, including one left from an earlier step,
        // so callers check which happened.
        until(() -> login.isFinishing() || org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        return login;
    }

    /** Signs in and opens the main screen past the welcome dialog. */
    public UserArea home(String email) {
        signIn(email, "secret1");
        // Set before UserArea starts so the welcome dialog is not shown.
        new Session(app).setIsFirstTime(false);
        UserArea userArea = Robolectric.buildActivity(UserArea.class).setup().get();
        // Waits for a fragment in content_main, then gives it 100 ms more for its first loads.
        until(() -> userArea.getSupportFragmentManager().findFragmentById(R.id.content_main) != null);
        step(100);
        return userArea;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the dialog shown last. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null only when no dialog has been shown; otherwise it reads the framework's
        // message TextView.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The snackbar on the activity's screen, or null. */
    public static View snackbar(Activity activity) {
        // Searches the whole window from the decor view, since the snackbar has no known id to
        // look up.
        return find(activity.getWindow().getDecorView());
    }

    private static View find(View view) {
        // Depth-first, so with two snackbars the one earlier in child order wins.
        if (view instanceof android.support.design.widget.Snackbar.SnackbarLayout) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public static String toast() {
        // Text only, so two toasts with the same text cannot be told apart; HomeTest resets toasts
        // for that reason.
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }
}
