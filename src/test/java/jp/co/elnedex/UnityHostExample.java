/*
 * Replays plug-in calls against the launched activity and prints each result and every activity
 * that a call starts. The run loop parses each call, picks the target class and hands it to
 * invoke, retrying polls. After each call it idles the main looper and drains the queued starts,
 * so activities a call started are already running when the next call is made.
 */
package jp.co.elnedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The start, not a test (surefire's default includes skip it). Android (Robolectric) launches the
 * activity of the manifest's launcher intent; then Unity's side is played: the calls in -Dcalls,
 * separated by ';', are made by name as AndroidJavaClass (static methods) and AndroidJavaObject
 * (instance methods of the running activity) make them. A call is Name or Name(arg,arg); the
 * arguments are strings, or ints where the method takes an int. Class.Name calls a static method of
 * another class of the plug-in. A poll such as IsEndGetGAID is repeated, as Unity does each frame,
 * until it is true (5 s at most). Activities that a call starts are printed; the plug-in's own are
 * launched, as Android would.
 *
 * mvn -q clean test -Dtest=UnityHostExample -Dcalls="GetCountryCode;GetAndroidVersion"
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(launcher);
        System.out.println("launched " + activity.getClass().getName());

        // An absent property gives an empty string, and blank entries, such as the one after a
        // trailing ';', are skipped; with no calls, only the launch is printed.
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.isBlank()) continue;
            int open = call.indexOf('(');
            String name = open < 0 ? call.trim() : call.substring(0, open).trim();
            // Arguments run up to the last ')' and split on every comma. The limit -1 keeps
            // trailing empty pieces, so Name(a,) passes two arguments, a and an empty string. A
            // '(' with no ')' makes lastIndexOf give -1, and substring throws.
            String[] args = open < 0 ? new String[0] : call.substring(open + 1, call.lastIndexOf(')')).split(",", -1);
            // Name() splits into one empty piece, which is turned into no arguments so that
            // zero-parameter methods match.
            if (args.length == 1 && args[0].isEmpty()) args = new String[0];
            Class<?> target = ProjectDFActivity.class;
            if (name.contains(".")) {
                // Only the text before the first dot names the class, looked up in this package:
                // Other.Name calls jp.co.elnedex.Other's Name. Any further dot stays in the method
                // name, and that name then matches nothing.
                target = Class.forName("jp.co.elnedex." + name.substring(0, name.indexOf('.')));
                name = name.substring(name.indexOf('.') + 1);
            }
            Object result = invoke(target, name, args, activity);
            // Retries apply only to names starting with IsEnd whose result is Boolean false: up to
            // 50 more calls 100 ms apart, about 5 s. The main looper is idled before each, so
            // posted callbacks can finish the work; a null or non-Boolean result is printed at
            // once.
            for (int frame = 0; name.startsWith("IsEnd") && Boolean.FALSE.equals(result) && frame < 50; frame++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                result = invoke(target, name, args, activity);
            }
            System.out.println(call.trim() + " -> " + result);
            shadowOf(Looper.getMainLooper()).idle();
            // The loop reads the queue until it is empty, so intents started during the setup of
            // an activity launched here are printed by the same loop. Only intents whose component
            // class lies in this package are launched.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("  started " + started.toUri(0));
                if (started.getComponent() != null && started.getComponent().getClassName().startsWith("jp.co.elnedex.")) {
                    launch(started);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The component's class name is loaded directly, so an intent without a component would
        // throw NullPointerException here. The run loop passes only the launcher intent and
        // intents whose component is in this package.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Object invoke(Class<?> target, String name, String[] args, Activity activity) throws Exception {
        // getMethods lists public methods, inherited ones included, in no fixed order, and the
        // first whose name and parameter count match is used. Overloads with the same count are
        // not told apart. Only int parameters are converted; every other parameter gets the raw
        // string.
        for (Method method : target.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(args[i].trim()) : args[i];
            }
            // Static methods get a null receiver; instance methods run on the launched activity
            // even when another class is the target, and then invoke throws
            // IllegalArgumentException.
            Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : activity, values);
            // Void methods yield the text "(void)", so the printed line still shows a result.
            return method.getReturnType() == void.class ? "(void)" : result;
        }
        throw new NoSuchMethodException(target.getSimpleName() + "." + name + " with " + args.length + " arguments");
    }
}
