package solvano.novinav.helpers.notifications;

/**
 * Fixed endpoint addresses for the notification service requests.
 */
public class NotificationConnections {

    public static final String LINK_GET_NOTIFICATIONS = "https://www.service-host.example/include/php/shared/getNotifications.php";
    public static final String LINK_SAVE_NOTIFICATION = "https://www.service-host.example/include/php/shared/saveNotification.php";
    public static final String LINK_SET_NOTIFICATION_SEEN = "https://www.service-host.example/include/php/shared/setNotificationSeen.php";

    public NotificationConnections(){

    }
}
