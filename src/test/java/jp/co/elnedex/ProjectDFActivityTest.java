/*
 * Checks the entry points of ProjectDFActivity that the game calls: the instance it registers, the
 * settings and share intents it starts, device facts, deep-link parsing and the two asynchronous
 * lookups. Each test launches the activity through the package's launcher intent, as the system
 * would, so the static calls have a running activity to act on. Share tests write files into the
 * activity's temporary share folder. They expect content URIs under the app's FileProvider
 * authority, and that provider's per-process path cache is cleared before each test.
 */
package jp.co.elnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

import jp.co.alravio.digi_fig_jp.BuildConfig;

@RunWith(RobolectricTestRunner.class)
public class ProjectDFActivityTest {
    /**
     * The tests expect files in getTempInsragramImageDirectory to map directly under this prefix,
     * so shot.png there becomes PROVIDER followed by shot.png.
     */
    private static final String PROVIDER = "content://" + BuildConfig.APPLICATION_ID + ".unitywebview.fileprovider/cache/";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetEarlierTestsFolders() throws Exception {
        // FileProvider keeps the paths that it resolved per process; each test has its own folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private ProjectDFActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        return Robolectric.buildActivity(ProjectDFActivity.class, launcher).setup().get();
    }

    /**
     * Writes the four bytes "data" and returns the path. FileWriter throws FileNotFoundException
     * if the folder does not exist, so this relies on getTempInsragramImageDirectory naming an
     * existing folder.
     */
    private static String tempFile(String name) throws Exception {
        File file = new File(ProjectDFActivity.getTempInsragramImageDirectory(), name);
        new FileWriter(file).append("data").close();
        return file.getPath();
    }

    @Test
    public void start_launcherIntentRunsTheBridgeInstance() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        assertEquals(ProjectDFActivity.class.getName(), launcher.getComponent().getClassName());

        ProjectDFActivity activity = launch();

        // Both statics must hand back the very activity just launched, so calls from the game side
        // act on it.
        assertSame(activity, ProjectDFActivity.GetInstance());
        assertSame(activity, ProjectDFActivity.GetContext());
    }

    @Test
    public void openSetting_startsThisAppsDetailsScreen() {
        ProjectDFActivity activity = launch();

        ProjectDFActivity.OpenSetting();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:" + BuildConfig.APPLICATION_ID), started.getData());
    }

    @Test
    public void deviceFacts_areTheLocalesCountryAndTheSdkLevel() {
        // The default locale is process-wide, so it is restored in finally even when the assertion
        // fails, keeping later tests unaffected.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            assertEquals("JP", ProjectDFActivity.GetCountryCode());
        } finally {
            Locale.setDefault(before);
        }
        // The expected value depends on the SDK level that Robolectric emulates for this test.
        assertEquals(35, ProjectDFActivity.GetAndroidVersion());
    }

    @Test
    public void link_isAnalysedOnStartAndOnResumeOfANewIntent() {
        // The activity is started by a VIEW intent carrying a deep link; its query parameters must
        // be readable through getURLSchemeParam once setup has run.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://open?code=abc"));
        ActivityController<ProjectDFActivity> controller = Robolectric.buildActivity(ProjectDFActivity.class, link).setup();
        ProjectDFActivity activity = controller.get();

        assertTrue(activity.existURLSchemeData());
        assertEquals("abc", activity.getURLSchemeParam("code"));
        assertNull(activity.getURLSchemeParam("missing"));

        // An intent without data keeps the link.
        controller.newIntent(new Intent(Intent.ACTION_MAIN)).pause().resume();
        assertEquals("abc", activity.getURLSchemeParam("code"));

        // The pause and resume after newIntent are part of the check: by the time the activity has
        // resumed, the new link's code, xyz, must have replaced abc.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://open?code=xyz"))).pause().resume();
        assertEquals("xyz", activity.getURLSchemeParam("code"));

        // Deleting clears the flag and every parameter, so a lookup afterwards gives null, just as
        // a missing key does.
        activity.deleteURLSchemeData();
        assertFalse(activity.existURLSchemeData());
        assertNull(activity.getURLSchemeParam("code"));
    }

    @Test
    public void instagramInstalled_followsItsLaunchIntent() {
        launch();
        assertEquals(0, ProjectDFActivity.IsInstagramAppInstalled());

        // Before this the emulated package manager knows no Instagram package, giving 0.
        // Registering an activity with a MAIN/LAUNCHER filter makes a launch intent for that
        // package resolvable, and the answer becomes 1.
        ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.android.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(instagram);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(instagram, filter);

        assertEquals(1, ProjectDFActivity.IsInstagramAppInstalled());
    }

    @Test
    public void instagramShare_startsAChooserWithAGrantedContentUri() throws Exception {
        ProjectDFActivity activity = launch();
        String path = tempFile("shot.png");

        // Expects a chooser wrapping a SEND intent aimed at Instagram.
        // FLAG_GRANT_READ_URI_PERMISSION covers only the intent's data and ClipData, so the URI
        // must also be in ClipData for the receiver to read it, not only in EXTRA_STREAM.
        ProjectDFActivity.createInstagramIntent("image/*", path);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(Uri.parse(PROVIDER + "shot.png"), uri);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
    }

    @Test
    public void instagramShare_ofAFileOutsideTheProvidersPathsThrows() {
        ProjectDFActivity activity = launch();
        // A file under getFilesDir lies outside the paths the provider maps. The
        // IllegalArgumentException from resolving it must propagate out of createInstagramIntent
        // rather than be swallowed.
        String outside = new File(activity.getFilesDir(), "shot.png").getPath();

        assertThrows(IllegalArgumentException.class, () -> ProjectDFActivity.createInstagramIntent("image/*", outside));
    }

    @Test
    public void facebookShare_handsTheFileAndHashtagToTheFacebookApp() throws Exception {
        ProjectDFActivity activity = launch();

        // Each share is expected to start exactly one activity, so reading the next started intent
        // right after each call pairs the photo intent and the video intent with their own calls.
        ProjectDFActivity.FBSharePhoto(tempFile("photo.png"), "#photo");
        Intent photo = shadowOf(activity).getNextStartedActivity();
        ProjectDFActivity.FBShareVideo(tempFile("video.mp4"), "#video");
        Intent video = shadowOf(activity).getNextStartedActivity();

        assertEquals("com.facebook.katana", photo.getPackage());
        assertEquals(Uri.parse(PROVIDER + "photo.png"), photo.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("#photo", photo.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((photo.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("com.facebook.katana", video.getPackage());
        assertEquals(Uri.parse(PROVIDER + "video.mp4"), video.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("#video", video.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void advertisingId_isFetchedOffTheMainThread() throws Exception {
        ProjectDFActivity activity = launch();

        // StartGetGAID returns at once and the ID arrives on another thread, because the
        // advertising ID client refuses the main thread. The loop polls every 50 ms for at most
        // 100 rounds, about 5 seconds, before asserting.
        activity.StartGetGAID();
        for (int i = 0; i < 100 && !activity.IsEndGetGAID(); i++) {
            Thread.sleep(50);
        }

        assertTrue(activity.IsEndGetGAID());
        assertNotNull(activity.GetGAID());
    }

    @Test
    public void userAgent_isTheWebViewsUserAgent() {
        ProjectDFActivity activity = launch();

        // Unlike the advertising ID, the user agent must be ready synchronously: the end flag is
        // checked right after the call with no looper idling, and the value must equal a fresh
        // WebView's default.
        activity.StartGetUserAgent();

        assertTrue(activity.IsEndSetUserAgent());
        assertEquals(new WebView(app).getSettings().getUserAgentString(), activity.GetUserAgent());
        assertFalse(activity.GetUserAgent().isEmpty());
    }
}
