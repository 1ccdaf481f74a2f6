package solvano.novinav.helpers.notifications;

/**
 * Endpoint addresses for the notification service requests. The fields are static but not final,
 * so they can be pointed at another host at runtime, like those of URLConfig.
 */
public class NotificationConnections {

    public static String LINK_GET_NOTIFICATIONS = "https://www.service-host.example/include/php/shared/getNotifications.php";
    public static String LINK_SAVE_NOTIFICATION = "https://www.service-host.example/include/php/shared/saveNotification.php";
    public static String LINK_SET_NOTIFICATION_SEEN = "https://www.service-host.example/include/php/shared/setNotificationSeen.php";

    public NotificationConnections(){

    }
}
