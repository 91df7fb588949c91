/*
 * Drives a Robolectric session from a plain-text script: leading extra lines fill the launch
 * Intent, and every later non-blank, non-# line is one command or one reflective call. After each
 * line the main looper is idled and report() prints what changed. report() also captures the state
 * that later commands depend on. It keeps the last permission request and the permission screen's
 * Intent for grant and deny, and the last other activity started for a result for result. The
 * seen-counts and the window-state field let each report print only what is new since the previous
 * one.
 */
package com.ixvilia.gdknjkkjyxgs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Window;

import com.ixvilia.gdknjkkjyxgs.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * The Unity host's part, for trying the game's calls by hand: launches JKSQActivity, makes the
 * helper as the game does, runs the calls of the file that -Dcalls names and prints what comes back.
 * Started by the README's command; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Prefixes that find() tries in order before the bare name. A call can therefore name a class
     * by its simple name, or by a package-relative one such as utils.Name.
     */
    private static final String[] PACKAGES = {
            "com.ixvilia.gdknjkkjyxgs.", "com.ixvilia.gdknjkkjyxgs.utils.", "com.zenbevio.androidplugin."};
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<JKSQActivity> controller;
    private JKSQActivity activity;
    /**
     * A second instance made with new and never attached through the controller; unqualified
     * instance calls run on it, not on the launched activity.
     */
    private JKSQActivity helper;
    /**
     * Counts of log items and broadcasts already printed; report() prints only the entries after
     * them.
     */
    private int logsSeen;
    private int broadcastsSeen;
    /**
     * The last permission request report() saw. grant and deny answer it, so before any request
     * they fail with a NullPointerException, which is printed as an error.
     */
    private PermissionsRequest request;
    /**
     * The last activity started for a result with a non-negative code that was not the permission
     * screen; the result command answers it.
     */
    private IntentForResult forResult;
    /**
     * The Intent the permission screen was started with; grant and deny deliver their answers as
     * its result.
     */
    private Intent permissionScreen;
    /**
     * The last window-state line printed; report() prints a new one only when it differs.
     */
    private String looks = "";

    @Test
    public void run() throws Exception {
        // The script path comes from the calls system property; without it Paths.get receives null
        // and the run fails before anything is launched.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls")));
        Intent launch = new Intent(app, JKSQActivity.class);
        int next = 0;
        // Reads the leading lines. "extra name value" adds a String extra, and blank and # lines
        // are skipped. The first other line ends the loop with next left on it, so that line
        // becomes the first call.
        for (; next < lines.size(); next++) {
            // The limit of 3 keeps spaces inside an extra's value, e.g. "extra title two words"
            // gives title = "two words"; an extra line with no value stops the run at words[2].
            String[] words = lines.get(next).trim().split("\\s+", 3);
            if (words[0].equals("extra")) {
                launch.putExtra(words[1], words[2]);
            } else if (!words[0].isEmpty() && !words[0].startsWith("#")) {
                break;
            }
        }
        // the device's part: the public Download folder lies under external storage, as on a phone
        ShadowEnvironment.setExternalStorageDirectory(new File(Constant.FILE_PATH).getParentFile().toPath());
        System.out.println("> launch " + launch.getExtras());
        // setup() runs create, start, postCreate, resume and visible, so the activity is already
        // shown at the first report.
        controller = Robolectric.buildActivity(JKSQActivity.class, launch).setup();
        activity = controller.get();
        helper = new JKSQActivity();
        report();
        // Starts at next, so an extra line placed after the first call is not read as an extra but
        // run as a call.
        for (String line : lines.subList(next, lines.size())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                // Splits on whitespace with no limit, so no argument can contain a space.
                Object value = call(line.split("\\s+"));
                if (value != null) {
                    // A byte[] is shown only by its length, e.g. "= 4096 bytes"; other values are
                    // shown by toString().
                    System.out.println("= " + (value instanceof byte[] ? ((byte[]) value).length + " bytes" : value));
                }
            } catch (InvocationTargetException e) {
                // Unwraps exceptions thrown inside the invoked method, so the method's own error
                // is printed rather than the reflection wrapper.
                System.out.println("! " + e.getCause());
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            // Runs what the call posted to the main looper before report() looks at logs, started
            // activities and window state.
            shadowOf(Looper.getMainLooper()).idle();
            report();
        }
    }

    private Object call(String[] words) throws Exception {
        switch (words[0]) {
            case "grant":
            case "deny":
                // Result codes start at 0, which is PERMISSION_GRANTED. deny sets each to -1,
                // PERMISSION_DENIED, and marks each permission as needing a rationale, so status
                // checks read it as refused rather than never asked.
                int[] results = new int[request.requestedPermissions.length];
                if (words[0].equals("grant")) {
                    // The shadow's grants are set before the result is delivered, so
                    // checkSelfPermission already agrees with the answer while the activity
                    // handles it.
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                } else {
                    Arrays.fill(results, -1);
                    shadowOf(app).denyPermissions(request.requestedPermissions);
                    for (String permission : request.requestedPermissions) {
                        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
                    }
                }
                // answered as Android answers: through the permission screen's result
                shadowOf(activity).receiveResult(permissionScreen, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                return null;
            case "result":
                // "result OK uri" returns that Uri as data. Without a third word the data is null,
                // and any word other than OK gives RESULT_CANCELED. forResult must have been
                // captured first.
                Intent data = words.length > 2 ? new Intent().setData(Uri.parse(words[2])) : null;
                int code = words[1].equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
                shadowOf(activity).receiveResult(forResult.intent, code, data);
                return null;
            case "broadcast":
                activity.sendBroadcast(new Intent(words[1]));
                return null;
            case "device":
                if (words[1].equals("statfs")) {
                    // "device statfs T F A" registers T total, F free and A available blocks for
                    // the data directory.
                    ShadowStatFs.registerStats(Environment.getDataDirectory(),
                            Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
                } else {
                    // Any other second word sets a profile's state, e.g. "device bt 1 2" marks
                    // HEADSET (1) as STATE_CONNECTED (2).
                    shadowOf(BluetoothAdapter.getDefaultAdapter())
                            .setProfileConnectionState(Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                }
                return null;
            case "wait":
                // Fractional seconds are allowed: "wait 0.5" loops for 500 ms of real time, idling
                // and reporting every 20 ms, so work that other threads post to the main looper is
                // printed as it arrives.
                long until = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                while (System.currentTimeMillis() < until) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                    report();
                }
                return null;
            case "finish":
                // finish() marks the activity as finishing before the controller pauses, stops and
                // destroys it. Later script lines still call into the destroyed activity and
                // helper.
                activity.finish();
                controller.pause().stop().destroy();
                return null;
            default:
                // Splits at the last dot into class and method; with no dot the class is
                // JKSQActivity.
                int dot = words[0].lastIndexOf('.');
                Class<?> type = dot < 0 ? JKSQActivity.class : find(words[0].substring(0, dot));
                String name = words[0].substring(dot + 1);
                // Calls the first public method, inherited ones included, whose name matches and
                // whose parameter count equals the number of words that follow. Overloads with the
                // same count are not told apart; whichever getMethods lists first wins.
                for (Method method : type.getMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == words.length - 1) {
                        // Static methods get no target, and unqualified instance methods run on
                        // helper. Instance methods of a named class run on what its static get()
                        // returns, e.g. "SDKInit.initWX x wx01" calls SDKInit.get().initWX, with x
                        // filling the Activity parameter.
                        Object target = Modifier.isStatic(method.getModifiers()) ? null
                                : dot < 0 ? helper : type.getMethod("get").invoke(null);
                        return method.invoke(target, arguments(method.getParameterTypes(), words));
                    }
                }
                throw new NoSuchMethodException(words[0] + " with " + (words.length - 1) + " arguments");
        }
    }

    /**
     * Returns the first class that loads under a prefix. If none does, the name is taken as fully
     * qualified, and its ClassNotFoundException is printed as the call's error.
     */
    private static Class<?> find(String name) throws ClassNotFoundException {
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException notHere) {
                // try the next package
            }
        }
        return Class.forName(name);
    }

    /**
     * Converts words[1..] to the parameter types one by one; every parameter consumes a word, even
     * when its value does not come from it.
     */
    private Object[] arguments(Class<?>[] types, String[] words) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // A token of two double quotes stands for the empty string, which whitespace splitting
            // cannot produce.
            String word = words[i + 1].equals("\"\"") ? "" : words[i + 1];
            Class<?> type = types[i];
            // Any type that Activity can be assigned to, Object included, receives the launched
            // activity rather than helper, and its word is ignored.
            if (type.isAssignableFrom(Activity.class) || type == Context.class) {
                values[i] = activity;
            } else if (type == boolean.class) {
                values[i] = Boolean.parseBoolean(word);
            } else if (type == int.class) {
                values[i] = Integer.parseInt(word);
            } else if (type == long.class) {
                values[i] = Long.parseLong(word);
            } else if (type == float.class) {
                values[i] = Float.parseFloat(word);
            } else if (type == Uri.class) {
                values[i] = Uri.parse(word);
            } else if (type == String[].class) {
                // Comma-separated, e.g. a,b gives {a, b}; a lone two-quote token gives one empty
                // element.
                values[i] = word.split(",");
            } else if (type.isInterface()) {
                // as the game's AndroidJavaProxy would receive it
                values[i] = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                    // Every call on the proxy is printed with its arguments and returns null,
                    // including calls to methods that declare a return value.
                    System.out.println("  game's " + type.getSimpleName() + "." + method.getName() + Arrays.toString(args));
                    return null;
                });
            } else {
                // Every other type gets the raw word as a String; invoke rejects it when the
                // parameter is not a String.
                values[i] = word;
            }
        }
        return values;
    }

    /** Prints what the project sent to the game, the system and the log since the last report. */
    private void report() {
        // Only the Unity and Srz tags are printed, but logsSeen advances past every item, so
        // skipped items are not revisited.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem log : logs.subList(logsSeen, logs.size())) {
            if (log.tag.equals("Unity") || log.tag.equals("Srz")) {
                System.out.println("  " + log.tag + ": " + log.msg);
            }
        }
        logsSeen = logs.size();
        // Drains every activity started since the last report from the application's queue. Starts
        // for a result also appear there and are matched against the activity's own for-result
        // queue.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            IntentForResult pending = shadowOf(activity).peekNextStartedActivityForResult();
            // -1 means no request code and leaves the request part out of the printed line.
            int code = -1;
            // filterEquals compares action, data, type, class and categories but not extras; the
            // head of the for-result queue is popped only when it matches this Intent.
            if (pending != null && pending.intent.filterEquals(started)) {
                shadowOf(activity).getNextStartedActivityForResult();
                code = pending.requestCode;
                // The permission screen is kept apart from ordinary starts for a result, so
                // grant/deny and result each answer their own Intent.
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                    permissionScreen = started;
                } else if (code >= 0) {
                    forResult = pending;
                }
            }
            System.out.println("  activity " + started.getAction() + " " + started.getDataString() + " "
                    + started.getType() + (code >= 0 ? " request " + code : "") + " " + started.getExtras());
        }
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (Intent broadcast : broadcasts.subList(broadcastsSeen, broadcasts.size())) {
            System.out.println("  broadcast " + broadcast.getAction() + " " + broadcast.getData() + " " + broadcast.getExtras());
        }
        broadcastsSeen = broadcasts.size();
        // Compared by identity: any new request object is printed, even one with the same code and
        // permissions as the last.
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && asked != request) {
            request = asked;
            System.out.println("  permission request " + asked.requestCode + " " + Arrays.toString(asked.requestedPermissions));
        }
        // Window flags, bar colours and the player view's system UI bits are formatted into one
        // line, which is printed only when it changes.
        Window window = activity.getWindow();
        String now = String.format("window flags 0x%x, status bar #%08x, navigation bar #%08x, player system UI 0x%x",
                window.getAttributes().flags, window.getStatusBarColor(), window.getNavigationBarColor(),
                JKSQActivity.getDecorViews().getSystemUiVisibility());
        if (!now.equals(looks)) {
            System.out.println("  " + now);
            looks = now;
        }
    }
}
