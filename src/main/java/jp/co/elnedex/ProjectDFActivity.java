/*
 * Bridges a Unity player activity to Android services through methods that reach the running
 * activity via _this, so they need onCreate to have run first. Lookups that finish later (FCM
 * token, advertising ID, WebView user agent) follow one pattern: a Start method clears an end
 * flag, and the worker stores the value and sets the flag. The caller polls the matching Is-End
 * method before reading the value. onResume hands each newly seen launch intent to AnalyzeIntent,
 * which keeps URL-scheme data in memory and appends notification-tap parameters to a file. Other
 * methods open settings, read locale and SDK level, and share media to Instagram or Facebook
 * through a FileProvider URI.
 */
package jp.co.elnedex;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public class ProjectDFActivity extends UnityPlayerActivity {
    final static String TAG=ProjectDFActivity.class.getSimpleName();

    /**
     * Set in onCreate and never cleared, so any static method that uses it directly or through
     * GetContext throws NullPointerException if called before the activity is created.
     */
    static ProjectDFActivity _this;

    //Unityのゲームオブジェクトのインスタンス名
    static String _callbackGameObjectName = "";

    /**
     * Written here and by ProjectDFComponentActivity and read by polling callers, hence volatile;
     * _isFCMPermissionWait stays true while the permission prompt is pending.
     */
    public static volatile boolean _isFCMPermission = false;
    public static volatile boolean _isFCMPermissionWait = false;

    private static volatile String _fcmToken;

    /**
     * Starts true so IsEndGetFCMToken reports finished before any request; _fcmToken keeps the
     * last successful token, since neither a failure nor a skipped request clears it.
     */
    private static volatile boolean _isEndGetFcmToken = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"ProjectDFActivity");
        super.onCreate(savedInstanceState);
        _this = this;
    }

    public static ProjectDFActivity GetInstance() {
        return _this;
    }
    public static Context GetContext(){ return _this; }

    //アプリ設定画面へ遷移
    public static void OpenSetting()
    {
        String packageName = _this.getPackageName();

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        final Uri uri = Uri.parse("package:" + packageName);
        intent.setData(uri);

        _this.startActivity(intent);
    }

    //国コードを取得
    public static String GetCountryCode() {
        return Locale.getDefault().getCountry();
    }

    //Androidバージョンを取得
    public static int GetAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static void SetCallbackGameObjectName(String value){ _callbackGameObjectName = value; }

    public static void StartGetFCMTokenProcess()
    {
        // RequestFCMPermission must have set _isFCMPermission first; without it the process ends
        // at once and no token is requested.
        if(_isFCMPermission == false)
        {
            _isEndGetFcmToken = true;
            return;
        }

        // Cleared before the asynchronous request so pollers wait; the listener sets it back to
        // true on success and on failure alike.
        _isEndGetFcmToken = false;

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            _isEndGetFcmToken = true;
                            Log.d(TAG, "Failed Get FCM Token ");
                            return;
                        }
                        // Get new FCM registration token
                        _fcmToken = task.getResult();
                        _isEndGetFcmToken = true;
                        Log.d(TAG, "FCM Token received");
                    }
                });
    }

    public static boolean IsEndGetFCMToken(){ return _isEndGetFcmToken; }
    public static String GetFCMToken(){ return _fcmToken; }

    public static boolean IsWaitRequestFCMPermission()
    {
        return _isFCMPermissionWait;
    }

    //通知プロンプト許可ダイアログ
    public static void RequestFCMPermission()
    {
        // From API 33 notifications need the runtime POST_NOTIFICATIONS grant, so the prompt runs
        // in ProjectDFComponentActivity, which sets _isFCMPermission and clears the wait flag;
        // older versions count as granted at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // Reset before launching so a true left from an earlier call does not outlive a denial
            // in this one.
            _isFCMPermission = false;
            _isFCMPermissionWait = true;
            Intent intent = new Intent(_this, ProjectDFComponentActivity.class);
            intent.putExtra("value", ProjectDFComponentActivity.requestPermissionNotification);
            _this.startActivity(intent);

        }
        else
            _isFCMPermission = true;
    }

    public static  int IsInstagramAppInstalled() {
        PackageManager pm = GetContext().getPackageManager();
        // The lookup yields null when the package is not installed or has no launchable activity,
        // giving 0; otherwise 1.
        Intent instagramIntent = pm.getLaunchIntentForPackage("com.instagram.android");
        if (instagramIntent != null)
            return 1;
        else
            return 0;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // Intents are compared by reference and _intent starts null, so the first resume always
        // analyses the launch intent. Later resumes with the same object, such as returning from
        // another app, skip it and append no duplicate tap data.
        if(intent != _intent) {
            //新しいintentだった場合
            AnalyzeIntent(intent);   //intentの分析と処理
        }
        _intent = intent;
    }
    Intent _intent;

    public static String getTempInsragramImageDirectory()
    {
        return ProjectDFActivity.GetContext().getCacheDir().getPath();
    }

    public static void createInstagramIntent(String type, String mediaPath)
    {
        Context context = ProjectDFActivity.GetContext();

        Intent instagramIntent = new Intent(Intent.ACTION_SEND);
        instagramIntent.setPackage("com.instagram.android");
        instagramIntent.setType(type);

        // 画像のまとめてある場所+参照したいファイル名
        File mediaFile = new File(mediaPath);
        // The authority is the package name plus ".unitywebview.fileprovider"; getUriForFile
        // throws IllegalArgumentException if mediaPath lies outside the directories that provider
        // exposes.
        Uri mediaUri = FileProvider.getUriForFile(context, context.getPackageName() + ".unitywebview.fileprovider", mediaFile);
        instagramIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
        instagramIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Adding the URI as ClipData alongside EXTRA_STREAM lets the read-grant flag cover it once
        // the intent is wrapped by createChooser.
        instagramIntent.setClipData(ClipData.newRawUri("", mediaUri));
        context.startActivity(Intent.createChooser(instagramIntent, "スクリーンショットを共有"));
    }

    public static void FBSharePhoto(String path, String hashTag)
    {
        Context context = ProjectDFActivity.GetContext();

        // 画像のまとめてある場所+参照したいファイル名
        File imageFile = new File(path);
        Uri imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".unitywebview.fileprovider", imageFile);

        // 画像投稿データを生成
        SharePhoto photo = new SharePhoto.Builder()
                .setImageUrl(imageUri)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .setShareHashtag(new ShareHashtag.Builder().setHashtag(hashTag).build())
                .build();

        // 投稿画面を開く
        ShareDialog shareDialog = new ShareDialog(_this);
        shareDialog.show(content);
    }

    public static void FBShareVideo(String path, String hashTag)
    {
        Context context = ProjectDFActivity.GetContext();

        // ファイルのまとめてある場所+参照したいファイル名
        File videoFile = new File(path);
        Uri videoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".unitywebview.fileprovider", videoFile);


        ShareVideo video = new ShareVideo.Builder()
                .setLocalUrl(videoUri)
                .build();
        ShareVideoContent content = new ShareVideoContent.Builder()
                .setVideo(video)
                .setShareHashtag(new ShareHashtag.Builder().setHashtag(hashTag).build())
                .build();

        // 投稿画面を開く
        ShareDialog shareDialog = new ShareDialog(_this);
        shareDialog.show(content);
    }

    //GAID取得処理
    private volatile String _gaid = null;
    private volatile boolean _isEndGetGAID = false;
    //非同期でIDが取得されるため取得終了を判定したい場合はIsEndGetGAID()メソッドを用いる。
    public void StartGetGAID() {
        _isEndGetGAID = false;
        // getAdvertisingIdInfo blocks and may not be called on the main thread, so it runs on a
        // new thread; any exception leaves _gaid at its previous value, null if never fetched.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(ProjectDFActivity.this.getApplicationContext());
                    _gaid = idInfo.getId(); // Idを取得
                } catch (Exception e) {

                }

                // Set after the try so IsEndGetGAID turns true even on failure; callers must then
                // check GetGAID for null.
                _isEndGetGAID = true;
            }
        });
        thread.start();
     }
    //処理が終了したかを判定
    public boolean IsEndGetGAID(){return _isEndGetGAID;}
    public String GetGAID(){return _gaid;} //StartGetGAIDで指定したメソッドを呼んで一定時間に取得される
    //GAID取得処理 終わり


    //ユーザーデータ処理
    private Uri _urlScheme = null;  //intentを分析して取得するユーザーデータ(URLSchemeのURL中に含まれる文字列)

    /**
     * The URI replaces _urlScheme only when the intent carries data, so an intent without data
     * leaves earlier scheme data in place. Each "param" extra is appended to the pntapinfo file as
     * one line: taps with "a" then "b" leave "a\nb".
     */
    private void AnalyzeIntent(Intent intent) {

        String param = intent.getStringExtra("param");

        //URLScheme処理
        final Uri data = intent.getData();
        if (data != null) {
            _urlScheme = data;
        }


        //Push通知タップの処理
        if (param != null) {
            //複数の通知タップがある場合は前回格納された情報があればその後ろに追加する
            String filePath = getPushNotificationTapInfoFilePath();
            Log.d(TAG, "AnalyzeIntent filePath :" + filePath);
            try {
                File file = new File(filePath);
                // The separator is added only when the file already exists, so a fresh file does
                // not begin with a newline.
                if (file.exists()) {
                    param = "\n" + param;
                }

                // Opened in append mode so earlier taps still in the file are kept; an IOException
                // drops this tap's parameter.
                FileWriter fw = new FileWriter(file, true);
                fw.write(param);
                fw.close();
            } catch (IOException e) {

            }
        }
    }
    //URLSchemeデータ
    public boolean existURLSchemeData(){return _urlScheme != null;}
    public String getURLSchemeParam(String paramKey){
        if(_urlScheme == null)return null;
        return  _urlScheme.getQueryParameter(paramKey); }

    /**
     * Until this is called the same URI stays held, and existURLSchemeData keeps reporting true
     * for it.
     */
    public void deleteURLSchemeData(){_urlScheme = null; }

    //Push通知データ
    public String getPushNotificationTapInfoFilePath()
    {
        return getFilesDir().getPath() + "/" + "pntapinfo";
    }
    //ユーザーデータ処理 終わり


    //UserAgent処理
    volatile String _userAgent = "";
    volatile boolean _isSetEndUserAgent = false;
     //取得
    //非同期でUserAgentが取得されるため取得終了を判定したい場合はIsEndSetUserAgent()メソッドを用いる。
    public void StartGetUserAgent() {
        _userAgent = "";
        _isSetEndUserAgent = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A WebView must be built on the UI thread, hence runOnUiThread. This one
                    // exists only to read its default user-agent string and is destroyed at once,
                    // leaving _userAgent empty if anything throws.
                    WebView webView = new WebView(ProjectDFActivity.this.getApplicationContext());
                    _userAgent = webView.getSettings().getUserAgentString();
                    webView.destroy();
                } catch (Exception e) {
                }

                _isSetEndUserAgent = true;
            }
        });
    }

    //処理が終了したかを判定
    public boolean IsEndSetUserAgent(){return _isSetEndUserAgent;}
    public String GetUserAgent(){return _userAgent;} //StartGetUserAgentで指定したメソッドを呼んで一定時間に取得される
    //UserAgent処理 終わり
}
