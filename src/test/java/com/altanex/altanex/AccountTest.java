/*
 * Robolectric tests that drive the account screens against a local HTTP test server through the
 * Host helper. Each test builds a fresh Host and registers one member. It then types into the real
 * layouts, clicks the real buttons, and waits on toasts, dialogs or finishing flags while the
 * replies come back. The tests cover sign-in success and refusal, the length checks made before
 * any request, the reset link, and sign-up followed by signing in with the new account.
 */
package com.altanex.altanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.altanex.altanex.Activity.ForgotPass;
import com.altanex.altanex.Activity.LoginActivity;
import com.altanex.altanex.Activity.SignUp;
import com.altanex.altanex.Activity.Splash;
import com.altanex.altanex.Db.DbHelper;
import com.altanex.altanex.Preferences.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign in, reset link, sign up, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Every test relies on this member: the welcome toast, the reset link and the taken-email
        // refusal all depend on it.
        Host.member("Ann", "5550001", "Female", "30", "Kenya", "Nairobi");
    }

    @Test
    public void memberSignsInAndGoesOnToSplash() {
        LoginActivity login = host.signIn("ann@example.com", "secret1");
        // A successful sign-in must finish the login screen, set the session, start Splash and
        // keep the member's email in the local table.
        assertTrue(login.isFinishing());
        assertTrue(new Session(host.app).getLoggedIn());
        assertEquals(Splash.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new DbHelper(host.app).composeJSONForAutoLogin().contains("ann@example.com"));
        assertEquals("Welcome back Ann Tester", Host.toast());

        // Signed in already: the launcher goes straight on.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
    }

    @Test
    public void wrongPasswordAndUnknownAddressAreRefusedWithTheServersMessage() throws Exception {
        host.signIn("ann@example.com", "wrong-password");
        // The server's message is appended after the fixed prefix.
        assertEquals("Login failed: The password is not correct.", Host.toast());
        ShadowToast.reset();
        host.signIn("nobody@example.com", "secret1");
        assertEquals("Login failed: No account was found for nobody@example.com.", Host.toast());
        // Neither refusal may set the session.
        assertFalse(new Session(host.app).getLoggedIn());

        // A reply without a phone privacy value is shown as it came, and signs nobody in.
        StringBuilder info = new StringBuilder("{\"phonePrivacy\":null");
        for (String key : new String[]{"firstName", "lastName", "phoneNumber", "email", "profile_Img", "cover_Img", "userID",
                "gender", "about", "country", "state", "dateJoined", "age", "token"}) info.append(",\"").append(key).append("\":\"x\"");
        // The two closing braces end userInfo and then the outer object.
        byte[] reply = ("{\"status\":true,\"message\":\"ok\",\"userInfo\":" + info + "}}").getBytes();
        // Reaches the server's private HttpServer by reflection and adds a handler that answers
        // the login path with this fixed reply.
        com.sun.net.httpserver.HttpServer http = (com.sun.net.httpserver.HttpServer) Host.field(server.StandInServer.class, "http").get(Host.server);
        http.createContext("/api/login.php", exchange -> {
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        ShadowToast.reset();
        try {
            LoginActivity login = host.signIn("ann@example.com", "secret1");
            // The login screen must stay open and show the raw reply text as a toast.
            assertFalse(login.isFinishing());
            assertEquals(new String(reply), Host.toast());
        } finally {
            // Removed in finally, so later sign-ins get the normal handler even if an assertion
            // above fails.
            http.removeContext("/api/login.php");
        }
        assertFalse(new Session(host.app).getLoggedIn());
    }


    @Test
    public void tooShortInputIsAnsweredBeforeAnyRequest() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Six characters, one short of the seven-character minimum, so the screen refuses before
        // sending anything.
        Host.type(login, R.id.etUserEmail, "ann@ex");
        Host.type(login, R.id.etPassword, "secret1");
        login.findViewById(R.id.bLogin).performClick();
        assertEquals("Please fill in a valid Email address or Phone number first.", Host.toast());
        Host.type(login, R.id.etUserEmail, "ann@example.com");
        Host.type(login, R.id.etPassword, "");
        login.findViewById(R.id.bLogin).performClick();
        assertEquals("Please fill in your password.", Host.toast());
        // Lets queued work run, to show that nothing went on to finish the screen.
        host.step(300);
        assertFalse(login.isFinishing());
    }

    @Test
    public void resetLinkIsGrantedForAKnownAddressAndRefusedOtherwise() {
        ForgotPass forgot = Robolectric.buildActivity(ForgotPass.class).setup().get();
        Host.type(forgot, R.id.forgotPassEmail, "ann@example.com");
        forgot.findViewById(R.id.forgotPassBtn).performClick();
        // Waits for the success dialog, then checks that the email field was cleared.
        host.until(() -> "A password reset link has been sent to ann@example.com.".equals(Host.dialogMessage()));
        assertEquals("", Host.text(forgot.getWindow().getDecorView(), R.id.forgotPassEmail));

        Host.type(forgot, R.id.forgotPassEmail, "nobody@example.com");
        forgot.findViewById(R.id.forgotPassBtn).performClick();
        host.until(() -> "No account was found for nobody@example.com.".equals(Host.toast()));
    }

    @Test
    public void newAccountIsMadeThroughSignUpAndThenSignsIn() {
        SignUp signUp = fillSignUp("ben@example.com");
        // Sign-up finishes only on a true status, so waiting on isFinishing means waiting for the
        // server.
        host.until(signUp::isFinishing);
        Intent back = shadowOf(signUp).getNextStartedActivity();
        assertEquals("ben@example.com", back.getStringExtra("email"));
        // Replays the returned intent into a new login screen to check the prefilled email and the
        // message dialog.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertEquals("ben@example.com", Host.text(login.getWindow().getDecorView(), R.id.etUserEmail));
        assertEquals("Your account has been created. Please sign in.", Host.dialogMessage());

        // The new account must sign in with the password sent at sign-up.
        assertTrue(host.signIn("ben@example.com", "secret1").isFinishing());
    }

    @Test
    public void signUpRefusesATakenEmailAndABlankField() {
        SignUp signUp = fillSignUp("ann@example.com");
        // Waits for any toast, because the refusal comes from the server.
        host.until(() -> Host.toast() != null);
        assertEquals("Sign up failed: The email ann@example.com is already registered.", Host.toast());

        // Blanking one field is enough to stop the form before any request is made.
        Host.type(signUp, R.id.state, "");
        signUp.findViewById(R.id.signUpBtn).performClick();
        assertEquals("Please fill in every field.", Host.toast());
        assertFalse(signUp.isFinishing());
    }

    private SignUp fillSignUp(String email) {
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        Host.type(signUp, R.id.firstName, "Ben");
        Host.type(signUp, R.id.lastName, "Tester");
        Host.type(signUp, R.id.email, email);
        Host.type(signUp, R.id.phone, "5550002");
        Host.type(signUp, R.id.etPassword, "secret1");
        Host.type(signUp, R.id.age, "28");
        Host.type(signUp, R.id.state, "Lagos");
        ((Spinner) signUp.findViewById(R.id.genderSpinner)).setSelection(1);
        ((Spinner) signUp.findViewById(R.id.countrySpinner)).setSelection(3);
        // The spinner selections avoid position 0, which the form refuses as nothing chosen. Every
        // other check passes, so this click sends a real request.
        signUp.findViewById(R.id.signUpBtn).performClick();
        return signUp;
    }
}
