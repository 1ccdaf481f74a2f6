/*
 * Shows another user's profile, passed as a JSON string in the "user" intent extra, and lets the
 * signed-in user view that user's friends and send, accept or decline a friend request. onCreate
 * parses the extra into the user map and wires the buttons. It then fills in the name, picture and
 * info fields, loads the signed-in user into currentUser and asks FriendsHandler for the
 * friendship status. The status callback shapes the add-friend button and the accept/decline
 * layout, and every successful change queries the status again. The info and friends buttons swap
 * between the info layout and the friends list.
 */
package solvano.novinav.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.HashMap;

import me.grantland.widget.AutofitHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import solvano.novinav.R;
import solvano.novinav.helpers.database.SQLDatabaseHandler;
import solvano.novinav.helpers.friends.FriendsHandler;

public class ViewUserProfile extends Activity {

    /**
     * Filled from the intent extra by createUser with nine string keys; every later method reads
     * it.
     */
    HashMap<String, String> user;
    /**
     * The signed-in user's details from the local database; only "id" is read here.
     */
    HashMap<String, String> currentUser;
    ImageButton btnProfilePicture;
    Button infoButton;
    Button btnAddFriend;
    SQLDatabaseHandler databaseHandler;
    /**
     * Set in onCreate and returned by getActivity, so it holds the most recently created instance,
     * or null before any.
     */
    static Activity activity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_user_profile);

        activity = this;

        // createUser must run first because every later step reads the user map. If parsing fails,
        // a toast shows the error and the screen closes, as it cannot show an incomplete user.
        createUser();
        // finish() only marks the activity as finishing and does not stop onCreate, so without
        // this return the later steps would read a user map with missing entries.
        if (isFinishing())
            return;

        // Must run before setProfilePicture and setProfileInfo, which use btnProfilePicture and
        // infoButton.
        initButtons();
        setUserName();
        setProfilePicture();
        setProfileInfo();
        // Must run before getFriendStatus, which reads currentUser's id.
        initUserSession();
        getFriendStatus();

    }

    @Override
    public void onBackPressed() {
        // Back always opens ViewMyAccountActivity and closes this screen, rather than returning to
        // whatever screen opened it.
        Intent intent = new Intent(getApplicationContext(),ViewMyAccountActivity.class);
        startActivity(intent);
        finish();
    }

    private void initButtons() {
        initInfoButton();
        initProfilePictureButton();
        initFriendsButton();
        initAddFriendButton();
    }

    private void initInfoButton() {
        infoButton = (Button) findViewById(R.id.btnUserAccountInfo);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the info layout and hides the friends list, the reverse of the friends
                // button.
                findViewById(R.id.userInfoLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.linearUserAccountView).setVisibility(View.GONE);
                setProfileInfo();
            }
        });
        // Moving focus onto the button, for example with a D-pad, acts as a click.
        infoButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    infoButton.callOnClick();
                }
            }
        });
    }

    private void initProfilePictureButton() {
        btnProfilePicture = (ImageButton) findViewById(R.id.userProfilePictureButton);
    }

    private void initFriendsButton() {
        final Button btnFriends = (Button) findViewById(R.id.btnUserAccountFriends);
        btnFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.userInfoLayout).setVisibility(View.GONE);
                findViewById(R.id.linearUserAccountView).setVisibility(View.VISIBLE);
                // A new handler is made per click, and its listener is set before the request so
                // the result reaches it.
                final FriendsHandler friendsHandler = new FriendsHandler();
                friendsHandler.setUserFriendshipsFoundHandler(new FriendsHandler.OnUserFriendshipsFoundHandler() {
                    @Override
                    public void foundFriendsList(JSONArray friendsList) {
                        LinearLayout friendsLayout = (LinearLayout)findViewById(R.id.linearUserAccountView);
                        friendsHandler.showFriends(getApplicationContext(), friendsLayout, friendsList);
                    }
                });
                // Friends are looked up for the viewed user, not the signed-in one.
                friendsHandler.getFriendsForUser(user.get("id"));
            }
        });

        btnFriends.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    btnFriends.callOnClick();
                }
            }
        });
    }

    private void initAddFriendButton() {
        btnAddFriend = (Button) findViewById(R.id.btnAddFriend);
        btnAddFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success the status is queried again so the button shows the new state; on
                // failure the error text is shown in a toast.
                FriendsHandler friendsHandler = new FriendsHandler();
                friendsHandler.setOnFriendshipUpdatedListener(new FriendsHandler.OnFriendShipUpdatedListener() {
                    @Override
                    public void onUpdate(String updateText) {
                        getFriendStatus();
                    }

                    @Override
                    public void onError(String error_msg) {
                        Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_LONG).show();
                    }
                });
                // The signed-in user's id comes first and the viewed user's id second.
                friendsHandler.addFriend(getApplicationContext(),currentUser.get("id"), user.get("id"));
            }
        });
    }

    /**
     * Each getString throws if its key is missing, as does a missing "user" extra. The error is
     * then shown and the screen finishes.
     */
    private void createUser() {
        user = new HashMap<>();
        try {
            // An invalid JSON string also throws and takes the same path through the catch.
            final JSONObject userRow = new JSONObject(getIntent().getStringExtra("user"));
            user.put("name", userRow.getString("name"));
            user.put("unique_id", userRow.getString("unique_id"));
            user.put("id", userRow.getString("id"));
            user.put("picture_url", userRow.getString("picture_url"));
            user.put("email", userRow.getString("email"));
            user.put("created_at", userRow.getString("created_at"));
            user.put("region", userRow.getString("region"));
            user.put("country", userRow.getString("country"));
            user.put("motorcycle", userRow.getString("motorcycle"));

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void setUserName() {
        TextView txtAccountName = (TextView) findViewById(R.id.txtUserAccountName);
        // Lets the library shrink the text size so long names fit the view.
        AutofitHelper.create(txtAccountName);
        txtAccountName.setText(user.get("name"));
    }

    private void setProfilePicture(){
        String picture_id = user.get("picture_url");
        // Glide loads the picture URL in the background and sets it on the button when ready.
        Glide.with(getApplicationContext()).load(picture_id).into(btnProfilePicture);
    }

    /**
     * Gives focus to the info button and shows the info layout, then copies the user map into the
     * four text fields.
     */
    private void setProfileInfo() {
        infoButton.requestFocus();
        findViewById(R.id.userInfoLayout).setVisibility(View.VISIBLE);
        TextView txtEmail = (TextView) findViewById(R.id.myTxtEmail);
        TextView txtMemberSince = (TextView) findViewById(R.id.myTxtMemberSince);
        TextView txtFrom = (TextView) findViewById(R.id.myTxtFrom);
        TextView txtMotorcycle = (TextView) findViewById(R.id.myTxtMotorcycle);
        String strEmail = user.get("email");
        String strMemberSince = user.get("created_at");
        String strFromCountry = user.get("country");
        String strFromRegion = user.get("region");
        String strMotorcycle = user.get("motorcycle");

        // Shown for any field whose value is the empty string.
        String unknown = "(unknown)";

        if(!strEmail.isEmpty())
            txtEmail.setText(strEmail);
        else
            txtEmail.setText(unknown);

        if(!strMemberSince.isEmpty())
            txtMemberSince.setText(strMemberSince);
        else
            txtMemberSince.setText(unknown);

        // Region and country are joined when both are set, e.g. "Tyrol" and "Austria" give "Tyrol,
        // Austria"; if only one is set it is shown alone.
        if(strFromRegion.isEmpty() && strFromCountry.isEmpty()){
            txtFrom.setText(unknown);
        }else if(!strFromRegion.isEmpty() && !strFromCountry.isEmpty()){
            String from = strFromRegion + ", " + strFromCountry;
            txtFrom.setText(from);
        }else if(!strFromRegion.isEmpty()){
            txtFrom.setText(strFromRegion);
        }else if(!strFromCountry.isEmpty()) {
            txtFrom.setText(strFromCountry);
        }

        if(!strMotorcycle.isEmpty())
            txtMotorcycle.setText(strMotorcycle);
        else
            txtMotorcycle.setText(unknown);

    }

    private void initUserSession() {
        databaseHandler = new SQLDatabaseHandler(getApplicationContext());
        currentUser = databaseHandler.getUserDetails();
    }

    /**
     * Both ids are captured as finals so the callbacks can pass them on.
     */
    private void getFriendStatus() {
        final String currentUserID = currentUser.get("id");
        final String userID = user.get("id");
        FriendsHandler handler = new FriendsHandler();
        handler.setOnFriendShipStatusFoundListener(new FriendsHandler.OnFriendshipStatusFoundListener() {
            @Override
            public void onStatusFound(String status, final String action_user) {
                setFriendStatus(status, currentUserID, userID, action_user);
            }

            @Override
            public void onNoStatusFound() {
                // No stored friendship, so the add button is shown with its layout text.
                btnAddFriend.setVisibility(View.VISIBLE);
            }
        });
        // The status arrives later through the listener set above.
        handler.getFriendShipStatus(getApplicationContext(), currentUserID, userID);
    }

    /**
     * action_user is the id of the user who last changed the friendship. A request sent by the
     * signed-in user shows a disabled "request sent" button, and a request from the viewed user
     * shows the accept/decline layout. Friends shows a disabled "friends" button. For declined,
     * the add button is shown again, and it is relabeled "add friend" when the viewed user
     * declined.
     */
    private void setFriendStatus(String status, final String currentUserID, final String userID, String action_user){
        // One handler is shared by both the accept and decline buttons; each click replaces its
        // update listener before sending.
        final FriendsHandler friendsHandler = new FriendsHandler();
        if(status != null) {
            if (status.equals(FriendsHandler.requestSent)) {
                // Compares with the signed-in user's id.
                if (action_user.equals(currentUser.get("id"))) {
                    btnAddFriend.setVisibility(View.VISIBLE);
                    findViewById(R.id.friendRequestResponseLayout).setVisibility(View.GONE);
                    btnAddFriend.setText(R.string.friend_status_request_sent);
                    btnAddFriend.setClickable(false);
                }

                if (action_user.equals(user.get("id"))) {
                    findViewById(R.id.friendRequestResponseLayout).setVisibility(View.VISIBLE);
                    Button btnAcceptFriendRequest = (Button) findViewById(R.id.btnAcceptFriendRequest);
                    btnAcceptFriendRequest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            friendsHandler.setOnFriendshipUpdatedListener(new FriendsHandler.OnFriendShipUpdatedListener() {
                                @Override
                                public void onUpdate(String updateText) {
                                    Log.v("Friendship updater", "frienship accepted!");
                                    getFriendStatus();
                                }

                                @Override
                                public void onError(String error_msg) {
                                    Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_LONG).show();
                                }
                            });
                            // Accepting sets the status to friends; on success the status is
                            // queried again, which hides the response layout.
                            friendsHandler.updateFriendshipStatus(getApplicationContext(), currentUserID, userID, FriendsHandler.friends);
                        }
                    });

                    Button btnDeclineFriendRequest = (Button) findViewById(R.id.btnDeclineFriendRequest);
                    btnDeclineFriendRequest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            friendsHandler.setOnFriendshipUpdatedListener(new FriendsHandler.OnFriendShipUpdatedListener() {
                                @Override
                                public void onUpdate(String updateText) {
                                    Log.v("Friendship updater", "frienship declined!");
                                    getFriendStatus();
                                }

                                @Override
                                public void onError(String error_msg) {
                                    Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_LONG).show();
                                }
                            });
                            // Declining stores the declined status; the refreshed status then
                            // hides the response layout.
                            friendsHandler.updateFriendshipStatus(getApplicationContext(), currentUserID, userID, FriendsHandler.declined);
                        }
                    });

                }

            }

            if (status.equals(FriendsHandler.friends)) {
                btnAddFriend.setVisibility(View.VISIBLE);
                findViewById(R.id.friendRequestResponseLayout).setVisibility(View.GONE);
                btnAddFriend.setText(R.string.friend_status_friends);
                btnAddFriend.setClickable(false);
            }
            if (status.equals(FriendsHandler.declined)) {
                if (action_user.equals(currentUserID)) {
                    btnAddFriend.setVisibility(View.VISIBLE);
                    findViewById(R.id.friendRequestResponseLayout).setVisibility(View.GONE);
                }
                if (action_user.equals(userID)) {
                    btnAddFriend.setVisibility(View.VISIBLE);
                    btnAddFriend.setText(R.string.friend_status_add_friend);
                    findViewById(R.id.friendRequestResponseLayout).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Lets other code reach the most recently created instance of this screen.
     */
    public static Activity getActivity(){
        return activity;
    }

}
