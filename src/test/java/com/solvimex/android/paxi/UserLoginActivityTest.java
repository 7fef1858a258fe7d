package com.solvimex.android.paxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UserLoginActivityTest extends PaxiTestBase {

    @Test
    public void rolesAndLanguageSpinnersRelabelTheScreen() throws Exception {
        String label = adminLabel();
        prefs().edit().putString("admin_label", label).commit();
        JSONObject labels = new JSONObject(label).getJSONArray("data").getJSONObject(0);
        UserLoginActivity activity = Robolectric.setupActivity(UserLoginActivity.class);

        Spinner roles = activity.findViewById(R.id.spinner);
        assertEquals(labels.getJSONObject("tenant").getString("en"), roles.getItemAtPosition(0));
        assertEquals(labels.getJSONObject("owner").getString("en"), roles.getItemAtPosition(1));

        Spinner languages = activity.findViewById(R.id.spinner_lang);
        TextView signIn = activity.findViewById(R.id.btn_login);
        clickLater();
        languages.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(labels.getJSONObject("sign_in").getString("th"), signIn.getText().toString());
        assertEquals("th", prefs().getString("lang", ""));

        clickLater();
        languages.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(labels.getJSONObject("sign_in").getString("en"), signIn.getText().toString());
        assertEquals("en", prefs().getString("lang", ""));
    }
}
