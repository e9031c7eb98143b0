/*
 * Covers, under Robolectric, the splash hand-off, the runtime permission request, the one-time
 * welcome dialog, the drawer's sections with their titles, FAB and back history, notice extras
 * that pick a section, and the web version in BrowserActivity. setUp registers only Ann; each test
 * then signs in with host.signIn or opens the screen with host.home. open selects a drawer item
 * and lets the change settle. menu and current are static helpers that ProfileTest reuses to pick
 * drawer items and read the fragment in content_main.
 */
package com.altanex.altanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.altanex.altanex.Activity.BrowserActivity;
import com.altanex.altanex.Activity.Splash;
import com.altanex.altanex.Activity.UserArea;
import com.altanex.altanex.Constants.URLContract;
import com.altanex.altanex.Fragment.ContactRequestFragment;
import com.altanex.altanex.Fragment.ExploreFragment;
import com.altanex.altanex.Fragment.MayKnowFragment;
import com.altanex.altanex.Fragment.NearPeopleFragment;
import com.altanex.altanex.Fragment.ProfileFragment;
import com.altanex.altanex.Fragment.RemoteContactFragment;
import com.altanex.altanex.Fragment.UserAreaFragment;
import com.altanex.altanex.Preferences.Session;
import com.altanex.altanex.Preferences.SplashPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Splash, the main screen, the web version. */
@RunWith(RobolectricTestRunner.class)
public class UserAreaTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        Host.member("Ann", "5550001", "Female", "30", "Kenya", "Nairobi");
    }

    @Test
    public void firstSplashWaitsThenOpensTheMainScreen() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashProgress).getVisibility());
        // The splash only finishes after its wait, and then it must have started UserArea and
        // cleared the first-time flag, so later launches skip the wait.
        host.until(splash::isFinishing);
        assertEquals(UserArea.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new SplashPref(host.app).isFirstTimeSplash());
    }

    @Test
    public void missingPermissionsAreAskedForBeforeTheScreenStarts() {
        host.signIn("ann@example.com", "secret1");
        // With SEND_SMS denied, UserArea asks for permissions with request code 7 and does not set
        // up its toolbar, so the action bar is still null.
        shadowOf(host.app).denyPermissions(android.Manifest.permission.SEND_SMS);
        UserArea userArea = Robolectric.buildActivity(UserArea.class).setup().get();
        assertEquals(7, shadowOf(userArea).getLastRequestedPermission().requestCode);
        assertEquals(null, userArea.getSupportActionBar());

        // A refusal leaves the screen unstarted, and leaving it then must not crash.
        int granted = PackageManager.PERMISSION_GRANTED;
        ActivityController<UserArea> refused = Robolectric.buildActivity(UserArea.class).setup();
        // The permission names are passed as nulls; only the code and the results carry values,
        // with the third result refused.
        refused.get().onRequestPermissionsResult(7, new String[4], new int[]{granted, granted, PackageManager.PERMISSION_DENIED, granted});
        assertEquals("Permission Denied", Host.toast());
        refused.pause().stop();
        // After stop and restart, the refused screen must ask again, which shows up as a new
        // request object.
        Object asked = shadowOf(refused.get()).getLastRequestedPermission();
        refused.restart();
        assertTrue(asked != shadowOf(refused.get()).getLastRequestedPermission());

        shadowOf(host.app).grantPermissions(android.Manifest.permission.SEND_SMS);
        // Once every result is granted, the first screen finishes starting and loads the home
        // fragment.
        userArea.onRequestPermissionsResult(7, new String[4], new int[]{granted, granted, granted, granted});
        assertEquals("Permission Granted", Host.toast());
        host.until(() -> userArea.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof UserAreaFragment);
    }

    @Test
    public void welcomeDialogOffersASyncOrHintsAndIsShownOnce() {
        host.signIn("ann@example.com", "secret1");
        Robolectric.buildActivity(UserArea.class).setup();
        // The negative button of the first welcome dialog leads to a second one with a sync hint;
        // its positive button clears the first-time flag.
        assertTrue(Host.dialogMessage().startsWith("To get started"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step(0);
        assertTrue(Host.dialogMessage().startsWith("You can always sync"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step(0);
        assertFalse(new Session(host.app).getIsFirstTime());

        ShadowDialog.reset();
        // A second launch must not show the welcome dialog again; either no dialog appears or it
        // is a different one.
        Robolectric.buildActivity(UserArea.class).setup();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest == null || !Host.dialogMessage().startsWith("To get started"));
    }

    @Test
    public void drawerHeaderSectionsFabAndBackHistory() {
        UserArea userArea = host.home("ann@example.com");
        View header = ((NavigationView) userArea.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Ann Tester", Host.text(header, R.id.username));
        assertEquals("ann@example.com", Host.text(header, R.id.userEmail));
        FloatingActionButton fab = userArea.findViewById(R.id.fab);
        assertTrue(fab.isShown());

        // Back walks the sections in first-visit order: home, explore, mayKnow.
        open(userArea, R.id.nav_explore);
        open(userArea, R.id.nav_may_know);
        userArea.onBackPressed();
        host.step(400);
        assertTrue(current(userArea) instanceof ExploreFragment);
        userArea.onBackPressed();
        host.step(400);
        assertTrue(current(userArea) instanceof UserAreaFragment);

        // Each row gives the drawer item, the fragment class it must show, the toolbar title and
        // whether the FAB stays visible.
        Object[][] sections = {
                {R.id.nav_explore, ExploreFragment.class, "Explore", true},
                {R.id.nav_may_know, MayKnowFragment.class, "People you may know", true},
                {R.id.nav_near, NearPeopleFragment.class, "People near you", false},
                {R.id.nav_request, ContactRequestFragment.class, "Contact request", false},
                {R.id.nav_saved, RemoteContactFragment.class, "Remote contact", false},
                {R.id.nav_profile, ProfileFragment.class, "Profile", false},
                {R.id.nav_home, UserAreaFragment.class, "WhatsApp Finder", true}};
        for (Object[] section : sections) {
            open(userArea, (Integer) section[0]);
            assertTrue(((Class<?>) section[1]).isInstance(current(userArea)));
            assertEquals(section[2], userArea.getSupportActionBar().getTitle());
            // isOrWillBeHidden counts a FAB whose hide animation is still running as hidden, so
            // the check does not depend on animation timing.
            assertEquals(section[2].toString(), section[3], !fab.isOrWillBeHidden());
        }

        // Back on home leaves the app; opening it again in the same process shows home anew.
        userArea.onBackPressed();
        // Back from home finishes the activity instead of reopening earlier sections.
        assertTrue(userArea.isFinishing());
        UserArea again = Robolectric.buildActivity(UserArea.class).setup().get();
        host.step(400);
        // A fresh activity in the same process starts on home, so no section history carries over
        // from the finished one.
        assertTrue(current(again) instanceof UserAreaFragment);
    }

    @Test
    public void noticeExtrasOpenTheirSection() {
        host.signIn("ann@example.com", "secret1");
        // The first-time flag is cleared so the welcome dialog does not show over the section
        // under test.
        new Session(host.app).setIsFirstTime(false);
        Intent notice = new Intent(host.app, UserArea.class).putExtra("loadFragment", UserArea.TAG_CONTACT_REQUEST);
        UserArea userArea = Robolectric.buildActivity(UserArea.class, notice).setup().get();
        host.step(400);
        assertTrue(current(userArea) instanceof ContactRequestFragment);

        // The same intent is reused with the remote-contact tag plus a userID, which opens that
        // member's profile rather than a list.
        notice.putExtra("loadFragment", UserArea.TAG_REMOTE_CONTACT).putExtra("userID", "1");
        userArea = Robolectric.buildActivity(UserArea.class, notice).setup().get();
        host.step(400);
        assertTrue(current(userArea) instanceof ProfileFragment);
    }

    @Test
    public void webVersionOpensInTheInAppBrowser() {
        UserArea userArea = host.home("ann@example.com");
        userArea.onNavigationItemSelected(menu(userArea, R.id.nav_web_version));
        Intent browser = shadowOf(userArea).getNextStartedActivity();
        // The drawer item starts BrowserActivity with the web version's address in the "url"
        // extra.
        assertEquals(URLContract.WEB_VERSION_URL, browser.getStringExtra("url"));
        BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, browser).setup().get();
        // The page loads the address it was given in its WebView.
        assertEquals(URLContract.WEB_VERSION_URL, shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    private void open(UserArea userArea, int item) {
        userArea.onNavigationItemSelected(menu(userArea, item));
        host.step(400);
    }

    /**
     * Looks the item up in the drawer's own menu, so the MenuItem is the one the activity built.
     */
    static android.view.MenuItem menu(UserArea userArea, int item) {
        return ((NavigationView) userArea.findViewById(R.id.nav_view)).getMenu().findItem(item);
    }

    static Fragment current(UserArea userArea) {
        // content_main holds the section fragment, so this returns whichever section the activity
        // shows now.
        return userArea.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }
}
