/*
 * Checks that getNewFriendRequests, given user 1's friendship rows, keeps only the pending
 * requests another user sent. Of the four rows only row 2 is status 0 with action_user_id 3; row 3
 * is also status 0 but was sent by user 1 itself, and rows 1 and 4 have other statuses.
 */
package solvano.novinav.helpers.friends;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FriendsHandlerTest {

    @Test
    public void newFriendRequestsArePendingRequestsFromOthers() throws Exception {
        // Rows as getFriends.php gives them to user 1
        JSONArray friendships = new JSONArray()
                .put(friendship(1, 1, 2, 1, 2))
                .put(friendship(2, 3, 1, 0, 3))
                .put(friendship(3, 1, 4, 0, 1))
                .put(friendship(4, 5, 1, 2, 5));

        JSONArray requests = new FriendsHandler().getNewFriendRequests(friendships, "1");

        assertEquals(1, requests.length());
        assertEquals(2, requests.getJSONObject(0).getInt("friendship_id"));
    }

    /**
     * Builds one friendship row with every column a row carries, so the handler reads the rows it
     * expects.
     */
    private static JSONObject friendship(int id, int userOne, int userTwo, int status, int actionUser) throws Exception {
        return new JSONObject()
                .put("friendship_id", id)
                .put("user_one_id", userOne)
                .put("user_two_id", userTwo)
                .put("status", status)
                .put("action_user_id", actionUser)
                .put("created_at", "2017-05-08 20:00:00")
                .put("updated_at", "2017-05-08 20:00:00");
    }
}
