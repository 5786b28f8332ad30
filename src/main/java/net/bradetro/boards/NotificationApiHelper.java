/*
 * Puts the NotificationChannel constructor and the channel-aware Notification.Builder constructor,
 * both API 26 and up, behind @RequiresApi. Callers must check the SDK first, as the notification
 * worker does before createChannel.
 */
package net.bradetro.boards;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.O)
public final class NotificationApiHelper {
    /**
     * Only static factories are offered, so instantiation is blocked.
     */
    private NotificationApiHelper() {}

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
