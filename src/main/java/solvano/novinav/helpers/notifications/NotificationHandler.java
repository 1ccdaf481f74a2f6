/*
 * Fetches a user's notifications from the notification service and can show one as a phone
 * notification. getNotifications posts the id asynchronously, parses the JSON reply into
 * TRPNotification objects and reports them to the listener from setOnNotificationsFoundListener,
 * which has to be set before the reply arrives. Parsed objects go into one list owned by the
 * handler, refilled on each good reply.
 */
package solvano.novinav.helpers.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solvano.novinav.R;

public class NotificationHandler {

    /**
     * One record from the service: message text, sender, and the seen flag kept as the integer it
     * sends.
     */
    public class TRPNotification {

        private String message;
        private String sender;
        private int seen;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getSender() {
            return sender;
        }

        public void setSender(String sender) {
            this.sender = sender;
        }

        /**
         * Any nonzero value counts as seen, so 1 gives true and 0 gives false.
         */
        public boolean isSeen() {
            return seen != 0;
        }

        public void setSeen(int seen){
            this.seen = seen;
        }
    }

    private String mId;

    public void setId(String id) {
        this.mId = id;
    }

    private onNotificationsFoundListener mOnNotificationsFoundListener;

    public interface onNotificationsFoundListener {
        void onSucces(ArrayList<TRPNotification> notifications);
        void onError(Throwable error);
    }

    /**
     * The same list instance is passed to every onSucces call, so a caller holding it sees its
     * contents replaced by the next successful reply.
     */
    private ArrayList<TRPNotification> notifications = new ArrayList<>();

    public void setOnNotificationsFoundListener(NotificationHandler.onNotificationsFoundListener listener) {
        this.mOnNotificationsFoundListener = listener;
    }

    public void getNotifications(String user_id, Context context) {
        Log.e("trp", "requesting with id: " + user_id);
        AsyncHttpClient client = new AsyncHttpClient();
        //get data using post method
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject responseObj = new JSONObject(new String(responseBody));
                    Log.e("trp", responseObj.toString());
                    // The reply must be a JSON object with a boolean error field; when error is
                    // true neither listener method is called. Otherwise each element of the
                    // updates array needs message, sender and seen, and a missing field or wrong
                    // type ends in onError.
                    boolean error = responseObj.getBoolean("error");
                    if (!error) {
                        JSONArray updateObj = responseObj.getJSONArray("updates");
                        // Cleared only once the updates array has been read, so a reply without it
                        // leaves the previous contents in place; an element failing mid-loop
                        // leaves the list partly filled.
                        notifications.clear();
                        int len = updateObj.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject tmp = updateObj.getJSONObject(i);
                            TRPNotification noti = new TRPNotification();
                            noti.setMessage(tmp.getString("message"));
                            noti.setSender(tmp.getString("sender"));
                            noti.setSeen(tmp.getInt("seen"));
                            notifications.add(noti);
                        }
                        mOnNotificationsFoundListener.onSucces(notifications);
                    }
                } catch (JSONException e) {
                    // The JSON exception is wrapped in a plain Throwable that carries only its
                    // message.
                    Throwable error = new Throwable(e.getMessage());
                    mOnNotificationsFoundListener.onError(error);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mOnNotificationsFoundListener.onError(error);
            }
        };

        //set params
        RequestParams params = new RequestParams();
        params.put("id", user_id);
        client.post(NotificationConnections.LINK_GET_NOTIFICATIONS, params, responseHandler);
    }

    /**
     * reqCode is the notification id, so posting again with the same reqCode replaces the
     * notification already shown under it instead of adding another.
     */
    public void setPhoneNotification(TRPNotification notification, int reqCode, Context context) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.mipmap.trp_logo);
        notificationBuilder.setContentTitle("Route Guide");
        notificationBuilder.setContentText(notification.getMessage());

        Notification notifcation = notificationBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(reqCode, notifcation);

    }


}
