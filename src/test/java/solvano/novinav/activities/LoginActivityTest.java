/*
 * Checks logging in and registering, started from the main screen's menu, with the Host.Server
 * rule in place. Afterwards it reads what the app stored: the user details from SQLDatabaseHandler
 * and the logged-in flag from SessionManager. Each test reaches LoginActivity through openLogin.
 * submit fills the form, taps a button and waits for the toast that answers it. A success closes
 * the login screen and stores the user. The refused attempts must leave the screen open with no
 * user and no session stored.
 */
package solvano.novinav.activities;

import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import solvano.novinav.Host;
import solvano.novinav.R;
import solvano.novinav.helpers.database.SQLDatabaseHandler;
import solvano.novinav.helpers.database.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Logging in and registering, as the stub server answers the app. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * JUnit applies this rule around each test method on a fresh test instance.
     */
    @Rule
    public final Host.Server server = new Host.Server();

    @Test
    public void logsInASampleUserFromTheMenu() {
        MainActivity main = Host.openMain();
        LoginActivity login = openLogin(main);

        // Login passes null for the name, so only the e-mail and password fields are filled.
        submit(login, null, "anna@example.com", "secret", R.id.btnLogin);

        assertTrue(login.isFinishing());
        assertEquals("Logged in", ShadowToast.getTextOfLatestToast());
        HashMap<String, String> user = storedUser();
        assertEquals("Anna Rider", user.get("name"));
        // The stored details come back as strings, so even the id is compared as "1".
        assertEquals("59f1a2b3c4d5e", user.get("unique_id"));
        assertEquals("1", user.get("id"));
        assertTrue(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        // The menu opened again offers Log out.
        assertEquals(View.VISIBLE, Host.openMenu(main).findViewById(R.id.btnMenuLogout).getVisibility());
    }

    @Test
    public void registersANewRider() {
        LoginActivity login = openLogin(Host.openMain());

        submit(login, "Dirk Duster", "dirk@example.com", "pass1", R.id.btnRegister);

        assertTrue(login.isFinishing());
        assertEquals("Registered and logged in", ShadowToast.getTextOfLatestToast());
        assertEquals("dirk@example.com", storedUser().get("email"));
        // Read through a second storedUser call; each call opens a new database handler.
        assertEquals("4", storedUser().get("id"));
        assertTrue(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
    }

    @Test
    public void refusesEmptyFieldsWrongPasswordAndTakenEmail() {
        LoginActivity login = openLogin(Host.openMain());

        // Four attempts in a row on the same open screen: an empty password, an empty name when
        // registering, a wrong password and an e-mail that is already taken.
        submit(login, null, "anna@example.com", "", R.id.btnLogin);
        assertEquals("Please enter your e-mail and password", ShadowToast.getTextOfLatestToast());
        // The empty name is set on purpose, since null would leave whatever the field held.
        submit(login, "", "anna@example.com", "secret", R.id.btnRegister);
        assertEquals("Please enter your name, e-mail and password", ShadowToast.getTextOfLatestToast());
        submit(login, null, "anna@example.com", "wrong", R.id.btnLogin);
        assertEquals("Login credentials are wrong. Please try again!", ShadowToast.getTextOfLatestToast());
        submit(login, "Anna Again", "anna@example.com", "secret", R.id.btnRegister);
        assertEquals("User already existed with anna@example.com", ShadowToast.getTextOfLatestToast());

        // After all four refusals the screen is still open, no name is stored and there is no
        // logged-in session.
        assertFalse(login.isFinishing());
        assertNull(storedUser().get("name"));
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
    }

    /** Main screen, menu, Login: the login screen the menu starts. */
    private static LoginActivity openLogin(MainActivity main) {
        MenuActivity menu = Host.openMenu(main);
        menu.findViewById(R.id.btnMenuLogin).performClick();
        return Host.next(LoginActivity.class);
    }

    /** Fills the form (a null name leaves it as it is), taps button and waits for the answer. */
    private static void submit(LoginActivity login, String name, String email, String password, int button) {
        if (name != null) {
            ((EditText) login.findViewById(R.id.inputName)).setText(name);
        }
        ((EditText) login.findViewById(R.id.inputEmail)).setText(email);
        ((EditText) login.findViewById(R.id.inputPassword)).setText(password);
        // Clearing the toasts first makes the wait below end only on this click's toast, not on
        // one left by an earlier submit.
        ShadowToast.reset();
        login.findViewById(button).performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    private static HashMap<String, String> storedUser() {
        // A new handler on each call reads back whatever the app has stored.
        return new SQLDatabaseHandler(RuntimeEnvironment.getApplication()).getUserDetails();
    }
}
