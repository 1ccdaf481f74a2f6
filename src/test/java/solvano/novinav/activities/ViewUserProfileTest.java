/*
 * Tests ViewUserProfile, reached the way a rider reaches it. logInAndOpenAccount clears the user
 * table and logs one rider in. openFromSearch or openRow then clicks a row of the account screen
 * and builds the profile from the intent that click started. Several tests switch riders partway
 * to play both sides of a friend request against the same Host.Server data, so what one rider
 * sends or answers is what the other then sees. Broken connections are simulated by pointing
 * single URLConfig addresses at ViewMyAccountActivityTest.brokenAddress once the profile has
 * loaded.
 */
package solvano.novinav.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import solvano.novinav.Host;
import solvano.novinav.R;
import solvano.novinav.helpers.database.SQLDatabaseHandler;
import solvano.novinav.helpers.url.URLConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewUserProfileTest {

    @Rule
    public final Host.Server server = new Host.Server();

    @Test
    public void sendsAndAcceptsAFriendRequest() {
        ViewMyAccountActivity account = logInAndOpenAccount("Ben Biker", "ben@example.com", "59f1a2b3c4d6f", "2");
        ViewUserProfile carla = openFromSearch(account, "Carla");
        assertEquals("Carla Cruise", text(carla, R.id.txtUserAccountName));
        assertEquals("carla@example.com", text(carla, R.id.myTxtEmail));
        assertEquals("2017-05-07 09:15:00", text(carla, R.id.myTxtMemberSince));
        assertEquals("Netherlands", text(carla, R.id.myTxtFrom));
        assertEquals("Yamaha MT-07", text(carla, R.id.myTxtMotorcycle));

        Button addFriend = carla.findViewById(R.id.btnAddFriend);
        // The add-friend button is waited for because it becomes visible only after the profile's
        // friendship check answers.
        Host.waitFor(() -> addFriend.getVisibility() == View.VISIBLE);
        assertEquals(carla.getString(R.string.friend_status_add_friend), addFriend.getText().toString());
        addFriend.performClick();
        Host.waitFor(() -> addFriend.getText().toString().equals(carla.getString(R.string.friend_status_request_sent)));
        // Once a request is sent, the button shows the sent state and can no longer be clicked.
        assertFalse(addFriend.isClickable());

        // Carla answers on her own device
        account = logInAndOpenAccount("Carla Cruise", "carla@example.com", "59f1a2b3c4d71", "3");
        ViewUserProfile ben = openFromSearch(account, "Ben");
        // Ben's request to Carla is now pending, so Carla sees the accept and decline controls on
        // his profile.
        View response = ben.findViewById(R.id.friendRequestResponseLayout);
        Host.waitFor(() -> response.getVisibility() == View.VISIBLE);
        ben.findViewById(R.id.btnAcceptFriendRequest).performClick();
        Button status = ben.findViewById(R.id.btnAddFriend);
        Host.waitFor(() -> status.getText().toString().equals(ben.getString(R.string.friend_status_friends)));
        // Accepting switches the status to friends and hides the response controls.
        assertEquals(View.GONE, response.getVisibility());

        ben.findViewById(R.id.btnUserAccountFriends).performClick();
        LinearLayout bensFriends = ben.findViewById(R.id.linearUserAccountView);
        Host.waitFor(() -> bensFriends.getChildCount() == 2);
        // Ben's friends are Anna, from the starting data, and Carla, just accepted. The friends
        // list replaces the info layout.
        assertEquals(Arrays.asList("Anna Rider", "Carla Cruise"), ViewMyAccountActivityTest.names(bensFriends));
        assertEquals(View.GONE, ben.findViewById(R.id.userInfoLayout).getVisibility());
    }

    @Test
    public void aDeclinedRiderCanAskAgain() {
        ViewMyAccountActivity account = logInAndOpenAccount("Anna Rider", "anna@example.com", "59f1a2b3c4d5e", "1");
        SQLDatabaseHandler db = new SQLDatabaseHandler(RuntimeEnvironment.getApplication());
        // The friends are synced first, so the requests list below has Carla to show.
        Host.waitFor(() -> db.getAllFriends().size() == 2);
        account.findViewById(R.id.btnNewfriendRequests).performClick();
        ViewUserProfile carla = openRow(account.findViewById(R.id.myFriendsLayout), 0);
        assertEquals("Carla Cruise", text(carla, R.id.txtUserAccountName));
        View response = carla.findViewById(R.id.friendRequestResponseLayout);
        Host.waitFor(() -> response.getVisibility() == View.VISIBLE);
        Button addFriend = carla.findViewById(R.id.btnAddFriend);
        // While a request waits for an answer, the add-friend button is hidden.
        assertEquals(View.GONE, addFriend.getVisibility());

        carla.findViewById(R.id.btnDeclineFriendRequest).performClick();
        Host.waitFor(() -> response.getVisibility() == View.GONE);
        // Declining hides the response controls and shows the add-friend button again.
        assertEquals(View.VISIBLE, addFriend.getVisibility());

        // Carla sees that Anna declined, and asks again
        account = logInAndOpenAccount("Carla Cruise", "carla@example.com", "59f1a2b3c4d71", "3");
        ViewUserProfile anna = openFromSearch(account, "Anna");
        Button askAgain = anna.findViewById(R.id.btnAddFriend);
        Host.waitFor(() -> askAgain.getVisibility() == View.VISIBLE);
        // The rider who was declined sees "add friend" again, and the request can be sent anew.
        assertEquals(anna.getString(R.string.friend_status_add_friend), askAgain.getText().toString());
        assertEquals(View.GONE, anna.findViewById(R.id.friendRequestResponseLayout).getVisibility());
        askAgain.performClick();
        Host.waitFor(() -> askAgain.getText().toString().equals(anna.getString(R.string.friend_status_request_sent)));
    }

    @Test
    public void showsAFriendFromTheFriendsListWithUnknownForEmptyFields() {
        ViewMyAccountActivity account = logInAndOpenAccount("Anna Rider", "anna@example.com", "59f1a2b3c4d5e", "1");
        SQLDatabaseHandler db = new SQLDatabaseHandler(RuntimeEnvironment.getApplication());
        Host.waitFor(() -> db.getAllFriends().size() == 2);
        account.findViewById(R.id.btnAccountFriends).performClick();
        ViewUserProfile ben = openRow(account.findViewById(R.id.myFriendsLayout), 0);
        assertEquals("Ben Biker", text(ben, R.id.txtUserAccountName));
        assertEquals("ben@example.com", text(ben, R.id.myTxtEmail));
        assertEquals("(unknown)", text(ben, R.id.myTxtFrom));
        assertEquals("(unknown)", text(ben, R.id.myTxtMotorcycle));
        // Opening a friend's profile from the account screen's friends list also finishes the
        // account screen.
        assertTrue(account.isFinishing());
    }

    @Test
    public void aBrokenConnectionIsReportedAndChangesNothing() throws Exception {
        // The broken address is made before logging in. URLConfig addresses are changed only after
        // the profile they affect has loaded.
        String broken = ViewMyAccountActivityTest.brokenAddress();
        ViewMyAccountActivity account = logInAndOpenAccount("Anna Rider", "anna@example.com", "59f1a2b3c4d5e", "1");
        SQLDatabaseHandler db = new SQLDatabaseHandler(RuntimeEnvironment.getApplication());
        Host.waitFor(() -> db.getAllFriends().size() == 2);
        account.findViewById(R.id.btnNewfriendRequests).performClick();
        ViewUserProfile carla = openRow(account.findViewById(R.id.myFriendsLayout), 0);
        View response = carla.findViewById(R.id.friendRequestResponseLayout);
        Host.waitFor(() -> response.getVisibility() == View.VISIBLE);
        // Only the status update is redirected. The accept fails, logs under
        // "updateFriendshipStatus" and leaves the response controls shown.
        URLConfig.URL_UPDATE_FRIENDSHIP_STATUS = URLConfig.URL_UPDATE_FRIENDSHIP_STATUS.replace(server.url(), broken);
        carla.findViewById(R.id.btnAcceptFriendRequest).performClick();
        Host.waitFor(() -> !ShadowLog.getLogsForTag("updateFriendshipStatus").isEmpty());
        assertEquals(View.VISIBLE, response.getVisibility());

        account = logInAndOpenAccount("Ben Biker", "ben@example.com", "59f1a2b3c4d6f", "2");
        carla = openFromSearch(account, "Carla");
        Button addFriend = carla.findViewById(R.id.btnAddFriend);
        Host.waitFor(() -> addFriend.getVisibility() == View.VISIBLE);
        URLConfig.URL_ADD_FRIEND = URLConfig.URL_ADD_FRIEND.replace(server.url(), broken);
        addFriend.performClick();
        // A failed add-friend request raises a toast and leaves the button's label at "add
        // friend".
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(carla.getString(R.string.friend_status_add_friend), addFriend.getText().toString());

        URLConfig.URL_CHECK_FRIENDSHIP = URLConfig.URL_CHECK_FRIENDSHIP.replace(server.url(), broken);
        // Logs are counted before the profile opens, so the wait sees this profile's own
        // friendship check. When that check fails, the add-friend button stays hidden.
        int logged = ShadowLog.getLogsForTag("STATUSRESPONSE").size();
        ViewUserProfile anna = openFromSearch(account, "Anna");
        Host.waitFor(() -> ShadowLog.getLogsForTag("STATUSRESPONSE").size() > logged);
        assertEquals(View.GONE, anna.findViewById(R.id.btnAddFriend).getVisibility());
    }

    @Test
    public void aRiderWhoseRowLacksAFieldClosesWithTheError() {
        // The user JSON lacks "created_at". The profile shows org.json's message for the missing
        // key as a toast and finishes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewUserProfile.class).putExtra("user",
                "{\"name\":\"Ben Biker\",\"unique_id\":\"59f1a2b3c4d6f\",\"id\":\"2\",\"picture_url\":\"\",\"email\":\"ben@example.com\"}");
        ViewUserProfile ben = Robolectric.buildActivity(ViewUserProfile.class, intent).setup().get();
        assertTrue(ben.isFinishing());
        assertEquals("No value for created_at", ShadowToast.getTextOfLatestToast());
    }

    /** Logs the rider in alone (as after a log out and log in) and opens the account screen. */
    private static ViewMyAccountActivity logInAndOpenAccount(String name, String email, String uniqueId, String id) {
        // Without deleting first, the previous rider's row would stay beside the new one.
        new SQLDatabaseHandler(RuntimeEnvironment.getApplication()).deleteUsers();
        Host.logIn(name, email, uniqueId, id);
        return Robolectric.setupActivity(ViewMyAccountActivity.class);
    }

    /** Types the term into the account's search field and opens the first rider found. */
    private static ViewUserProfile openFromSearch(ViewMyAccountActivity account, String term) {
        ((TextView) account.findViewById(R.id.accountSearchView)).setText(term);
        LinearLayout results = account.findViewById(R.id.linearAccountView);
        Host.waitFor(() -> results.getChildCount() > 0);
        return openRow(results, 0);
    }

    /** Clicks a row of a list of riders and opens the profile that the click starts. */
    private static ViewUserProfile openRow(LinearLayout list, int index) {
        list.getChildAt(index).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The class name is checked so that a click that starts another screen fails here, not
        // later when the profile is built.
        assertEquals(ViewUserProfile.class.getName(), started.getComponent().getClassName());
        // The profile is built from the started intent, so whatever extras the row put on it reach
        // the screen.
        return Robolectric.buildActivity(ViewUserProfile.class, started).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
