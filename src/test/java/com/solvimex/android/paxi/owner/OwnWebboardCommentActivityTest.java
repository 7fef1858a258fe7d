/*
 * Drives the owner's comment screen for post W1 through a full round. The loaded list must match
 * the backend's comments, an empty send must add nothing, and a typed comment is appended and
 * clears the box. A tap on that comment edits it in a dialog, and a second tap deletes it. The
 * last step is also checked against the backend, so the post ends with the comment count it
 * started with.
 */
package com.solvimex.android.paxi.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvimex.android.paxi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OwnWebboardCommentActivityTest extends OwnerTestBase {

    @Test
    public void addEditAndRemoveOnesOwnComments() throws Exception {
        signIn("owner", "en");
        // a post of the seed where the owner has commented, as the society list passes it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OwnWebboardCommentActivity.class).putExtra("webboard_id", "W1");
        OwnWebboardCommentActivity activity = Robolectric.buildActivity(OwnWebboardCommentActivity.class, intent).setup().get();
        JSONObject post = owner("society/webboard/detail", "webboard_id=W1").getJSONObject(0);
        JSONArray comments = post.getJSONArray("comments");
        int count = comments.length();
        LinearLayout list = activity.findViewById(R.id.LL_comment);
        waitFor(() -> list.getChildCount() == count);
        assertEquals(post.getString("title"), text(activity.getWindow().getDecorView(), R.id.webboard_title));
        for (int i = 0; i < count; i++) {
            assertEquals(comments.getJSONObject(i).getString("msg"), msg(list, i));
            // Only rows whose can_edit is "1" take taps, so the owner can open just their own
            // comments.
            assertEquals(comments.getJSONObject(i).getString("can_edit").equals("1"), list.getChildAt(i).hasOnClickListeners());
        }

        // an empty comment is not sent (the backend would refuse it with a toast)
        EditText box = activity.findViewById(R.id.edit_comment);
        click(activity.findViewById(R.id.RL_btn));
        box.setText("Rooftop is closed on Monday for cleaning.");
        click(activity.findViewById(R.id.RL_btn));
        // The first tap above had an empty box, yet exactly one new row is expected, placed last
        // at index count.
        waitFor(() -> list.getChildCount() == count + 1);
        assertEquals("Rooftop is closed on Monday for cleaning.", msg(list, count));
        assertEquals("", box.getText().toString());

        // The new comment is the last row, at index count, and a tap on it opens a dialog
        // prefilled with its text.
        click(list.getChildAt(count));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = dialog.findViewById(R.id.edit_comment);
        assertEquals("Rooftop is closed on Monday for cleaning.", edit.getText().toString());
        edit.setText("Rooftop is closed on Tuesday for cleaning.");
        click(dialog.findViewById(R.id.btn_send));
        waitFor(() -> !dialog.isShowing());
        assertEquals("Rooftop is closed on Tuesday for cleaning.", msg(list, count));

        // A second tap on the same row opens the dialog again; this time its delete button is
        // used.
        click(list.getChildAt(count));
        AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
        click(remove.findViewById(R.id.btn_delete));
        waitFor(() -> !remove.isShowing());
        assertEquals(count, list.getChildCount());
        // Asking the backend again checks that the deletion reached it and not only the list on
        // screen.
        assertEquals(count, owner("society/webboard/detail", "webboard_id=W1").getJSONObject(0).getJSONArray("comments").length());
        assertFalse(ShadowToast.shownToastCount() > 0);
    }

    /**
     * Reads the message of row i, which sits in the row's first child as a TextView.
     */
    private static String msg(LinearLayout list, int i) {
        return ((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString();
    }
}
