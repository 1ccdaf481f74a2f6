/*
 * Shows the signed-in user's own account screen: name, profile picture, account details, friends
 * list, a user search and a banner for pending friend requests. onCreate loads the user map from
 * the local database first, because every later step reads from it, then wires the buttons and
 * starts two asynchronous jobs. One job checks the profile picture against Facebook or the app
 * server and saves any newer picture URL locally. The other syncs friendships through
 * FriendsHandler and, in its callback, works out which requests are new. The info and friends
 * buttons share one area: each click shows one layout and hides the other, and gaining focus
 * counts as a click.
 */
package solvano.novinav.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.grantland.widget.AutofitHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import solvano.novinav.R;
import solvano.novinav.helpers.database.SQLDatabaseHandler;
import solvano.novinav.helpers.database.SessionManager;
import solvano.novinav.helpers.friends.FriendsHandler;
import solvano.novinav.helpers.friends.SearchHandler;
import solvano.novinav.helpers.url.URLConfig;

public class ViewMyAccountActivity extends Activity
{
    /**
     * Local database handler, created in initUserSession and reused by the friends button; the
     * picture callbacks and the friend-request click make their own handlers instead.
     */
    private SQLDatabaseHandler db;
    private SessionManager session;
    /**
     * User details from the local database, keyed by column name (for example "id", "unique_id",
     * "name", "picture_url", "email"). Every display method reads it, and the picture checks
     * replace it after saving a new URL.
     */
    private HashMap<String, String> user;

    private ImageButton btnProfilePicture;
    private Button infoButton;
    /**
     * Set in onCreate so that getActivity() can hand out this screen's instance.
     */
    static Activity activity;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_my_account);
        this.activity = this;

        // Must run before every call below, since each of them reads the user map.
        initUserSession();
        setUserName();
        // Must come before setProfileInfo, which requests focus on infoButton and would find it
        // unset otherwise.
        initButtons(); // Add listeners to buttons
        setProfilePicture();

        // Requesting focus here fires the info button's focus listener when the button wasn't
        // already focused, so the info layout starts out visible and the friends layout hidden.
        setProfileInfo();
        // Starts the asynchronous friendship sync; the new-request banner appears only once its
        // callback has run.
        getFriends();


    }

    private void initButtons()
    {
        initProfilePictureButton();
        initSearchView();
        initInfoButton();
        initFriendsButton();
    }

    /**
     * On click: start the 'ChangeProfilePictureActivity'
     */
    private void initProfilePictureButton(){
        btnProfilePicture = (ImageButton) findViewById(R.id.profilePictureButton);
        btnProfilePicture.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ChangeProfilePictureActivity.class);
                // The picture screen gets the server-side id and the saved URL rather than looking
                // them up itself.
                intent.putExtra("user_unique_id", user.get("unique_id"));
                intent.putExtra("picture_url", user.get("picture_url"));

                startActivity(intent);
            }
        });

    }

    /**
     * Initialize the AutoCompleteTextView
     */
    private void initSearchView()
    {
        AutoCompleteTextView searchView = (AutoCompleteTextView) this.findViewById(R.id.accountSearchView);
        // Search results are drawn straight into this layout and removed when the query no longer
        // applies.
        final LinearLayout rootLayout = (LinearLayout) findViewById(R.id.linearAccountView);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so typing "a" gives 1 and runs
                // a search for the whole text, while a backspace gives 0 and clears the results.
                if (count > 0)
                {
                    // A new SearchHandler is built for each keystroke and given the user's unique
                    // id with each query.
                    SearchHandler searchHandler = new SearchHandler();
                    searchHandler.setUser_unique_id(user.get("unique_id"));
                    searchHandler.search(getApplicationContext(), rootLayout, s.toString());
                } else{
                    rootLayout.removeAllViews();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Catches the case where the field ends up empty, such as after selecting all text
                // and deleting it, so no stale results stay on screen.
                if(s.toString().isEmpty()) {
                    rootLayout.removeAllViews();
                }
            }

        });
    }

    /**
     * Initialise the info button: show information like email, member since, etc.
     */
    private void initInfoButton() {
        infoButton = (Button) findViewById(R.id.btnAccountInfo);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.myInfoLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.myFriendsLayout).setVisibility(View.GONE);

                // Reloads the labels from the current user map, so details saved since onCreate
                // are shown.
                setProfileInfo();


            }
        });

        // Focus, for example from keyboard or D-pad navigation, behaves the same as a tap.
        infoButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus)
                {
                    infoButton.callOnClick();
                }
            }
        });
    }

    /**
     * Initialize the friends button; show the friends that are saved in the local database.
     */
    private void initFriendsButton() {
        final Button btnFriends = (Button) findViewById(R.id.btnAccountFriends);

        btnFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Normally set by initUserSession already; the check creates a handler if it
                // isn't.
                if (db == null)
                    db = new SQLDatabaseHandler(getApplicationContext());
                // The list comes only from the local database, so it shows whatever getFriends
                // last stored there.
                List<HashMap<String, String>> friendsList = db.getAllFriends();

                LinearLayout rootLayout = (LinearLayout) findViewById(R.id.myFriendsLayout);
                rootLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.myInfoLayout).setVisibility(View.GONE);

                FriendsHandler handler = new FriendsHandler();
                handler.showFriends(getApplicationContext(), rootLayout, friendsList);

            }
        });

        // As with the info button, gaining focus runs the click handler.
        btnFriends.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus)
                {
                    btnFriends.callOnClick();
                }
            }
        });
    }

    /**
     * Sets the name in the TextView at the top to the name of the user.
     */
    private void setUserName(){
        TextView txtAccountName = (TextView) findViewById(R.id.txtAccountName);
        // Lets the name's text size shrink to fit the view, so long names aren't cut off.
        AutofitHelper.create(txtAccountName);

        txtAccountName.setText(user.get("name"));
    }

    /**
     * Sets the profile picture in the ImageButton. With a Facebook profile the picture is loaded
     * from Facebook; otherwise the previously saved picture is shown and checked against the server.
     * If the profile picture has been changed, the new picture is saved to the local database
     * (and, for Facebook, sent to the server).
     */
    private void setProfilePicture()
    {
        // A current Facebook profile decides where the picture comes from: the Graph API when one
        // exists, otherwise the app server.
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            Bundle params = new Bundle();
            // picture.type(large) makes the Graph response carry the large picture URL under
            // picture.data.url.
            params.putString("fields", "id,email,gender,cover,picture.type(large)");
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me", params, HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {

                            FacebookRequestError error = response.getError();
                            // A Graph error leaves the button without a loaded picture and changes
                            // nothing stored.
                            if (error == null) {
                                JSONObject responseObj = response.getJSONObject();
                                Log.v("responseObj", response.getJSONObject().toString());
                                try {
                                    // A missing "picture" or "data" object throws here and is
                                    // caught below, so no update is attempted.
                                    String picture_id = responseObj.getJSONObject("picture").getJSONObject("data").getString("url");
                                    // The Facebook picture is shown whether or not it differs from
                                    // the saved one.
                                    Glide.with(getApplicationContext())
                                            .load(picture_id)
                                            .into(btnProfilePicture);
                                    // Update the picture on the server
                                    if (!user.get("picture_url").equals(picture_id))
                                    {
                                        // Only runs when the Facebook URL differs from the saved
                                        // picture_url; the server result is only logged, so local
                                        // storage is updated whatever the server replies.
                                        AsyncHttpClient httpClient = new AsyncHttpClient();
                                        RequestParams pictureRequestParams = new RequestParams();
                                        pictureRequestParams.put("unique_id", user.get("unique_id"));
                                        pictureRequestParams.put("url", picture_id);
                                        httpClient.post(getApplicationContext(), URLConfig.URL_UPDATE_PROFILE_PICTURE_URL,
                                                pictureRequestParams, new AsyncHttpResponseHandler()
                                        {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                Log.v("response:", new String(responseBody));
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                Log.e("error:", responseBody != null ? new String(responseBody) : String.valueOf(error));
                                            }
                                        });
                                        // Update the database
                                        SQLDatabaseHandler db = new SQLDatabaseHandler(getApplicationContext());
                                        // Stores the URL by the local row id, then reloads the
                                        // user map so picture_url holds the new value.
                                        db.updateProfilePicture(user.get("id"), picture_id);
                                        user = db.getUserDetails();
                                        // Runs the whole check again with the refreshed map; the
                                        // comparison with picture_url then decides whether a
                                        // further update is made.
                                        setProfilePicture(); // Load the new profile picture
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            request.executeAsync();
        } else {
            // Show the saved picture right away, then check the server for a newer one
            final String picture_id = user.get("picture_url");
            // Shows the saved URL at once so the button isn't blank while the server replies.
            Glide.with(getApplicationContext())
                    .load(picture_id)
                    .into(btnProfilePicture);
            // Asks the server for the current picture by unique_id; the reply is expected as JSON
            // holding a boolean "error" and, when that is false, a "picture_id" URL.
            AsyncHttpClient httpClient = new AsyncHttpClient();
            RequestParams pictureRequestParams = new RequestParams();
            pictureRequestParams.put("unique_id", user.get("unique_id"));
            httpClient.post(getApplicationContext(), URLConfig.URL_GET_PROFILE_PICTURE_ID,
                    pictureRequestParams, new AsyncHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try{
                        JSONObject response = new JSONObject(new String(responseBody));

                        // A reply with "error" true, malformed JSON or a missing field leaves the
                        // saved picture as it is.
                        if (!response.getBoolean("error")){

                            String pictureUrl = response.getString("picture_id");
                            // Only a URL that differs from the saved one counts as a change, so a
                            // matching reply does no database write.
                            if (!pictureUrl.equals(picture_id))
                            {
                                // Update the profile picture in all places
                                Glide.with(getApplicationContext())
                                        .load(pictureUrl)
                                        .into(btnProfilePicture);
                                // Update the database
                                SQLDatabaseHandler db = new SQLDatabaseHandler(getApplicationContext());
                                db.updateProfilePicture(user.get("id"), pictureUrl);
                                user = db.getUserDetails();
                                // Repeats the server check with the refreshed user map; picture_id
                                // is read from that map on each call.
                                setProfilePicture(); // Load the new profile picture
                            }
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // A failed request is ignored, leaving the saved picture on screen.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        }
    }


    /** Function to initialise all information about the user. Initialise the database
     * handler and the session.
     */
    private void initUserSession(){
        // Get user details
        if (session == null)
        {
            // Session and database handlers are created only when unset, so calling this again
            // only reloads the user map.
            session = new SessionManager(getApplicationContext());
        }
        if (db == null)
        {
            db = new SQLDatabaseHandler(getApplicationContext());
        }
        // Every later read of user goes through this map, so details changed elsewhere show only
        // after it is reloaded.
        user = db.getUserDetails();
    }

    /**
     * Sets user info in the info TextViews, or "(unknown)" where it is empty.
     */
    private void setProfileInfo() {
        // Focusing the info button fires its listener, which clicks it and calls this method
        // again; the repeat redraws the same values.
        infoButton.requestFocus();

        TextView txtEmail = (TextView) findViewById(R.id.myTxtEmail);
        TextView txtMemberSince = (TextView) findViewById(R.id.myTxtMemberSince);
        TextView txtFrom = (TextView) findViewById(R.id.myTxtFrom);
        TextView txtMotorcycle = (TextView) findViewById(R.id.myTxtMotorcycle);

        String strEmail = user.get("email");
        String strMemberSince = user.get("created_at");
        String strFromCountry = user.get("country");
        String strFromRegion = user.get("region");
        String strMotorcycle = user.get("motorcycle");
        String unknown = "(unknown)";

        // An empty value is shown as "(unknown)" rather than a blank label.
        if (!strEmail.isEmpty()){
            txtEmail.setText(strEmail);
        } else {
            txtEmail.setText(unknown);
        }

        if (!strMemberSince.isEmpty()){
            txtMemberSince.setText(strMemberSince);
        } else {
            txtMemberSince.setText(unknown);
        }

        // Region and country are joined only when both are present: "Utrecht" and "Netherlands"
        // give "Utrecht, Netherlands", "Utrecht" with an empty country gives just "Utrecht", and
        // two empty values give "(unknown)".
        if (strFromRegion.isEmpty() && strFromCountry.isEmpty()){
            txtFrom.setText(unknown);
        } else if (!strFromRegion.isEmpty() && !strFromCountry.isEmpty()) {
            String from = strFromRegion + ", " + strFromCountry;
            txtFrom.setText(from);
        } else if (!strFromRegion.isEmpty()) {
            txtFrom.setText(strFromRegion);
        } else if (!strFromCountry.isEmpty()){
            txtFrom.setText(strFromCountry);
        }

        if (!strMotorcycle.isEmpty()){
            txtMotorcycle.setText(strMotorcycle);
        } else {
            txtMotorcycle.setText(unknown);
        }
    }

    public void getFriends(){
        // The local id is sent to the sync and later parsed as an int, so it has to hold a number.
        final String novi_id = user.get("id");
        final FriendsHandler friendsHandler = new FriendsHandler();
        // The handler is registered before the sync starts, so the result can't arrive with no
        // listener.
        friendsHandler.setUserFriendshipsFoundHandler(new FriendsHandler.OnUserFriendshipsFoundHandler() {
            @Override
            public void foundFriendsList(JSONArray friendsList) {
                // Every returned friendship is stored locally first, which is what the friends
                // button later reads.
                friendsHandler.addFriendshipsToDB(ViewMyAccountActivity.this.getApplicationContext(), friendsList, Integer.parseInt(novi_id));
                // Check for new friend requests
                JSONArray requestList = new JSONArray();
                JSONObject tmp;

                // Keeps only friendships whose status equals FriendsHandler.requestSent; an entry
                // with no readable status is skipped by the catch.
                for(int i = 0; i < friendsList.length(); i++){
                    try {
                        tmp = friendsList.getJSONObject(i);
                        String status = tmp.getString("status");
                        if (status.equals(FriendsHandler.requestSent)){
                            requestList.put(tmp);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                ViewMyAccountActivity.this.showNewFriendRequests(requestList);
            }
        });
        // Starts the sync; everything after it happens in foundFriendsList.
        friendsHandler.syncUsersFriendships(novi_id);
    }

    /**
     * Checks for new friend requests and displays the correct button.
     * @param friendsList the friendships with a sent request
     */
    public void showNewFriendRequests(JSONArray friendsList) {
        final FriendsHandler friendsHandler = new FriendsHandler();
        final String novi_id = user.get("id");
        // Narrows the sent requests to those FriendsHandler treats as new for this user's id.
        final JSONArray newRequests = friendsHandler.getNewFriendRequests(friendsList, novi_id);

        int numberOfRequests = newRequests.length();
        // With no new requests the banner button is left as it is and gets no click handler.
        if (numberOfRequests != 0){
            Button friendRequestButton = (Button) findViewById(R.id.btnNewfriendRequests);
            // Chooses the plural text: 1 gives "You have 1 new friend request!", 3 gives "You have
            // 3 new friend requests!".
            if (numberOfRequests > 1) {
                friendRequestButton.setText("You have " + Integer.toString(numberOfRequests) + " new friend requests!");
            } else {
                friendRequestButton.setText("You have " + Integer.toString(numberOfRequests) + " new friend request!");
            }
            friendRequestButton.setBackgroundColor(getResources().getColor(R.color.novi_blue_color));
            friendRequestButton.setVisibility(View.VISIBLE);

            friendRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Show the friend requests on the friend menu
                    findViewById(R.id.myInfoLayout).setVisibility(View.GONE);
                    findViewById(R.id.myFriendsLayout).setVisibility(View.VISIBLE);
                    // Clearing focus from both buttons means a later focus on either one is a real
                    // change, so its listener fires and switches the layout again.
                    findViewById(R.id.btnAccountInfo).clearFocus();
                    findViewById(R.id.btnAccountFriends).clearFocus();

                    SQLDatabaseHandler databaseHandler = new SQLDatabaseHandler(getApplicationContext());
                    List<Integer> friendRequestIDs = new ArrayList<Integer>();
                    JSONObject tmp;

                    // Get all the users that requested a friendship.
                    for(int i = 0; i < newRequests.length(); i++){
                        try {
                            tmp = newRequests.getJSONObject(i);
                            // The requester is whichever side isn't this user: with own id "7" and
                            // a request {user_one_id: 3, user_two_id: 7}, 3 is added. Both sides
                            // are compared as strings against the id string.
                            if (!tmp.getString("user_one_id").equals(novi_id)){
                                friendRequestIDs.add(tmp.getInt("user_one_id"));
                            } else {
                                friendRequestIDs.add(tmp.getInt("user_two_id"));
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Requesters are looked up in the local database, which getFriends filled
                    // before this button was set up.
                    List<HashMap<String, String>> users = databaseHandler.getAllFriendsForIDs(friendRequestIDs);
                    LinearLayout rootLayout = (LinearLayout) findViewById(R.id.myFriendsLayout);
                    friendsHandler.showFriends(getApplicationContext(), rootLayout, users);
                    Log.e("users", users.toString());

                }
            });
        }
    }

    /**
     * Returns the instance stored by the latest onCreate, or null before any has run.
     */
    public static Activity getActivity() {
        return activity;
    }
}
