/*
 * Drives the home screen of a signed-in member through Robolectric. setUp makes Ann and Ben on the
 * server and puts Ben and non-member Cat into the phone book. It then signs Ann in through
 * Host.home and keeps the contact ListView of the current fragment. The tests tap rows, the
 * floating button and menu items, then use Host.until to run the looper and started services until
 * the expected state appears, because syncing and inviting finish asynchronously.
 */
package com.altanex.altanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.ListView;

import com.altanex.altanex.Activity.InviteFriends;
import com.altanex.altanex.Activity.UserArea;
import com.altanex.altanex.Fragment.UserAreaFragment;
import com.altanex.altanex.Model.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The imported contact list, syncing it, inviting the non-members. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Made fresh before each test; its constructor resets the server and the app's static fields,
     * so tests share no members or contacts.
     */
    private Host host;
    private UserArea userArea;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        Host.member("Ann", "5550001", "Female", "30", "Kenya", "Nairobi");
        Host.member("Ben", "5550002", "Male", "28", "Nigeria", "Lagos");
        // The spaces in Ben's number are deliberate: the first test expects the listed phone to
        // read 5550002 all the same.
        host.addToPhoneBook("Ben", " 555 0002");
        host.addToPhoneBook("Cat", "5550003");
        userArea = host.home("ann@example.com");
        // Holding the view itself lets later assertions see adapter updates without looking the
        // list up again.
        list = UserAreaTest.current(userArea).getView().findViewById(R.id.listview_contacts);
    }

    /**
     * The cast holds only while the adapter's items are Contact instances.
     */
    private Contact row(int position) {
        return (Contact) list.getAdapter().getItem(position);
    }

    @Test
    public void homeListsThePhonesContactsAndTheyGetSyncedOneOrAll() {
        // Two phone-book entries give two rows with Ben first; stat starts at 0 and the taps below
        // wait for it to become 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("5550002", row(0).getPhone());
        assertEquals("2 contacts", userArea.getSupportActionBar().getSubtitle());
        assertEquals(0, row(0).getStat());

        // Tapping one row syncs only that contact, so row 1 must still read 0 once row 0 reaches
        // 1.
        list.performItemClick(null, 0, 0);
        host.until(() -> row(0).getStat() == 1);
        assertEquals(0, row(1).getStat());

        // The floating button syncs every row; Ben is still row 0 afterwards, so syncing must not
        // reorder the list.
        userArea.findViewById(R.id.fab).performClick();
        host.until(() -> row(1).getStat() == 1);
        assertEquals("Ben", row(0).getName());

        // A contact added after sign-in shows only once onRefresh reloads the phone book, taking
        // the count from 2 to 3.
        host.addToPhoneBook("Dan", "5550004");
        ((UserAreaFragment) UserAreaTest.current(userArea)).onRefresh();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Refreshed.", Host.toast());
    }

    @Test
    public void inviteScreenListsNonMembersSharesAndTextsThem() {
        // A full sync runs first so the invite list is built from synced stats; with Ben a member,
        // only Cat should be listed.
        userArea.findViewById(R.id.fab).performClick();
        host.until(() -> row(1).getStat() == 1);

        InviteFriends invite = Robolectric.buildActivity(InviteFriends.class).setup().get();
        ListView invites = invite.findViewById(R.id.invite_listView);
        assertEquals(1, invites.getAdapter().getCount());
        assertEquals("Not invited", Host.text(invites.getAdapter().getView(0, null, invites), R.id.tv_invite_stat));

        // Tapping a row opens the system share chooser and flips that row's label from Not invited
        // to Invited.
        invites.performItemClick(null, 0, 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(invite).getNextStartedActivity().getAction());
        assertEquals("Invited", Host.text(invites.getAdapter().getView(0, null, invites), R.id.tv_invite_stat));

        // Invite all texts every listed contact through SmsManager; with one non-member the toast
        // counts 1 and the last SMS goes to Cat's number.
        invite.onOptionsItemSelected(new RoboMenuItem(R.id.invite_all));
        host.until(() -> "Invitation sent successfully to 1 contacts.".equals(Host.toast()));
        assertEquals("5550003", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The first run let the background executor go, so a second one is sent too.
        org.robolectric.shadows.ShadowToast.reset();
        // The toast was cleared first so this wait sees a toast from the second run, not the one
        // left from the first.
        invite.onOptionsItemSelected(new RoboMenuItem(R.id.invite_all));
        host.until(() -> "Invitation sent successfully to 1 contacts.".equals(Host.toast()));

        // The toast is checked with no looper step, so onRefresh must show it synchronously.
        invite.onRefresh();
        assertEquals("Refreshed.", Host.toast());
    }
}
