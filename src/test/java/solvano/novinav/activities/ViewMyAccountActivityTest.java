/*
 * Tests ViewMyAccountActivity against the Host.Server stub. It covers the account details of the
 * logged-in user, friendships and friends synced into the SQLDatabaseHandler tables, the friend
 * request button, the friends list and the search list. brokenAddress supplies a local socket that
 * answers with plain text. Tests point single URLConfig addresses at it to make those requests
 * fail. names reads rider names from list rows and register adds users to the stub server before a
 * search. brokenAddress and names are also used by ViewUserProfileTest.
 */
package solvano.novinav.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import solvano.novinav.Host;
import solvano.novinav.R;
import solvano.novinav.helpers.database.SQLDatabaseHandler;
import solvano.novinav.helpers.url.URLConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewMyAccountActivityTest {

    @Rule
    public final Host.Server server = new Host.Server();

    @Test
    public void showsInfoFriendsSearchAndFriendRequests() {
        Host.logIn("Anna Rider", "anna@example.com", "59f1a2b3c4d5e", "1");
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        menu.findViewById(R.id.btnMenuAccount).performClick();
        // The account screen is built from the intent the menu started, so any extras the menu
        // sets reach it.
        Intent started = shadowOf(menu).getNextStartedActivity();
        ViewMyAccountActivity account = Robolectric.buildActivity(ViewMyAccountActivity.class, started).setup().get();

        assertEquals("Anna Rider", text(account, R.id.txtAccountName));
        assertEquals("anna@example.com", text(account, R.id.myTxtEmail));
        assertEquals("2017-05-02 10:00:00", text(account, R.id.myTxtMemberSince));
        // "Utrecht, Netherlands" joins the city and the country with a comma when both are set.
        // The last block of the third test shows each of them alone.
        assertEquals("Utrecht, Netherlands", text(account, R.id.myTxtFrom));
        assertEquals("Honda CB500F", text(account, R.id.myTxtMotorcycle));

        // Friendships and the other riders in them are synced from the server into the local tables
        SQLDatabaseHandler db = new SQLDatabaseHandler(RuntimeEnvironment.getApplication());
        // Friendships are counted only after the friend rows arrive, so both tables are filled
        // when the button is checked.
        Host.waitFor(() -> db.getAllFriends().size() == 2);
        assertEquals(2, db.getFriendShips().size());
        Button requests = account.findViewById(R.id.btnNewfriendRequests);
        assertEquals(View.VISIBLE, requests.getVisibility());
        // One of the two friendships is a pending request, and the button counts it in its text.
        assertEquals("You have 1 new friend request!", requests.getText().toString());

        account.findViewById(R.id.btnAccountFriends).performClick();
        LinearLayout friends = account.findViewById(R.id.myFriendsLayout);
        assertEquals(View.VISIBLE, friends.getVisibility());
        assertTrue(names(friends).contains("Ben Biker"));

        ((TextView) account.findViewById(R.id.accountSearchView)).setText("Ben");
        LinearLayout results = account.findViewById(R.id.linearAccountView);
        Host.waitFor(() -> results.getChildCount() > 0);
        assertEquals(Collections.singletonList("Ben Biker"), names(results));

        // The requests button lists only the pending requester, Carla, in the same layout that
        // held the friends list.
        requests.performClick();
        assertEquals(Collections.singletonList("Carla Cruise"), names(friends));
    }

    @Test
    public void searchSkipsOneselfAndLooksAtFiveUsersAtMost() throws Exception {
        // With five more "Anna" users, six match the search, and Anna Rider herself comes first.
        // Only the first five are looked at, and she is left out, which leaves four names; Anna
        // Six falls away.
        for (String name : new String[]{"Anna Two", "Anna Three", "Anna Four", "Anna Five", "Anna Six"}) {
            register(name);
        }
        Host.logIn("Anna Rider", "anna@example.com", "59f1a2b3c4d5e", "1");
        ViewMyAccountActivity account = Robolectric.setupActivity(ViewMyAccountActivity.class);

        ((TextView) account.findViewById(R.id.accountSearchView)).setText("Anna");
        LinearLayout results = account.findViewById(R.id.linearAccountView);
        Host.waitFor(() -> results.getChildCount() > 0);
        assertEquals(Arrays.asList("Anna Two", "Anna Three", "Anna Four", "Anna Five"), names(results));
    }

    @Test
    public void showsUnknownForEmptyFieldsAndWhicheverPlaceIsSet() {
        SQLDatabaseHandler db = new SQLDatabaseHandler(RuntimeEnvironment.getApplication());
        // Every field left empty must show "(unknown)".
        db.addUser("Ben Biker", "", "59f1a2b3c4d6f", "", "", "", "", "2", "", "");
        ViewMyAccountActivity account = Robolectric.setupActivity(ViewMyAccountActivity.class);
        assertEquals("(unknown)", text(account, R.id.myTxtEmail));
        assertEquals("(unknown)", text(account, R.id.myTxtMemberSince));
        assertEquals("(unknown)", text(account, R.id.myTxtFrom));
        assertEquals("(unknown)", text(account, R.id.myTxtMotorcycle));

        // Users are deleted before each new addUser, so the screen reads a single user row.
        db.deleteUsers();
        // Only one of the two place arguments is set in each of the next two users. From then
        // shows that value alone, without a comma.
        db.addUser("Ben Biker", "ben@example.com", "59f1a2b3c4d6f", "", "", "Utrecht", "", "2", "", "");
        account = Robolectric.setupActivity(ViewMyAccountActivity.class);
        assertEquals("Utrecht", text(account, R.id.myTxtFrom));

        db.deleteUsers();
        db.addUser("Ben Biker", "ben@example.com", "59f1a2b3c4d6f", "", "Netherlands", "", "", "2", "", "");
        account = Robolectric.setupActivity(ViewMyAccountActivity.class);
        assertEquals("Netherlands", text(account, R.id.myTxtFrom));
    }

    @Test
    public void aBrokenConnectionLeavesFriendsAndSearchEmpty() throws Exception {
        String broken = brokenAddress();
        // Only the friends and search addresses are redirected. The account row still comes from
        // logIn and the other requests still reach the stub.
        URLConfig.URL_GET_ALL_FRIENDS_FROM_NOVI_ID = URLConfig.URL_GET_ALL_FRIENDS_FROM_NOVI_ID.replace(server.url(), broken);
        URLConfig.URL_SEARCH_USERS = URLConfig.URL_SEARCH_USERS.replace(server.url(), broken);
        Host.logIn("Anna Rider", "anna@example.com", "59f1a2b3c4d5e", "1");
        ViewMyAccountActivity account = Robolectric.setupActivity(ViewMyAccountActivity.class);
        SQLDatabaseHandler db = new SQLDatabaseHandler(RuntimeEnvironment.getApplication());
        Host.waitFor(() -> !ShadowLog.getLogsForTag("error").isEmpty());
        // The friendship rows still arrive while no friend rows do, so the failed friends request
        // leaves that table empty.
        assertEquals(2, db.getFriendShips().size());
        assertEquals(0, db.getAllFriends().size());

        ((TextView) account.findViewById(R.id.accountSearchView)).setText("Ben");
        // A failed search leaves no change to wait for. The test waits out one second, then checks
        // that the results list has no rows.
        long end = System.currentTimeMillis() + 1000;
        Host.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(0, ((LinearLayout) account.findViewById(R.id.linearAccountView)).getChildCount());
    }

    /**
     * An address whose server answers a line of text instead of HTTP and hangs up, as a broken
     * connection does: the app's requests there fail without a body.
     */
    static String brokenAddress() throws IOException {
        // Port 0 lets the system pick a free port. The socket listens on the loopback address
        // only, with a backlog of 50.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Connections are served one after another until accept or a connection throws; the
            // thread then ends.
            while (true) {
                try (Socket connection = server.accept()) {
                    connection.getOutputStream().write("no answer\r\n".getBytes(StandardCharsets.UTF_8));
                    // Ending the output after the text line means the client gets neither an HTTP
                    // status line nor a body. The request is then read to its end before the
                    // connection closes.
                    connection.shutdownOutput();
                    connection.getInputStream().readAllBytes();
                } catch (IOException e) {
                    return;
                }
            }
        });
        // A daemon thread does not keep the test JVM alive. The server socket is never closed, so
        // the thread runs until the JVM exits.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The names in a list of riders as FriendsHandler and SearchHandler build it. */
    static List<String> names(LinearLayout list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is a LinearLayout whose second child is the name TextView; a row of another
            // shape throws ClassCastException.
            names.add(((TextView) ((LinearLayout) list.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return names;
    }

    /** Registers a rider on the stub server, as the app's register form posts it. */
    private void register(String name) throws Exception {
        String email = name.replace(' ', '.').toLowerCase() + "@example.com";
        String form = "name=" + URLEncoder.encode(name, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8")
                + "&password=secret";
        // setDoOutput(true) turns the request into a POST carrying the form below as its body.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/android_login_api/register.php").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The stub must echo the registered user back with the same name, or the search test
        // starts from the wrong data.
        assertTrue(new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("user").getString("name").equals(name));
    }
}
