/*
 * Shows a web page in a JavaScript-enabled WebView and captures the first navigation whose
 * address, without its query, starts with a callback prefix. OpenAutherizationPage resets the
 * shared static state and starts the activity. The WebViewClient then stores the matching URL and
 * finishes, and onDestroy clears _isNowAuthorize. Callers poll IsEndAuthorize, then read
 * GetCallbackString, which stays empty if the page is closed before the callback is reached.
 */
package jp.co.elnedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

//認証を行うウェブのレイヤー
public class AuthorizationWebviewActivity extends Activity {

    /**
     * True from OpenAutherizationPage until onDestroy, so a page dismissed with the back key also
     * ends the wait.
     */
    public static volatile boolean _isNowAuthorize = false;
    public static boolean IsEndAuthorize(){return !_isNowAuthorize;}
    public static String _callbackURL;
    public static volatile String _callbackString;
    private static void SetCallbackString(String data){ _callbackString = data; }
    public static String GetCallbackString(){ return _callbackString; }
    WebView _wb;

    //認証画面表示リクエスト
    public static void OpenAutherizationPage(String openURL, String callbackURL)
    {
        _isNowAuthorize = true;
        // Cleared first so a result left from an earlier attempt is not read as this one's.
        _callbackString = "";
        _callbackURL = callbackURL;

        // GetContext returns the static instance set in ProjectDFActivity.onCreate, so this must
        // only be called after that activity exists.
        Context context = ProjectDFActivity.GetContext();
        Intent intent = new Intent(context, AuthorizationWebviewActivity.class);
        intent.putExtra("url", openURL);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        _wb = findViewById(R.id.wb);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        InitWebView(url);
    }

    @Override
    protected void onDestroy() {
        _isNowAuthorize = false;
        super.onDestroy();
    }

    //Webview設定＆表示
    void InitWebView(String url){
        _wb.setVisibility(View.VISIBLE);

        WebSettings settings = _wb.getSettings();
        settings.setJavaScriptEnabled(true);

        _wb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                super.shouldOverrideUrlLoading(view, request);

                String url = request.getUrl().toString();
                if (url != null && url.split("\\?")[0].startsWith(_callbackURL)) {
                    SetCallbackString(url);
                    ActivityFinish();
                    return true;
                }
                return false;
            }
        });

        _wb.loadUrl(url);
    }

    void ActivityFinish()
    {
        finish();
    }

}
