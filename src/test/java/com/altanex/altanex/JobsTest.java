/*
 * Checks the alarm-scheduled jobs and session teardown for a signed-in member. setUp makes Ann and
 * Ben, adds Ben and non-member Cat to the phone book and opens Ann's home screen. Tests read
 * scheduled alarms by the action of their saved intents, fire due alarms through Host, and check
 * results through DbHelper, NotificationManager and Session. Some tests act as other members over
 * HTTP with Host.as to create requests and new tokens for the jobs to react to.
 */
package com.altanex.altanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;

import com.altanex.altanex.Activity.LoginActivity;
import com.altanex.altanex.Activity.UserArea;
import com.altanex.altanex.Db.DbHelper;
import com.altanex.altanex.Preferences.Session;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Auto-sync, the delete job, notices, log out. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Host host;
    private UserArea userArea;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        Host.member("Ann", "5550001", "Female", "30", "Kenya", "Nairobi");
        Host.member("Ben", "5550002", "Male", "28", "Nigeria", "Lagos");
        host.addToPhoneBook("Ben", "5550002");
        host.addToPhoneBook("Cat", "5550003");
        userArea = host.home("ann@example.com");
    }

    /**
     * Jobs are named by their intent actions, and cancelled alarms drop out of this list.
     */
    private List<String> scheduledJobs() {
        List<String> tags = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            tags.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return tags;
    }

    /** The options menu, built as the action bar builds it. */
    private Menu optionsMenu() {
        // Built fresh each time so checked states come from onCreateOptionsMenu, which shows
        // whether the auto-sync choice was stored.
        Menu menu = new android.support.v7.view.menu.MenuBuilder(userArea);
        userArea.onCreateOptionsMenu(menu);
        return menu;
    }

    private String syncStatus() {
        // The JSON DbHelper builds from its SQLite rows; tests search it as text for a
        // contactStatus of "0" or a phone number.
        return new DbHelper(host.app).composeJSONfromSQLite();
    }

    @Test
    public void autoSyncSwitchSchedulesTheJobThatSyncsAndCancelsIt() throws Exception {
        // Auto-sync starts off, so there is no SyncContactJob alarm until the switch is used.
        assertFalse(scheduledJobs().contains("SyncContactJob"));
        Menu menu = optionsMenu();
        userArea.onOptionsItemSelected(menu.findItem(R.id.action_auto_sync));
        assertEquals("Contacts will sync automatically.", Host.toast());
        assertTrue(menu.findItem(R.id.action_auto_sync).isChecked());
        assertTrue(scheduledJobs().contains("SyncContactJob"));

        // Firing the alarm runs the sync; the wait ends once no stored contact still has
        // contactStatus "0".
        host.fireAlarms();
        host.until(() -> !syncStatus().contains("\"contactStatus\":\"0\""));

        // A rebuilt menu still shows the switch checked, so the choice outlived the old menu; a
        // second tap turns it off and removes the alarm.
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.action_auto_sync).isChecked());
        userArea.onOptionsItemSelected(menu.findItem(R.id.action_auto_sync));
        assertEquals("Contacts will not sync automatically.", Host.toast());
        assertFalse(scheduledJobs().contains("SyncContactJob"));
    }

    @Test
    public void deleteJobDropsContactsGoneFromThePhoneBook() throws Exception {
        // DeleteContactJob is already scheduled after sign-in, with no switch needed.
        assertTrue(scheduledJobs().contains("DeleteContactJob"));
        // Removing the number from the phone book alone leaves the app database untouched until
        // the job runs.
        host.app.getContentResolver().delete(Phone.CONTENT_URI, Phone.NUMBER + " = ?", new String[]{"5550003"});
        // Ten seconds of looper time pass first, so an alarm set within that time is due when
        // fireAlarms compares trigger times.
        host.step(10000);
        host.fireAlarms();
        // Of Ben and Cat only Ben remains, giving a count of 1.
        assertEquals(1, new DbHelper(host.app).dbAllContactsCount());
        assertFalse(syncStatus().contains("5550003"));
    }

    @Test
    public void noticeJobPostsNotificationsThatOpenTheirSection() throws Exception {
        NotificationManager notices = host.app.getSystemService(NotificationManager.class);
        // Ben sends a request toward member id 1, Ann, who was created first; the userID extra
        // below expects Ben as 2.
        Host.as("ben@example.com", "/api/contact", "{}", "X-CONTACT-ID", "1", "X-REQUEST-ID", "1");
        host.fireAlarms();
        host.until(() -> shadowOf(notices).getAllNotifications().size() == 1);
        // The notification's PendingIntent carries the fragment tag and sender id that open the
        // matching section.
        Intent open = shadowOf(shadowOf(notices).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(UserArea.TAG_REMOTE_CONTACT, open.getStringExtra("loadFragment"));
        assertEquals("2", open.getStringExtra("userID"));
        Host.member("Cat", "5550003", "Female", "40", "Kenya", "Nairobi");
        Host.as("cat@example.com", "/api/contact", "{}", "X-CONTACT-ID", "1", "X-REQUEST-ID", "1");
        host.fireAlarms();
        // The wait reads notification 0 until its userID becomes 3, Cat's id.
        host.until(() -> "3".equals(shadowOf(shadowOf(notices).getAllNotifications().get(0).contentIntent).getSavedIntent().getStringExtra("userID")));

        Host.as("ann@example.com", "/api/profile", "{\"privacy\":1}", "X-UPDATE-TYPE", "updatePrivacy");
        Host.as("ben@example.com", "/api/contact", "{}", "X-CONTACT-ID", "1", "X-REQUEST-ID", "4");
        Host.as("ben@example.com", "/api/contact", "{}", "X-CONTACT-ID", "1", "X-REQUEST-ID", "0");
        // Clearing the old notices lets the final check show that this run posted none.
        notices.cancelAll();
        host.fireAlarms();
        // Ann's token was replaced above, so the job logs this phone out instead.
        host.until(() -> !new Session(host.app).getLoggedIn());
        // No notice is posted by the run that logs out, even with new requests waiting.
        assertEquals(0, shadowOf(notices).getAllNotifications().size());
    }

    @Test
    public void logoutCancelsEveryJobAndReturnsToLoginWithTheEmail() {
        assertFalse(scheduledJobs().isEmpty());
        userArea.onOptionsItemSelected(optionsMenu().findItem(R.id.action_logout));
        assertTrue(scheduledJobs().isEmpty());
        // getNextStartedActivity pops the intent, so it is read only once here.
        Intent login = shadowOf(userArea).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("ann@example.com", login.getStringExtra("email"));
        assertTrue(userArea.isFinishing());
        assertEquals(0, new DbHelper(host.app).dbAllContactsCount());
    }

    @Test
    public void replacedTokenLogsTheSessionOut() throws Exception {
        // Logging in as Ann elsewhere replaces her token, so the sync started by the button fails
        // authentication and ends the session.
        Host.as("ann@example.com", "/api/profile", "{}", "X-UPDATE-TYPE", "getXuserInfo", "X-CONTACT-ID", "2");
        userArea.findViewById(R.id.fab).performClick();
        host.until(() -> !new Session(host.app).getLoggedIn());
        Intent login = shadowOf(userArea).getNextStartedActivity();
        assertEquals("Authentication failure", login.getStringExtra("title"));
        // The forced logout cancels the jobs just as the menu logout does.
        assertTrue(scheduledJobs().isEmpty());
    }
}
