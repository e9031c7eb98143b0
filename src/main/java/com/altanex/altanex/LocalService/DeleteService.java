/*
 * A recurring JobDispatcher job that removes local contacts whose number no longer appears in the
 * device's contact book. It first gathers every phone number from the contacts provider into a
 * set. It then walks DbHelper.getAllUsers and deletes each contact whose "phone" isn't in that
 * set. All of the work runs synchronously inside onStartJob.
 */
package com.altanex.altanex.LocalService;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.altanex.altanex.Db.DbHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Recurring job: deletes each local contact whose number is no longer in the phone's contact book.
 */
public class DeleteService extends JobService {

    @Override
    public boolean onStartJob(JobParameters job) {
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        // A null cursor ends the job before any deletion, so a failed query can't empty the local
        // table.
        if (cursor == null) return false;
        // Numbers are compared as UserAreaFragment stores them: trimmed, without spaces.
        Set<String> phoneBook = new HashSet<>();
        while (cursor.moveToNext()) {
            String number = cursor.getString(0);
            // For example, "555 0001 " becomes "5550001". Null numbers are skipped.
            if (number != null) phoneBook.add(number.trim().replace(" ", ""));
        }
        cursor.close();

        DbHelper dbHelper = new DbHelper(getApplicationContext());
        for (HashMap<String, String> contact : dbHelper.getAllUsers()) {
            if (!phoneBook.contains(contact.get("phone"))) {
                dbHelper.deleteLocalContact(contact.get("phone"));
            }
        }
        dbHelper.close();
        // Everything is already done, so the job reports that nothing is still running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return true;
    }
}
