/*
 * Drives the profile screen of UserArea under Robolectric against the local HTTP server that Host
 * works with. setUp registers two members and opens the main screen for the first one. The tests
 * rely on Ann getting id 1 and Ben id 2 from that order. local reads back what the app stored for
 * the signed-in user, so a check can wait for a server reply to reach the device store. The first
 * test edits the user's own name, quote, privacy and picture, including an upload whose reply
 * arrives after the screen has moved on. The second opens Ben's profile and walks its contact
 * button through save and revoke.
 */
package com.altanex.altanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Switch;

import com.altanex.altanex.Activity.UserArea;
import com.altanex.altanex.Constants.URLContract;
import com.altanex.altanex.Db.DbHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The own profile, another member's profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private Host host;
    private UserArea userArea;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        Host.member("Ann", "5550001", "Female", "30", "Kenya", "Nairobi");
        Host.member("Ben", "5550002", "Male", "28", "Nigeria", "Lagos");
        // Both members must exist before this call, because later steps load member "2" and query
        // member "1" by id.
        userArea = host.home("ann@example.com");
    }

    /**
     * Reads one column from the first row that readUserInfoFromLocalDatabase returns. It expects
     * at least one stored row, so call it only after sign-in has stored the user. Each call opens
     * its own helper and closes its cursor, so host.until conditions can call it repeatedly while
     * they poll.
     */
    private String local(String column) {
        DbHelper dbHelper = new DbHelper(host.app);
        Cursor user = dbHelper.readUserInfoFromLocalDatabase(dbHelper.getReadableDatabase());
        user.moveToNext();
        String value = user.getString(user.getColumnIndex(column));
        user.close();
        return value;
    }

    @Test
    public void ownProfileEditsNameQuotePrivacyAndPicture() throws Exception {
        // Opens the profile through the same drawer item a user taps; step(400) gives the fragment
        // change time before its view is read.
        userArea.onNavigationItemSelected(UserAreaTest.menu(userArea, R.id.nav_profile));
        host.step(400);
        View profile = UserAreaTest.current(userArea).getView();
        assertEquals("Ann Tester", Host.text(profile, R.id.name));
        assertEquals("Email: ann@example.com", Host.text(profile, R.id.email));

        profile.findViewById(R.id.actionButton).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.editHolder).getVisibility());
        // Nothing typed: the server refuses and the form stays open.
        profile.findViewById(R.id.saveBtn).performClick();
        host.until(() -> Host.snackbar(userArea) != null);
        // The server gives this message when first name, last name and quote are all empty.
        assertEquals("Nothing to update.", Host.text(Host.snackbar(userArea), android.support.design.R.id.snackbar_text));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.editHolder).getVisibility());
        Host.type(userArea, R.id.firstName, "Anna");
        Host.type(userArea, R.id.favQuote, "Carpe diem");
        profile.findViewById(R.id.saveBtn).performClick();
        // Only the first name was typed, and the server leaves empty fields as they were, so
        // "Tester" stays.
        host.until(() -> "Anna Tester".equals(Host.text(profile, R.id.name)));
        assertEquals("Favorite Quote: Carpe diem", Host.text(profile, R.id.quote));
        assertEquals(View.GONE, profile.findViewById(R.id.editHolder).getVisibility());

        ((Switch) profile.findViewById(R.id.privacySwitch)).setChecked(true);
        // The switch's change must reach the local store as "1" before the server is asked from
        // Ben's side.
        host.until(() -> "1".equals(local("phonePrivacy")));
        // Ben holds no contact of Ann, so with privacy 1 the server answers with "Hidden" in place
        // of her number.
        assertEquals("Hidden", Host.as("ben@example.com", "/api/profile", "{}", "X-UPDATE-TYPE", "getXuserInfo",
                "X-CONTACT-ID", "1").getAsJsonObject("userInfo").get("phoneNumber").getAsString());

        // An 8x8 PNG written to a temporary file serves as the image the picker returns.
        File picture = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        profile.findViewById(R.id.actionButton).performClick();
        profile.findViewById(R.id.picUploadBtn).performClick();
        // Pressing upload must start a content picker for a result; the test answers it directly
        // with the file's URI.
        Intent picker = shadowOf(userArea).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(userArea).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        host.until(() -> !"default.png".equals(local("profilePic")));
        // A 200 here shows the server saved the file under the name the app now stores.
        java.net.HttpURLConnection served = (java.net.HttpURLConnection) new java.net.URL(URLContract.PROFILE_PIC_URL + local("profilePic")).openConnection();
        assertEquals(200, served.getResponseCode());
        assertEquals("Picture updated.", Host.toast());

        // Kept so the wait below can tell the second upload's name from the first.
        String first = local("profilePic");
        profile.findViewById(R.id.picUploadBtn).performClick();
        picker = shadowOf(userArea).getNextStartedActivityForResult().intent;
        // The server answers once this block is left, when the screen has been left too.
        synchronized (Host.server) {
            shadowOf(userArea).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            // While the server is held, the screen switches to member 2's profile, so the upload
            // reply arrives after Ann's profile has been left.
            userArea.loadXuserProfile("2");
            host.step(1000);
        }
        // The reply must still be stored locally even though the screen that sent the upload is
        // gone.
        host.until(() -> !first.equals(local("profilePic")));
    }

    @Test
    public void anotherMembersProfileShowsAndItsButtonActs() {
        // Opens Ben's profile by id, the same way a notice or list row would.
        userArea.loadXuserProfile("2");
        host.until(() -> "Ben's profile".equals(String.valueOf(userArea.getSupportActionBar().getSubtitle())));
        View profile = UserAreaTest.current(userArea).getView();
        assertEquals("Ben Tester", Host.text(profile, R.id.name));
        // Ben's privacy is 0, so his account shows as public and the button offers a direct save
        // rather than a request.
        assertEquals("Public account", Host.text(profile, R.id.accountType));
        assertEquals("Save contact", Host.text(profile, R.id.actionButton));

        // A public member's contact is saved at once, so the button turns to "Revoke contact"
        // without a pending step.
        profile.findViewById(R.id.actionButton).performClick();
        host.until(() -> "Revoke contact".equals(Host.text(profile, R.id.actionButton)));
        profile.findViewById(R.id.actionButton).performClick();
        host.until(() -> "Contact revoked".equals(Host.text(profile, R.id.actionButton)));
        // Revoking updates the button in place and leaves the profile fragment showing.
        assertTrue(UserAreaTest.current(userArea).isVisible());
    }
}
