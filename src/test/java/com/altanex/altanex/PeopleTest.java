/*
 * Exercises the people lists reached from the navigation drawer. setUp seeds four members and sets
 * Dee's privacy through the profile API; each test signs Ann in itself, so members added in a test
 * exist before the first load. open selects a drawer item and waits for the fragment's
 * RecyclerView to have items and laid-out children. Tests then tap row views, wait through
 * Host.until, and cross-check the server over HTTP with Host.as.
 */
package com.altanex.altanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Spinner;

import com.altanex.altanex.Activity.UserArea;
import com.altanex.altanex.Fragment.ProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Explore, may know, near, requests, saved contacts, acting on a person. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    private Host host;
    private UserArea userArea;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        Host.member("Ann", "5550001", "Female", "30", "Kenya", "Nairobi");
        Host.member("Ben", "5550002", "Male", "28", "Nigeria", "Lagos");
        Host.member("Cat", "5550003", "Female", "40", "Kenya", "Nairobi");
        Host.member("Dee", "5550004", "Female", "45", "Kenya", "Nairobi");
        Host.as("dee@example.com", "/api/profile", "{\"privacy\":1}", "X-UPDATE-TYPE", "updatePrivacy");
    }

    /**
     * step(400) lets the fragment swap finish before its view is looked up; the wait needs
     * laid-out children too, since rows are read through view holders.
     */
    private RecyclerView open(int item) {
        userArea.onNavigationItemSelected(UserAreaTest.menu(userArea, item));
        host.step(400);
        RecyclerView list = UserAreaTest.current(userArea).getView().findViewById(R.id.recycler_view);
        host.until(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    private static View row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a row not laid out, so callers wait
        // until the row is on screen.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** A failed request shows the empty view; a tap on it loads the first page again in place of the rows. */
    private void retryAfterError(RecyclerView list, int firstPage) {
        // Calls the fragment's error callback directly, as a failed request would, then taps the
        // empty view it shows.
        android.support.v4.app.Fragment fragment = UserAreaTest.current(userArea);
        ((com.altanex.altanex.Interface.ServiceCallback) fragment).onErrorResponse();
        fragment.getView().findViewById(R.id.emptyHolder).performClick();
        // The hidden progress bar marks the reload done; the extra 100 ms lets the list and
        // subtitle update.
        host.until(() -> userArea.contentProgressBar.getVisibility() == View.GONE);
        host.step(100);
        // The reload replaces the rows rather than adding to them: in the explore test 12 rows
        // fall back to the first page of 10.
        assertEquals(firstPage, list.getAdapter().getItemCount());
        assertEquals(firstPage + " records found", userArea.getSupportActionBar().getSubtitle());
    }

    private static String button(RecyclerView list, int position) {
        // text looks the id up again from the button itself, which findViewById returns as its own
        // match.
        return Host.text(row(list, position, R.id.contactBtn), R.id.contactBtn);
    }

    @Test
    public void exploreListsPagesAndFilters() {
        // Nine fillers plus Ben, Cat and Dee make 12 members besides Ann: a first page of 10, then
        // 2 on the next.
        for (int i = 0; i < 9; i++) Host.member("Filler" + i, "55510" + i, "Male", "60", "Ghana", "Accra");
        userArea = host.home("ann@example.com");
        RecyclerView list = open(R.id.nav_explore);
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("10 records found", userArea.getSupportActionBar().getSubtitle());

        // 2100 ms of looper time pass before the scroll that asks for the second page.
        host.step(2100);
        list.scrollBy(0, 2000);
        // The second page brings the two remaining members, 10 + 2 = 12.
        host.until(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("12 records found", userArea.getSupportActionBar().getSubtitle());
        retryAfterError(list, 10);

        // Here the floating button opens the filter dialog.
        userArea.findViewById(R.id.fab).performClick();
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) filter.findViewById(R.id.genderSpinner)).setSelection(2);
        ((Spinner) filter.findViewById(R.id.ageSpinner)).setSelection(3);
        ((Spinner) filter.findViewById(R.id.countrySpinner)).setSelection(2);
        // The chosen spinner positions must match exactly two members, Cat first, and row 1 must
        // read Nairobi/Kenya.
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait also needs row 1 laid out, because the next lines read views from it.
        host.until(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("Cat Tester", Host.text(row(list, 0, R.id.tv_name), R.id.tv_name));
        assertEquals("Nairobi/Kenya", Host.text(row(list, 1, R.id.tv_location), R.id.tv_location));

        // Leaving within the three seconds before the next page is asked for.
        userArea.onNavigationItemSelected(UserAreaTest.menu(userArea, R.id.nav_home));
        host.step(400);
        // Reopening gives a new fragment and RecyclerView, so the old list variable is not reused.
        RecyclerView fresh = open(R.id.nav_explore);
        host.step(2100);
        fresh.scrollBy(0, 2000);
        // Read with no wait, right after the scroll the count is 11, one more than the first page.
        assertEquals(11, fresh.getAdapter().getItemCount());
        userArea.onNavigationItemSelected(UserAreaTest.menu(userArea, R.id.nav_home));
        // 3500 ms is past the three seconds, so the delayed page request comes due after the
        // explore fragment is gone.
        host.step(3500);
    }

    @Test
    public void contactButtonsSaveRequestAndRevokeAndNamesOpenProfiles() {
        userArea = host.home("ann@example.com");
        // Two rows; row 1's phone reads Hidden, and its contact button ends Pending below instead
        // of saving.
        RecyclerView list = open(R.id.nav_near);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Save contact", button(list, 0));
        assertEquals("Hidden", Host.text(row(list, 1, R.id.tv_phone), R.id.tv_phone));
        retryAfterError(list, 2);

        // Saving row 0 flips its button to Revoke contact; the same tap on row 1 only leaves a
        // pending request.
        row(list, 0, R.id.contactBtn).performClick();
        host.until(() -> "Revoke contact".equals(button(list, 0)));
        row(list, 1, R.id.contactBtn).performClick();
        host.until(() -> "Pending".equals(button(list, 1)));

        // Only Cat was saved, so the saved list holds her number; revoking there removes her row.
        RecyclerView saved = open(R.id.nav_saved);
        assertEquals(1, saved.getAdapter().getItemCount());
        assertEquals("5550003", Host.text(row(saved, 0, R.id.tv_phone), R.id.tv_phone));
        row(saved, 0, R.id.contactBtn).performClick();
        host.until(() -> saved.getAdapter().getItemCount() == 0);

        // Dee's pending request shows here; tapping her name opens ProfileFragment with a subtitle
        // from her first name.
        RecyclerView requests = open(R.id.nav_request);
        assertEquals("Pending", button(requests, 0));
        row(requests, 0, R.id.tv_name).performClick();
        host.until(() -> "Dee's profile".equals(String.valueOf(userArea.getSupportActionBar().getSubtitle())));
        ProfileFragment profile = (ProfileFragment) UserAreaTest.current(userArea);
        assertEquals("Private account", Host.text(profile.getView(), R.id.accountType));
    }

    @Test
    public void revokingRowsOneAfterAnotherRemovesTheRowsRevoked() throws Exception {
        Host.member("Eve", "5550005", "Female", "33", "Ghana", "Accra");
        // Before signing in, Ann saves members 2, 3 and 5, that is Ben, Cat and Eve by creation
        // order, so the saved list starts with three.
        for (String id : new String[]{"2", "3", "5"}) Host.as("ann@example.com", "/api/contact", "{}", "X-CONTACT-ID", id, "X-REQUEST-ID", "1");
        userArea = host.home("ann@example.com");
        RecyclerView saved = open(R.id.nav_saved);
        assertEquals(3, saved.getAdapter().getItemCount());
        retryAfterError(saved, 3);
        // Each tap revokes row 0; the 100 ms step after each wait lets the list settle so the next
        // tap hits the new row 0.
        row(saved, 0, R.id.contactBtn).performClick();
        host.until(() -> saved.getAdapter().getItemCount() == 2);
        host.step(100);
        row(saved, 0, R.id.contactBtn).performClick();
        host.until(() -> saved.getAdapter().getItemCount() == 1);
        host.step(100);
        // Ben and Cat are gone and Eve is left; the subtitle uses the singular for one row.
        assertEquals("Eve Tester", Host.text(row(saved, 0, R.id.tv_name), R.id.tv_name));
        assertEquals("1 record found", userArea.getSupportActionBar().getSubtitle());
        // The server agrees: Ann's saved list, fetched from lastID 0, holds only Eve's number.
        com.google.gson.JsonArray held = Host.as("ann@example.com", "/api/savedContact", "{\"lastID\":\"0\"}").getAsJsonArray("saved");
        assertEquals(1, held.size());
        assertEquals("5550005", held.get(0).getAsJsonObject().get("phone").getAsString());
    }

    @Test
    public void requestsToTheViewerAreGrantedOrDeclined() throws Exception {
        Host.as("ann@example.com", "/api/profile", "{\"privacy\":1}", "X-UPDATE-TYPE", "updatePrivacy");
        // Ben and Cat ask for Ann's contact after her privacy change, so two requests wait for
        // her.
        Host.as("ben@example.com", "/api/contact", "{}", "X-CONTACT-ID", "1", "X-REQUEST-ID", "0");
        Host.as("cat@example.com", "/api/contact", "{}", "X-CONTACT-ID", "1", "X-REQUEST-ID", "0");
        userArea = host.home("ann@example.com");
        RecyclerView requests = open(R.id.nav_request);
        assertEquals(2, requests.getAdapter().getItemCount());
        retryAfterError(requests, 2);
        // Incoming requests show the grant and decline buttons in place of the contact button.
        assertEquals(View.VISIBLE, row(requests, 0, R.id.requestBtnHolder).getVisibility());

        // Granting turns row 0 into a saved contact, whose contact button then shows and reads
        // Revoke contact.
        row(requests, 0, R.id.grantBtn).performClick();
        host.step(100);
        host.until(() -> row(requests, 0, R.id.contactBtn).getVisibility() == View.VISIBLE);
        assertEquals("Revoke contact", button(requests, 0));
        // Declining removes that row; the grant is then checked from Ben's side, whose saved list
        // on the server now has Ann's number.
        row(requests, 1, R.id.declineBtn).performClick();
        host.until(() -> requests.getAdapter().getItemCount() == 1);
        assertEquals("1 record found", userArea.getSupportActionBar().getSubtitle());
        assertEquals("5550001", Host.as("ben@example.com", "/api/savedContact", "{\"lastID\":\"0\"}")
                .getAsJsonArray("saved").get(0).getAsJsonObject().get("phone").getAsString());
    }

    @Test
    public void mayKnowOffersMembersFromThePhoneBookAndInvitesTheRest() throws Exception {
        // Ben is a member and Zed is not; after a full sync may know lists both, Ben first.
        host.addToPhoneBook("Ben", "5550002");
        host.addToPhoneBook("Zed", "5550009");
        userArea = host.home("ann@example.com");
        userArea.findViewById(R.id.fab).performClick();
        // Ends once no "0" remains in the stored JSON, meaning every contact has synced.
        host.until(() -> !new com.altanex.altanex.Db.DbHelper(host.app).composeJSONfromSQLite().contains("\"0\""));

        RecyclerView list = open(R.id.nav_may_know);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Ben Tester", Host.text(row(list, 0, R.id.tv_name), R.id.tv_name));
        // Here the floating button reloads the list; the progress bar shows at once and hides when
        // the reload ends.
        userArea.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, userArea.contentProgressBar.getVisibility());
        host.until(() -> userArea.contentProgressBar.getVisibility() == View.GONE);

        // Tapping the non-member's name offers a snackbar whose action texts Zed and confirms with
        // a toast.
        row(list, 1, R.id.tv_name).performClick();
        host.step(0);
        Host.snackbar(userArea).findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals("5550009", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("An invitation has been sent to Zed", Host.toast());

        // A refresh whose first row lacks a field leaves the list empty.
        ((com.altanex.altanex.Fragment.MayKnowFragment) UserAreaTest.current(userArea))
                .parseJsonResponse(new org.json.JSONObject("{\"mayKnow\":[{\"name\":\"Bad\"}]}"));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, UserAreaTest.current(userArea).getView().findViewById(R.id.emptyHolder).getVisibility());
    }
}
