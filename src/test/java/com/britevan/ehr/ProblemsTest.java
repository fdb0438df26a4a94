/*
 * Drives the problem list end to end in Robolectric against the node stub server, which StubServer
 * starts once for the class and logs in to again before each test. The first test fills an empty
 * list from the search screen, then saves and deletes. The second seeds one problem through the
 * presenter, then checks the Save & Exit and Cancel buttons. Each test uses its own patient id,
 * 101 or 102, for the lists the server keeps. Every wait goes through StubServer.await, which
 * idles the main looper until the awaited condition holds.
 */
package com.britevan.ehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.activities.IntakeProblemSearchActivity;
import com.britevan.ehr.activities.PreviewProblemsActivity;
import com.britevan.ehr.models.ICDCode;
import com.britevan.ehr.presenters.InTakeFormPresenter;
import com.britevan.ehr.views.InTakeFormView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ProblemsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void logIn() throws Exception {
        StubServer.logIn();
    }

    private static PreviewProblemsActivity open() {
        return Robolectric.buildActivity(PreviewProblemsActivity.class).setup().get();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listIMOCodes);
    }

    private static void tap(ListView list, int row, int id) {
        // Asks the adapter for a new row view, passing no convertView to recycle, so the row
        // needn't be laid out inside the ListView; the click reaches whatever listener getView set
        // on that child.
        list.getAdapter().getView(row, null, list).findViewById(id).performClick();
    }

    @Test
    public void emptyListThenAddFromSearchSaveAndDelete() throws Exception {
        Session.setPatientId("101");
        PreviewProblemsActivity preview = open();
        TextView empty = preview.findViewById(R.id.text_no_data_found);
        // The test expects patient 101 to start with no problems, so the empty text shows once the
        // server's answer has been handled.
        StubServer.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No Problems Added", empty.getText().toString());

        preview.findViewById(R.id.fab_add).performClick();
        Intent request = shadowOf(preview).getNextStartedActivity();
        // Building the search screen from the intent the fab started gives it the same extras a
        // real launch would.
        IntakeProblemSearchActivity search = Robolectric.buildActivity(IntakeProblemSearchActivity.class, request).setup().get();
        ((EditText) search.findViewById(R.id.edit_search)).setText("J");
        search.findViewById(R.id.btn_search).performClick();
        ListView results = search.findViewById(R.id.list_results);
        StubServer.await(() -> results.getAdapter() != null && results.getAdapter().getCount() == 3);
        for (int i = 0; i < 3; i++) {
            // Position and id are both i, so the three results are each picked once.
            results.performItemClick(null, i, i);
        }
        search.findViewById(R.id.btn_done).performClick();
        assertTrue(search.isFinishing());
        // Robolectric doesn't route results between activities, so the search's result intent is
        // handed to the preview against the same request.
        shadowOf(preview).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals(3, list(preview).getAdapter().getCount());

        // Deleting row 2 shows at once, 3 to 2, and leaves the Save button visible until the
        // change is sent.
        tap(list(preview), 2, R.id.btn_delete);
        assertEquals(2, list(preview).getAdapter().getCount());
        View save = preview.findViewById(R.id.saveButton);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        StubServer.await(() -> save.getVisibility() == View.GONE);

        PreviewProblemsActivity reopened = open();
        // A fresh screen loads from the server, so two rows here prove the save reached it.
        StubServer.await(() -> list(reopened).getAdapter().getCount() == 2);
        tap(list(reopened), 0, R.id.btn_delete);
        // Unlike the unsaved delete above, this one needs a wait, since the count changes only
        // after the server answers.
        StubServer.await(() -> list(reopened).getAdapter().getCount() == 1);
        assertEquals("J18.9", ((ICDCode) list(reopened).getAdapter().getItem(0)).getCode());
    }

    @Test
    public void saveAndExitDeletesUntickedThenFinishesAndCancelCloses() throws Exception {
        Session.setPatientId("102");
        AtomicBoolean saved = new AtomicBoolean();
        HashMap<String, String> params = new HashMap<>();
        // One problem, id 2, is stored directly so the screen opens with exactly one row.
        params.put("id", "[2]");
        params.put("examin_type", "3");
        new InTakeFormPresenter(new InTakeFormView() {
            public void showSuccess(String message, String action) {
                saved.set(true);
            }

            public void onError(String errorMessage) {
            }
        }).saveProblem(params);
        StubServer.await(saved::get);

        PreviewProblemsActivity preview = open();
        StubServer.await(() -> list(preview).getAdapter().getCount() == 1);
        // Unticks the only row's checkbox.
        tap(list(preview), 0, R.id.check_problem);
        preview.findViewById(R.id.btn_save_exit).performClick();
        TextView empty = preview.findViewById(R.id.text_no_data_found);
        StubServer.await(() -> empty.getVisibility() == View.VISIBLE);
        // The first Save & Exit deletes the unticked problem and stays open on the empty list; the
        // second, with nothing left to delete, finishes.
        assertFalse(preview.isFinishing());
        preview.findViewById(R.id.btn_save_exit).performClick();
        assertTrue(preview.isFinishing());

        PreviewProblemsActivity cancelled = open();
        // Cancel finishes at once, without waiting on the server.
        cancelled.findViewById(R.id.btn_cancel).performClick();
        assertTrue(cancelled.isFinishing());
    }
}
