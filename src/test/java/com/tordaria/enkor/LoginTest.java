/*
 * Drives ActivityLogin through typeAndLogin, which opens a fresh screen, fills both fields and
 * clicks login. The tests check three outcomes. Empty input gets field errors and starts nothing.
 * Good credentials finish the screen, open home and store the profile locally without the plain
 * password. A bad password leaves the server's message in a dialog.
 */
package com.tordaria.enkor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.tordaria.enkor.ui.ActivityLogin;
import com.tordaria.enkor.ui.home.ActivityHome;
import com.tordaria.enkor.utilhelper.DBController;

import org.junit.Test;

public class LoginTest extends AppTestSupport {

    /**
     * Each call opens a new ActivityLogin, so the second call in a test checks the password error
     * on a screen whose username is filled in.
     */
    private ActivityLogin typeAndLogin(String username, String password) {
        ActivityLogin login = open(ActivityLogin.class, new Intent());
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        return login;
    }

    @Test
    public void emptyFieldsAreRefusedOnTheField() {
        ActivityLogin login = typeAndLogin("", "x");
        assertEquals("Enter username", ((EditText) login.findViewById(R.id.username)).getError().toString());
        login = typeAndLogin("admin", "");
        assertEquals("Enter password", ((EditText) login.findViewById(R.id.password)).getError().toString());
        // This is checked on the second screen only; a validation error must stop the click before
        // any activity starts.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void goodCredentialsStoreTheUserAndOpenHome() throws Exception {
        ActivityLogin login = typeAndLogin("9200000001", "tech123");
        waitFor(() -> login.isFinishing());
        assertNotNull(next(login, ActivityHome.class));
        DBController db = new DBController(login);
        assertEquals("Ravi Kumar", db.getPersonName());
        assertEquals("7", db.getPersonLvl());
        // Only inequality with the typed password is required; the test doesn't fix the stored
        // form.
        assertNotEquals("tech123", db.getPersonPass());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        ActivityLogin login = typeAndLogin("admin", "wrong");
        waitFor(() -> findText(dialogView(), "Invalid username or password") != null);
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
