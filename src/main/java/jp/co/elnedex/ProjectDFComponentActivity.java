/*
 * Runs the runtime notification-permission prompt in its own activity and reports the outcome
 * through ProjectDFActivity's static _isFCMPermission and _isFCMPermissionWait. The result
 * launcher is registered in a field initializer, as registerForActivityResult must be called
 * before the activity starts. onCreate reads the "value" extra: mode 1 checks or asks for the
 * permission, and any other value finishes at once. Each answered path clears the wait flag and
 * ends through FinishActivity.
 */
package jp.co.elnedex;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

public class ProjectDFComponentActivity extends ComponentActivity {

    /**
     * Set in onCreate and nulled by FinishActivity before finish, so FinishActivity relies on
     * onCreate having run.
     */
    static ProjectDFComponentActivity _this;
    private int _mode = 0;

    public static final int requestPermissionNotification = 1;

    // [START ask_post_notifications]
    // Declare the launcher at the top of your Activity/Fragment:
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // A denial leaves _isFCMPermission as RequestFCMPermission set it, false.
                if (isGranted) {
                    // FCM SDK (and your app) can post notifications.
                    ProjectDFActivity._isFCMPermission = true;
                }

                ProjectDFActivity._isFCMPermissionWait = false;
                FinishActivity();
            });
    // [END ask_post_notifications]

    static void FinishActivity()
    {
        ProjectDFComponentActivity activity = _this;
        _this = null;
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _this = this;

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing, which finishes the activity without asking.
        _mode = intent.getIntExtra("value", 0);

        if(_mode == requestPermissionNotification)
            askNotificationPermission();
        else
            FinishActivity();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // While the prompt activity is stopped, callers polling IsWaitRequestFCMPermission stop
        // waiting; onRestart turns the wait back on.
        if(_mode == requestPermissionNotification)
            ProjectDFActivity._isFCMPermissionWait = false;
    }

    // Back from a stop with the prompt still unanswered (a finished activity never restarts): wait again.
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(_mode == requestPermissionNotification)
            ProjectDFActivity._isFCMPermissionWait = true;
    }

    // メッセージを受信するためにはFCM SDK（アプリ）による POST_NOTIFICATIONS パーミッションが必要です。
    public void askNotificationPermission() {
        // Android 12以下ではPOST_NOTIFICATIONSアクセス権限は不要
        // ユーザーはアプリごとに個別にシステム通知を無効にできます。
        // FCM SDKを使用するアプリが、通知を表示しているかどうかをアプリがすでに許可しているかどうかを確認することをおすすめします。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Already granted: report true and finish without showing any dialog.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // FCM SDK (and your app) can post notifications.
                ProjectDFActivity._isFCMPermission = true;
                ProjectDFActivity._isFCMPermissionWait = false;
                FinishActivity();
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // 説明が必要な場合は許可なしとして終了する
                ProjectDFActivity._isFCMPermission = false;
                ProjectDFActivity._isFCMPermissionWait = false;
                FinishActivity();
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }
}
