package com.solvimex.android.paxi.tenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvimex.android.paxi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TntWebboardCommentActivityTest extends TntTestBase {

    private static String msg(LinearLayout comments, int i) {
        return ((TextView) ((LinearLayout) comments.getChildAt(i)).getChildAt(0)).getText().toString();
    }

    @Test
    public void postShowsCommentsAndTheTenantAddsEditsAndRemovesOwn() throws Exception {
        signIn("tenant", "en");
        JSONObject seedPost = seed().getJSONArray("webboards").getJSONObject(0);
        String id = seedPost.getString("webboard_id");
        TntWebboardCommentActivity screen = Robolectric.buildActivity(TntWebboardCommentActivity.class,
                new Intent().putExtra("webboard_id", id)).setup().get();
        LinearLayout comments = screen.findViewById(R.id.LL_comment);
        waitFor(() -> comments.getChildCount() > 0);

        JSONObject post = answer("society/webboard/detail", "&webboard_id=" + id).getJSONArray("data").getJSONObject(0);
        assertEquals(seedPost.getString("title"), text(comments.getRootView(), R.id.webboard_title));
        assertEquals(Html.fromHtml(seedPost.getString("detail")).toString(), text(comments.getRootView(), R.id.webboard_detail));
        JSONArray seedComments = seedPost.getJSONArray("comments");
        int count = seedComments.length();
        assertEquals(count, comments.getChildCount());
        for (int i = 0; i < count; i++) {
            JSONObject c = post.getJSONArray("comments").getJSONObject(i);
            LinearLayout row = (LinearLayout) comments.getChildAt(i);
            assertEquals(seedComments.getJSONObject(i).getString("msg"), msg(comments, i));
            assertEquals(c.getString("name") + " - " + c.getString("date"), ((TextView) ((RelativeLayout) row.getChildAt(1)).getChildAt(0)).getText().toString());
            // only the tenant's own comments open the edit dialog
            assertEquals(seedComments.getJSONObject(i).optString("user_key").equals(prefs().getString("key", "")), row.hasOnClickListeners());
        }

        // an empty comment sends nothing (the backend would refuse it with a message)
        EditText input = screen.findViewById(R.id.edit_comment);
        click(screen.findViewById(R.id.RL_btn));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(ShadowToast.getLatestToast());
        assertEquals(count, comments.getChildCount());

        String added = "Is the rooftop open on holidays too?";
        input.setText(added);
        click(screen.findViewById(R.id.RL_btn));
        waitFor(() -> comments.getChildCount() == count + 1);
        assertEquals(added, msg(comments, count));
        assertEquals("", input.getText().toString());

        // the tenant's first comment: edit it, then remove it
        assertEquals("1", post.getJSONArray("comments").getJSONObject(0).getString("can_edit"));
        click(comments.getChildAt(0));
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = edit.findViewById(R.id.edit_comment);
        assertEquals(seedComments.getJSONObject(0).getString("msg"), field.getText().toString());
        field.setText("Thank you! Is the rooftop open to tenants at night?");
        click(edit.findViewById(R.id.btn_send));
        waitFor(() -> !edit.isShowing());
        assertEquals("Thank you! Is the rooftop open to tenants at night?", msg(comments, 0));

        click(comments.getChildAt(0));
        AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
        click(remove.findViewById(R.id.btn_delete));
        waitFor(() -> !remove.isShowing());
        assertEquals(count, comments.getChildCount());
        assertEquals(seedComments.getJSONObject(1).getString("msg"), msg(comments, 0));
    }

    @Test
    public void failedPostRequestHidesTheOverlayAndSaysSo() throws Exception {
        assertFailedLoadHidesTheOverlayAndSaysSo(TntWebboardCommentActivity.class,
                new Intent().putExtra("webboard_id", seed().getJSONArray("webboards").getJSONObject(0).getString("webboard_id")));
    }
}
