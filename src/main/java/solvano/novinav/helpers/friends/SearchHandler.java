/*
 * Sends a search string to the server and fills a layout with a clickable row, holding picture and
 * name, for each of the first five users in the reply, leaving out the user set through
 * setUser_unique_id. search saves the context and layout in fields that filterFoundUsers reads
 * when the response arrives, so a later search replaces them for any response still pending.
 * Invalid input and failures are passed to onError, which a subclass can override to react to
 * them.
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

import me.grantland.widget.AutofitHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import solvano.novinav.R;
import solvano.novinav.activities.ViewUserProfile;
import solvano.novinav.helpers.url.URLConfig;

public class SearchHandler{
    /**
     * Shared between search and its response callback. They stay null until a search with valid
     * arguments starts.
     */
    private Context myContext;
    private LinearLayout myRootLayout;
    /**
     * Compared against each result's unique_id. While it is null, no result is left out.
     */
    private String user_unique_id;

    public void setUser_unique_id(String user_unique_id) {
        this.user_unique_id = user_unique_id;
    }

    public SearchHandler(){

    }

    /**
     * Returns its argument; a subclass can override it to react to error text.
     */
    public String onError(String errorString){
        return errorString;
    }

    public void search(Context context, LinearLayout rootlayout, String searchString){
        // searchString must not be null, because isEmpty is called on it before the null checks.
        // An empty string, or a null context or layout, sends no request and only calls onError.
        if (!searchString.isEmpty() && context != null && rootlayout != null) {
            myContext = context;
            myRootLayout = rootlayout;
            AsyncHttpClient httpClient = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // A trailing "%" is appended, so "an" is sent as "an%".
            params.put("search",searchString+"%");

            httpClient.post(context, URLConfig.URL_SEARCH_USERS, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject response = new JSONObject(new String(responseBody));
                        Log.e("TESTING",new String(responseBody));
                        // "users" is read as a string and parsed again, so either a JSON array or
                        // a string holding one is accepted. A parse failure goes to onError with
                        // the exception text.
                        JSONArray users = new JSONArray(response.getString("users"));
                        filterFoundUsers(users);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onError(e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        onError(responseBody == null ? error.toString() : new String(responseBody));
                }
            });
        }else{
            onError("One of the parameters is null");
        }
    }

    /**
     * Clears the layout first, so each search replaces the previous rows.
     */
    private void filterFoundUsers(JSONArray users){
        myRootLayout.removeAllViewsInLayout();
        // The limit counts entries examined, not rows shown. If the own user is among the first
        // five entries, only four rows appear. A sixth matching entry is never looked at.
        for(int i = 0; i < users.length() && i < 5; i++){
            try {
                final JSONObject tmp = users.getJSONObject(i);
                final String tmpUserId = tmp.getString("unique_id");
                if(!tmpUserId.equals(user_unique_id)){
                    LinearLayout layout = new LinearLayout(myContext);
                    layout.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    layout.setTag(tmp.get("unique_id"));
                    layout.setPadding(0,10,0,10);

                    // Opens the profile with the search result's own JSON as the "user" extra.
                    // Unlike FriendsHandler, it does not finish any activity.
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(myContext,ViewUserProfile.class);
                            intent.putExtra("user",tmp.toString());
                            myContext.startActivity(intent);
                        }
                    });

                    ImageView userImg = new ImageView(myContext);
                    userImg.setLayoutParams(new ViewGroup.LayoutParams(
                            150,
                            150));
                    userImg.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
                    userImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // A missing picture_url or name throws here, and the catch below skips this
                    // row before it is added to the layout.
                    if (!tmp.getString("picture_url").isEmpty()){
                        Glide.with(myContext).load(tmp.getString("picture_url")).into(userImg);
                    }

                    TextView userName = new TextView(myContext);
                    userName.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    userName.setText(tmp.getString("name"));

                    userName.setMaxLines(1);
                    userName.setTextSize(25.0f);
                    AutofitHelper.create(userName);
                    layout.addView(userImg);
                    layout.addView(userName);
                    myRootLayout.addView(layout);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
