/*
 * Fetches and changes friendships on the server with AsyncHttpClient and hands the parsed results
 * to listener interfaces that callers set beforehand. Each network method returns at once and
 * reports later from its response callback, which calls its listener field directly, so that
 * listener has to be set before the response arrives. addFriendshipsToDB replaces the local
 * friendship table and then starts a second request whose callback replaces the local friends
 * table with the other users' profiles. The two showFriends overloads build one clickable row,
 * with picture and name, per user inside a given layout.
 */
package solvano.novinav.helpers.friends;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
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
import solvano.novinav.activities.ViewMyAccountActivity;
import solvano.novinav.activities.ViewUserProfile;
import solvano.novinav.helpers.database.SQLDatabaseHandler;
import solvano.novinav.helpers.url.URLConfig;

public class FriendsHandler{
    private OnUserFriendshipsFoundHandler userFriendshipsFoundHandler;
    /**
     * Status codes kept as strings. getNewFriendRequests tests the same value 0 as a number to
     * find pending requests.
     */
    public static String requestSent = "0";
    public static String friends = "1";
    public static String declined = "2";
    public static String blocked = "3";
    private OnFriendshipsFoundHandler friendshipsFoundHandler;
    private FriendsHandler.OnFriendShipUpdatedListener friendShipUpdated;
    private OnFriendshipStatusFoundListener myFriendshipStatusFoundListener;

    public void setOnFriendShipStatusFoundListener(OnFriendshipStatusFoundListener onFriendShipStatusFoundListener) {
        myFriendshipStatusFoundListener = onFriendShipStatusFoundListener;
    }

    public void setFriendshipsFoundHandler(OnFriendshipsFoundHandler friendshipsFoundHandler) {
        this.friendshipsFoundHandler = friendshipsFoundHandler;
    }

    public void setUserFriendshipsFoundHandler(OnUserFriendshipsFoundHandler userfriendshipsFoundHandler) {
        this.userFriendshipsFoundHandler = userfriendshipsFoundHandler;
    }

    public void setOnFriendshipUpdatedListener(FriendsHandler.OnFriendShipUpdatedListener onFriendShipUpdatedListener){
        this.friendShipUpdated = onFriendShipUpdatedListener;
    }

    public FriendsHandler(){

    }

    /**
     * Posts novi_id and passes the response's "friends" array to the user-friendships handler. A
     * body that is not JSON, or lacks the key, is printed and the handler is not called. An HTTP
     * failure is only logged.
     */
    public void getFriendsForUser(String novi_id){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("novi_id",novi_id);

        client.post(URLConfig.URL_GET_FRIENDS_FOR_USER, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    Log.e("RESPONSETEST",new String(responseBody));
                    JSONArray friendsArray = new JSONObject(new String(responseBody)).getJSONArray("friends");
                    userFriendshipsFoundHandler.foundFriendsList(friendsArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(FriendsHandler.class.getSimpleName(), "error while getting friends");
            }
        });
    }

    /**
     * Differs from getFriendsForUser in its endpoint and in reading "friends" with getString and
     * parsing it again. That accepts either a real JSON array or a string holding one, because
     * getString returns an array's JSON text.
     */
    public void syncUsersFriendships(String user_novi_id){

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("novi_id",user_novi_id);

        client.post(URLConfig.URL_GET_FRIENDS, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject jsonObject = new JSONObject(new String(responseBody));
                    JSONArray rawArray = new JSONArray(jsonObject.getString("friends"));
                    userFriendshipsFoundHandler.foundFriendsList(rawArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(FriendsHandler.class.getSimpleName(), "error while getting friends");
            }
        });
    }

    /**
     * Clears the friendship table before the loop, so an empty array leaves it empty. Each entry
     * is read in full before it is inserted, so an entry missing any field is skipped whole and
     * the loop goes on with the next one.
     */
    public void addFriendshipsToDB(Context context,JSONArray userFriendShipsArr,Integer user_novi_id){
        ArrayList<Integer> friendsUserIDs = new ArrayList<>();

        SQLDatabaseHandler databaseHandler = new SQLDatabaseHandler(context);
        databaseHandler.deleteFriendShips();
        for (int i = 0; i < userFriendShipsArr.length(); i++) {

            try {
                JSONObject friendShip = userFriendShipsArr.getJSONObject(i);
                Integer friendship_id = friendShip.getInt("friendship_id");
                Integer user_one_id = friendShip.getInt("user_one_id");
                Integer user_two_id = friendShip.getInt("user_two_id");
                Integer status = friendShip.getInt("status");
                Integer action_user_id = friendShip.getInt("action_user_id");
                String created_at = friendShip.getString("created_at");
                String updated_at = friendShip.getString("updated_at");
                databaseHandler.addFriendship(friendship_id,user_one_id, user_two_id, status, action_user_id,created_at, updated_at);

                // Collects the id of the other user in each pair. With user_novi_id 7: (7,12)
                // gives 12, (12,7) gives 12, and (7,7) adds nothing.
                if (!user_one_id.equals(user_novi_id)){
                    friendsUserIDs.add(user_one_id);
                }else{
                    if (!user_two_id.equals(user_novi_id)){
                        friendsUserIDs.add(user_two_id);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        // Runs even when no ids were collected. The profiles arrive later in that method's own
        // callback.
        saveAllFriendsFromRemote(context,friendsUserIDs);
    }

    /**
     * Keeps pending entries (status 0) whose action_user_id is not user_id, that is, requests
     * another user sent. getString turns a numeric id 5 into "5", so it compares equal to a
     * user_id of "5". Entries missing either key are left out. The method returns a new array and
     * does not change the input.
     */
    public JSONArray getNewFriendRequests(JSONArray friendslist,String user_id){
        JSONArray requestList = new JSONArray();
        for (int i = 0; i < friendslist.length(); i++){
            try {
                JSONObject tmp = friendslist.getJSONObject(i);
                if (tmp.getInt("status") == 0 && !tmp.getString("action_user_id").equals(user_id)){
                    requestList.put(tmp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return requestList;
    }

    /**
     * Clears rootLayout and adds one row per map, reading the keys unique_id, id, picture_url and
     * name. Each map needs a non-null picture_url, because isEmpty is called on it here without a
     * guard.
     */
    public void showFriends(final Context context, LinearLayout rootLayout, List<HashMap<String,String>> friendsList){
        rootLayout.removeAllViewsInLayout();
        for(int i = 0; i < friendsList.size(); i++){
            final HashMap<String,String> tmp = friendsList.get(i);

            LinearLayout layout = new LinearLayout(context);
            layout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setTag(tmp.get("unique_id"));
            layout.setPadding(0,10,0,10);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Loads the full stored user by the map's "id" from the local database at
                    // click time and passes its JSON text as the "user" extra. It then finishes
                    // the activity that ViewMyAccountActivity.getActivity returns.
                    SQLDatabaseHandler handler = new SQLDatabaseHandler(context);
                    final JSONObject user = handler.getJSONUser(tmp.get("id"));
                    Intent intent = new Intent(context,ViewUserProfile.class);
                    intent.putExtra("user",user.toString());
                    context.startActivity(intent);
                    ViewMyAccountActivity.getActivity().finish();
                }
            });

            ImageView userImg = new ImageView(context);
            // Fixed 150 by 150 pixel picture. The blank placeholder stays unless the URL is
            // non-empty, in which case Glide loads the picture over it.
            userImg.setLayoutParams(new ViewGroup.LayoutParams(
                    150,
                    150));
            userImg.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
            userImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (!tmp.get("picture_url").isEmpty()){
                Glide.with(context).load(tmp.get("picture_url")).into(userImg);
                Log.e("picture",tmp.get("picture_url"));
            }

            TextView userName = new TextView(context);
            userName.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            userName.setText(tmp.get("name"));

            // One line at size 25. AutofitHelper resizes the text so a long name fits that line.
            userName.setMaxLines(1);
            userName.setTextSize(25.0f);
            AutofitHelper.create(userName);
            layout.addView(userImg);
            layout.addView(userName);
            rootLayout.addView(layout);
        }
    }

    /**
     * Builds the same rows as the map overload but from JSON objects. On click it passes the
     * object's own text as the "user" extra without a database lookup, then finishes the activity
     * that ViewUserProfile.getActivity returns. A missing unique_id, picture_url or name throws
     * before rootLayout.addView, so that row is skipped and the loop continues.
     */
    public void showFriends(final Context context, LinearLayout rootLayout, JSONArray friendsList){
        rootLayout.removeAllViewsInLayout();
        for(int i = 0; i < friendsList.length(); i++){

            try {
                final JSONObject tmp = friendsList.getJSONObject(i);
                LinearLayout layout = new LinearLayout(context);
                layout.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.setOrientation(LinearLayout.HORIZONTAL);
                Log.e("TEST",tmp.toString());
                layout.setTag(tmp.get("unique_id"));
                layout.setPadding(0,10,0,10);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context,ViewUserProfile.class);
                        intent.putExtra("user",tmp.toString());
                        context.startActivity(intent);
                        ViewUserProfile.getActivity().finish();
                    }
                });

                ImageView userImg = new ImageView(context);
                userImg.setLayoutParams(new ViewGroup.LayoutParams(
                        150,
                        150));
                userImg.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
                userImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (!tmp.getString("picture_url").isEmpty()){
                    Glide.with(context).load(tmp.get("picture_url")).into(userImg);
                    Log.e("picture",tmp.getString("picture_url"));
                }

                TextView userName = new TextView(context);
                userName.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                userName.setText(tmp.getString("name"));

                userName.setMaxLines(1);
                userName.setTextSize(25.0f);
                AutofitHelper.create(userName);
                layout.addView(userImg);
                layout.addView(userName);
                rootLayout.addView(layout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts both users and the new status. onUpdate receives new_status as passed in, not a value
     * from the response, and only when the response's "error" field is false. When "error" is true
     * or the body cannot be parsed, no listener method is called. An HTTP failure is only logged
     * and does not reach onError.
     */
    public void updateFriendshipStatus(final Context context,String user1,String user2,final String new_status){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user1",user1);
        params.put("user2",user2);
        params.put("status",new_status);

        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.v("updateFriendshipStatus",new String(responseBody));
                try {
                    JSONObject response = new JSONObject(new String(responseBody));
                    if (!response.getBoolean("error")){
                        friendShipUpdated.onUpdate(new_status);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The body can be null on a connection failure, so the error's text is logged
                // instead.
                Log.e("updateFriendshipStatus",responseBody == null ? error.toString() : new String(responseBody));
            }
        };

        client.post(context, URLConfig.URL_UPDATE_FRIENDSHIP_STATUS,params,responseHandler);
    }

    /**
     * Posts the collected ids under "users" and expects a top-level JSON array of user objects in
     * reply.
     */
    private void saveAllFriendsFromRemote(final Context context,ArrayList<Integer> friendlist){
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("users",friendlist);
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONArray responseArray = new JSONArray(new String(responseBody));
                    SQLDatabaseHandler databaseHandler = new SQLDatabaseHandler(context);
                    // The friends table is cleared only after the body has parsed as an array, so
                    // a malformed reply leaves the old friends in place. A later entry missing a
                    // field ends the loop there, and only the users before it stay stored.
                    databaseHandler.deleteFriends();
                    for(int i = 0; i < responseArray.length(); i++){
                        JSONObject user = new JSONObject(responseArray.get(i).toString());
                        String uid = user.getString("unique_id");
                        String name = user.getString("name");
                        String email = user.getString("email");
                        String created_at = user.getString("created_at");
                        String country = user.getString("country");
                        String region = user.getString("region");
                        String motorcycle = user.getString("motorcycle");
                        // The server's "id" is stored as novi_id and its "picture_url" as the
                        // picture argument.
                        String novi_id = user.getString("id");
                        String picture_id = user.getString("picture_url");
                        String last_sync = user.getString("last_sync");
                        databaseHandler.addFriend(name, email, uid, created_at, country, region, motorcycle,novi_id,picture_id,last_sync);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("error",responseBody == null ? error.toString() : new String(responseBody));
                error.printStackTrace();
            }
        };
        asyncHttpClient.post(context,URLConfig.URL_GET_ALL_FRIENDS_FROM_NOVI_ID,params,responseHandler);
    }

    /**
     * Has three outcomes. If "error" is false, onStatusFound gets the status and action_user
     * strings. If "error" is true and error_msg equals "No friendship found." exactly,
     * onNoStatusFound is called. Any other error message, a parse failure or an HTTP failure
     * reaches neither listener method.
     */
    public void getFriendShipStatus(final Context context,String user1,String user2){
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user1", user1);
        params.put("user2", user2);
        asyncHttpClient.post(context,URLConfig.URL_CHECK_FRIENDSHIP,params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e("STATUSRESPONSE",new String(responseBody));
                try {
                    JSONObject responseObj = new JSONObject(new String(responseBody));
                    if(!responseObj.getBoolean("error")){
                        myFriendshipStatusFoundListener.onStatusFound(responseObj.getString("status"),responseObj.getString("action_user"));
                    }else{
                        if(responseObj.getString("error_msg").equals("No friendship found.")){
                            Log.e("friends","not yet friends");
                            myFriendshipStatusFoundListener.onNoStatusFound();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("STATUSRESPONSE",responseBody == null ? error.toString() : new String(responseBody));
            }
        });
    }

    /**
     * Sends a request from requestingUser to reguestedUser. Unlike updateFriendshipStatus,
     * onUpdate receives the raw response body rather than a status code, and failures go to
     * onError with the body, or with the error when there is no body.
     */
    public void addFriend(final Context context,String requestingUser,String reguestedUser){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("action_user",requestingUser);
        params.put("user",reguestedUser);
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                friendShipUpdated.onUpdate(new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                friendShipUpdated.onError(responseBody == null ? error.toString() : new String(responseBody));
            }
        };
        client.post(context,URLConfig.URL_ADD_FRIEND,params,responseHandler);
    }
    /**
     * Called by both getFriendsForUser and syncUsersFriendships with the parsed "friends" array.
     */
    public interface OnUserFriendshipsFoundHandler{
        public void foundFriendsList(JSONArray friends);
    }

    /**
     * onStatusFound receives the raw strings of the response's status and action_user fields.
     */
    public interface OnFriendshipStatusFoundListener {
        public void onStatusFound(String status,String action_user_id);
        public void onNoStatusFound();
    }

    public interface OnFriendshipsFoundHandler{
        public void foundFriendsList(JSONArray friends, JSONArray requests);
    }

    /**
     * onUpdate receives the requested status from updateFriendshipStatus but the raw response body
     * from addFriend. onError is called only by addFriend.
     */
    public interface OnFriendShipUpdatedListener{
        public void onUpdate(String newStatus);
        public void onError(String errorMsg);

    }
}
