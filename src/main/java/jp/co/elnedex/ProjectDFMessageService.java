package jp.co.elnedex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Builds its own notification from the data payload of every received message. The notification
 * payload is only logged.
 */
public class ProjectDFMessageService extends FirebaseMessagingService {

    private static final String TAG = ProjectDFMessageService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        // トークン更新時処理
        Log.d(TAG, "Refreshed token");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // メッセージ受信時処理

        // Log data to Log Cat
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        sendNotification(remoteMessage.getData());
    }

    private void sendNotification(Map<String, String> data) {
        String title = "DigiFig";
        String message = "";
        // Default used when the data has no "param", so a tap always passes a non-null extra to
        // ProjectDFActivity.AnalyzeIntent.
        String param = "param";

        // title が存在する場合はtitleを表示
        if (data.containsKey("title")) {
            title = data.get("title");
        }

        //BODYからmessageを取得（データにmessageが包含されている場合）
        if (data.containsKey("message")) {
            message = data.get("message");
        }
        else
        {   //messageが包含されていないデータは通知を発生させない
            // Without a "message" key no notification is shown at all.
            return;
        }
        //bodyからparamを取得（データにparamが包含されている場合）
        if (data.containsKey("param")) {
           param = data.get("param");
        }


        Intent intent = new Intent(this, ProjectDFActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("param", param);

        // FLAG_IMMUTABLE is needed because API 31 and later require a mutability flag.
        // FLAG_ONE_SHOT lets the intent fire only once. FLAG_UPDATE_CURRENT puts this param into a
        // pending intent still unused from an earlier message, which the same request code returns.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0 /* Request code */,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Must match the channel created below. On Android 8.0 and later, a notification on an
        // unregistered channel is not shown.
        String channelId = "001";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.notification_icon)  //通知アイコン（メッセージ受信時バーに表示される小さいアイコン）
                        .setColor(0x101010)                          //通知のアクセントカラーを指定
                        .setContentTitle(title)                      //通知のタイトル
                        .setContentText(message)                     //通知の本文
                        .setAutoCancel(true)                         //通知をクリックした際に通知を削除
                        .setSound(defaultSoundUri)                   //通知時の音
                        .setContentIntent(pendingIntent);            //通知タップ時のPendingIntent


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //Android8.0以降の場合は通知チャンネルの作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "プッシュ通知",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose ID already exists does nothing, so calling this for every
            // message is harmless.
            notificationManager.createNotificationChannel(channel);
        }

        //通知実行
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
