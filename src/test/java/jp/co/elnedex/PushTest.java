/*
 * Exercises the push path of the game: asking for the notification permission through a separate
 * prompt activity, fetching the Firebase token, turning data messages into notifications and
 * recording taps. ProjectDFActivity keeps the permission state in static fields that outlive each
 * test's activity, so setup resets them before launching the game. Helpers play the system's part.
 * They build the prompt activity from the intent the game started, answer its permission request,
 * hand a RemoteMessage straight to the messaging service and fire a notification's PendingIntent.
 */
package jp.co.elnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import jp.co.alravio.digi_fig_jp.BuildConfig;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ProjectDFActivity> main;

    @Before
    public void launch() {
        // These fields are static, and Robolectric does not reset an app's statics between tests,
        // so without this a grant from one test would carry into the next.
        ProjectDFActivity._isFCMPermission = false;
        ProjectDFActivity._isFCMPermissionWait = false;
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        main = Robolectric.buildActivity(ProjectDFActivity.class, launcher).setup();
    }

    /** RequestFCMPermission, then the prompt activity that it starts, launched as Android would. */
    private ActivityController<ProjectDFComponentActivity> requestPermission() {
        ProjectDFActivity.RequestFCMPermission();
        assertTrue(ProjectDFActivity.IsWaitRequestFCMPermission());
        Intent prompt = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ProjectDFComponentActivity.class.getName(), prompt.getComponent().getClassName());
        // The prompt must have made its request, if any, by the end of setup, which is when the
        // tests read it through getLastRequestedPermission.
        return Robolectric.buildActivity(ProjectDFComponentActivity.class, prompt).setup();
    }

    private void answer(ProjectDFComponentActivity prompt, int result) {
        // Answers with the same request code and one result, as the system would; index 0 assumes
        // POST_NOTIFICATIONS is the only permission asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
        assertEquals(NOTIFICATIONS, request.requestedPermissions[0]);
        prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    private Notification receive(Map<String, String> data) {
        // A fresh service is created per message and the message is handed to onMessageReceived
        // directly, bypassing Firebase delivery. The first notification the manager lists is
        // returned, or null when none was posted.
        ProjectDFMessageService service = Robolectric.buildService(ProjectDFMessageService.class).create().get();
        service.onMessageReceived(new RemoteMessage("sender", data, null));
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0);
    }

    private Intent tap(Notification notification) throws Exception {
        // Sending the PendingIntent starts an activity, which Robolectric records on the
        // application; the started intent is read from there.
        notification.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    private String tapInfo() throws Exception {
        // The tap-info file is read back whole as UTF-8 text from the path the activity reports.
        return new String(Files.readAllBytes(Paths.get(main.get().getPushNotificationTapInfoFilePath())), "UTF-8");
    }

    @Test
    public void permission_grantedAtThePrompt() {
        ActivityController<ProjectDFComponentActivity> prompt = requestPermission();

        // Both the emulated grant and the granted result are given, matching a device where the
        // user accepts.
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        answer(prompt.get(), PackageManager.PERMISSION_GRANTED);

        assertTrue(ProjectDFActivity._isFCMPermission);
        assertFalse(ProjectDFActivity.IsWaitRequestFCMPermission());
        // Once answered, the prompt must finish itself so control returns to the game.
        assertTrue(prompt.get().isFinishing());
    }

    @Test
    public void permission_deniedAtThePrompt() {
        ActivityController<ProjectDFComponentActivity> prompt = requestPermission();

        answer(prompt.get(), PackageManager.PERMISSION_DENIED);

        assertFalse(ProjectDFActivity._isFCMPermission);
        assertFalse(ProjectDFActivity.IsWaitRequestFCMPermission());
    }

    @Test
    public void permission_alreadyGrantedOrRationaleNeeded_askNothing() {
        // With a rationale due, the prompt must ask nothing and leave the permission false. Once
        // the permission is granted, it again asks nothing but sets it true. In both cases the
        // wait flag is already clear by the end of setup.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIFICATIONS, true);
        ActivityController<ProjectDFComponentActivity> prompt = requestPermission();
        assertNull(shadowOf(prompt.get()).getLastRequestedPermission());
        assertFalse(ProjectDFActivity._isFCMPermission);
        assertFalse(ProjectDFActivity.IsWaitRequestFCMPermission());

        shadowOf(app).grantPermissions(NOTIFICATIONS);
        prompt = requestPermission();
        assertNull(shadowOf(prompt.get()).getLastRequestedPermission());
        assertTrue(ProjectDFActivity._isFCMPermission);
        assertFalse(ProjectDFActivity.IsWaitRequestFCMPermission());
    }

    @Test
    public void permission_leavingThePromptClearsTheWaitUntilItsReturn() {
        ActivityController<ProjectDFComponentActivity> prompt = requestPermission();
        assertTrue(ProjectDFActivity.IsWaitRequestFCMPermission());

        // Stopping the prompt without an answer, as when the user leaves it, must clear the wait
        // flag without granting anything; restarting and resuming the prompt raises the wait again
        // until the answer arrives.
        prompt.pause().stop();

        assertFalse(ProjectDFActivity.IsWaitRequestFCMPermission());
        assertFalse(ProjectDFActivity._isFCMPermission);

        prompt.restart().resume();
        assertTrue(ProjectDFActivity.IsWaitRequestFCMPermission());
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        answer(prompt.get(), PackageManager.PERMISSION_GRANTED);
        assertTrue(ProjectDFActivity._isFCMPermission);
        assertFalse(ProjectDFActivity.IsWaitRequestFCMPermission());
    }

    @Test
    public void token_comesFromFirebaseOnceTheTaskCompletes() {
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        // Requesting with the permission already granted sets _isFCMPermission, which the token
        // fetch needs; without it the fetch ends at once, as the next test shows.
        requestPermission();

        ProjectDFActivity.StartGetFCMTokenProcess();
        // The stub's Task is already complete, yet the result is expected only after the main
        // looper is idled: a listener added to a Task without an executor runs on the main thread.
        assertFalse(ProjectDFActivity.IsEndGetFCMToken());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ProjectDFActivity.IsEndGetFCMToken());
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), ProjectDFActivity.GetFCMToken());
    }

    @Test
    public void token_withoutPermissionEndsAtOnce() {
        // Without the permission, whatever token is already held in the static state must stay
        // unchanged.
        String before = ProjectDFActivity.GetFCMToken();

        ProjectDFActivity.StartGetFCMTokenProcess();

        assertTrue(ProjectDFActivity.IsEndGetFCMToken());
        assertEquals(before, ProjectDFActivity.GetFCMToken());
    }

    @Test
    public void message_becomesANotificationThatOpensTheGame() throws Exception {
        // The manifest must register the service for Firebase's messaging event action within this
        // package, since that is how messages reach it.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(BuildConfig.APPLICATION_ID);
        assertEquals(ProjectDFMessageService.class.getName(),
                app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);

        Notification notification = receive(Map.of("title", "Event", "message", "Starts now", "param", "event1"));

        // Channel 001 must also exist on the manager, because from Android 8 on a notification
        // needs a channel that was created.
        assertEquals("001", notification.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("001"));
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts now", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        // Tapping must open ProjectDFActivity with the message's param as a string extra.
        Intent tap = tap(notification);
        assertEquals(ProjectDFActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("event1", tap.getStringExtra("param"));
    }

    @Test
    public void message_defaultsAndNoMessage() throws Exception {
        // A message without a message key posts nothing, so receive returns null. One without
        // title or param gets the title DigiFig and the literal text param as its param extra.
        assertNull(receive(Map.of("title", "Event", "param", "event1")));

        Notification notification = receive(Map.of("message", "Starts now"));

        assertEquals("DigiFig", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("param", tap(notification).getStringExtra("param"));
    }

    @Test
    public void message_arrivingBeforeTheLastIsTapped_tapCarriesItsOwnParam() throws Exception {
        receive(Map.of("message", "first", "param", "a"));

        // The second tap must carry b, not the first message's a. PendingIntents that match by
        // request code and intent are shared unless their flags update or cancel the earlier one.
        Notification second = receive(Map.of("message", "second", "param", "b"));

        assertEquals("b", tap(second).getStringExtra("param"));
    }

    @Test
    public void taps_areAppendedToTheTapInfoFileOncePerIntent() throws Exception {
        Intent first = tap(receive(Map.of("message", "m", "param", "a")));
        // The first tap's intent starts a new game activity, which must write a to the tap-info
        // file.
        main = Robolectric.buildActivity(ProjectDFActivity.class, first).setup();
        assertEquals("a", tapInfo());

        Intent second = tap(receive(Map.of("message", "m", "param", "b")));
        // Delivering the second tap must append b after a newline. The extra pause and resume with
        // the same intent must not append it again, so the file is a, newline, b, and b appears
        // only once.
        main.newIntent(second).pause().resume();
        main.pause().resume();

        assertEquals("a\nb", tapInfo());
    }
}
