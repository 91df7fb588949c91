/*
 * Robolectric tests of the calls the game makes on JKSQActivity. They cover launch state, startup
 * cleanup, launch extras, permission requests and their answers, and bar and screen metrics. They
 * also cover system UI flags, apk installation through the unknown-sources settings screen, album
 * picking and path resolution, the key-value store, media scanning and the message bridge. Each
 * test drives the helper or the launched activity, then checks messages sent to the game, recorded
 * intents and broadcasts, or window and view state.
 */
package com.ixvilia.gdknjkkjyxgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ixvilia.gdknjkkjyxgs.utils.Constant;
import com.ixvilia.gdknjkkjyxgs.utils.UnityMessageUtils;
import com.unity3d.player.UnityPlayer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class JKSQActivityTest extends GameTest {
    /**
     * Read comes before write, the order the storage request at code 204 uses.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void launchShowsThePlayerAndResumesIt() {
        // Launch leaves the activity in both static references.
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, JKSQActivity.context);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The player view returned by getDecorViews is the first child of the content frame.
        assertSame(JKSQActivity.getDecorViews(), content.getChildAt(0));
        // The window starts without the fullscreen flag, so the status bar shows.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(EventBus.getDefault().isRegistered(activity));
        // The resume and focus messages come from the launch lifecycle.
        assertTrue(sent().contains("resume"));
        assertTrue(sent().contains("windowFocusChanged(true)"));
    }

    @Test
    public void initDeletesTheStoredApkOnly() throws Exception {
        // Two apks sit in the download folder, and only the one named by apkPath should be
        // removed.
        File old = new File(Constant.FILE_PATH, "old.apk");
        File other = new File(Constant.FILE_PATH, "other.apk");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1});
        Files.write(other.toPath(), new byte[]{1});

        helper.Init();
        assertTrue(EventBus.getDefault().isRegistered(helper));
        assertTrue("no apkPath stored: nothing is deleted", old.exists());

        // Unregistered first, because EventBus refuses to register the same subscriber twice.
        EventBus.getDefault().unregister(helper);
        helper.setSP("apkPath", old.getPath());
        helper.Init();
        assertFalse(old.exists());
        // The other file survives, so Init deletes by the stored path rather than by folder.
        assertTrue(other.exists());
    }

    @Test
    public void userInfoReadsTheLaunchExtras() {
        // Without a launch extra the answer is an empty string, not null.
        assertEquals("", helper.getUserInfo("token"));
        Intent launch = new Intent(activity, JKSQActivity.class).putExtra("token", "abc");
        // A second launch carries the extra, and the helper then answers from it.
        Robolectric.buildActivity(JKSQActivity.class, launch).setup();
        assertEquals("abc", helper.getUserInfo("token"));
        assertEquals("", helper.getUserInfo("missing"));
    }

    @Test
    public void storagePermissionIsAskedAndItsAnswerStored() {
        helper.permissionsRequests();
        PermissionsRequest request = lastPermissionRequest();
        assertEquals(204, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);

        // -1 is PERMISSION_DENIED; even a refusal is recorded in SPUtils under the first
        // permission's name.
        activity.onRequestPermissionsResult(204, STORAGE, new int[]{-1, -1});
        assertTrue(sent().contains("AndroidCallbackObj.OnPermissionsResult(storage|no)"));
        assertTrue(com.psmart.link.ble.SPUtils.contains(activity, STORAGE[0]));

        // Both values 0, PERMISSION_GRANTED, give yes.
        activity.onRequestPermissionsResult(204, STORAGE, new int[]{0, 0});
        assertTrue(sent().contains("AndroidCallbackObj.OnPermissionsResult(storage|yes)"));

        // an interrupted request
        activity.onRequestPermissionsResult(204, new String[0], new int[0]);
        // An empty answer counts as a refusal.
        assertEquals("AndroidCallbackObj.OnPermissionsResult(storage|no)", sent().get(sent().size() - 1));

        // API 35: media images stand for the storage permission
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // With the permission already held, the call answers PermissionsPass instead of asking.
        helper.permissionsRequests();
        assertTrue(sent().contains("AndroidCallbackObj.OnPermissionsResult(PermissionsPass)"));
    }

    @Test
    public void twoPermissionResultPassesOnlyWhenBothAreGranted() {
        // Code 180 reports to PermissionCheck: one denial refuses, both granted pass, and an empty
        // answer refuses.
        activity.onRequestPermissionsResult(180, STORAGE, new int[]{0, -1});
        activity.onRequestPermissionsResult(180, STORAGE, new int[]{0, 0});
        activity.onRequestPermissionsResult(180, new String[0], new int[0]);
        assertEquals(List.of("PermissionCheck.PermissionsResult(PermissionsRefuse)",
                "PermissionCheck.PermissionsResult(PermissionsPass)",
                "PermissionCheck.PermissionsResult(PermissionsRefuse)"), sent().subList(sent().size() - 3, sent().size()));
    }

    @Test
    public void barAndScreenSizesAreTheDevicesOwn() {
        // Both overloads give the same status bar height.
        assertEquals(24, helper.getStatusBarHeight());
        assertEquals(24, helper.getStatusBarHeight(activity));
        assertEquals(48, helper.getNavigationBarHeight());
        assertEquals(470, helper.getScreenHeight());
        // The proportion is navigation height over screen height, 48 / 470 ≈ 0.102.
        assertEquals(48f / 470, helper.getNavigationBarHeightProportion(), 1e-6);
        // No navigation bar is reported for this device configuration.
        assertFalse(helper.checkDeviceHasNavigationBar());
    }

    @Test
    public void barColoursAndFlagsChangeAsAsked() {
        // Every flag change below lands on this player view.
        View player = JKSQActivity.getDecorViews();
        // true asks for dark icons, which sets the light-bar flags plus the layout flags that put
        // content behind both bars.
        helper.setStatusBarColor("#FF0000", true);
        helper.setNavigationBarColor("#00FF00", true);
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        assertEquals(Color.GREEN, activity.getWindow().getNavigationBarColor());
        int dark = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        int behindBars = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        assertEquals(dark | behindBars, player.getSystemUiVisibility() & (dark | behindBars));
        helper.setStatusBarColor("#FF0000", false);
        helper.setNavigationBarColor("#00FF00", false);
        assertEquals(0, player.getSystemUiVisibility() & dark);

        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // false hides the navigation bar with sticky immersive, and true clears both bits.
        helper.controlSystemUI(activity, false);
        assertEquals(hidden, player.getSystemUiVisibility() & hidden);
        helper.controlSystemUI(activity, true);
        assertEquals(0, player.getSystemUiVisibility() & hidden);

        helper.controlNavigationBar(false);
        // These are exact comparisons: controlNavigationBar replaces the whole visibility rather
        // than adding bits.
        assertEquals(hidden | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, player.getSystemUiVisibility());
        helper.controlNavigationBar(true);
        // Showing the bar leaves only the two behind-bars layout flags.
        assertEquals(behindBars, player.getSystemUiVisibility());

        int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // The status bar is toggled through the window's fullscreen flag, not through system UI
        // bits.
        helper.controlStatusBar(false);
        assertEquals(fullscreen, activity.getWindow().getAttributes().flags & fullscreen);
        helper.controlStatusBar(true);
        assertEquals(0, activity.getWindow().getAttributes().flags & fullscreen);

        helper.setNavigationBarStatusBarTranslucent();
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());
        // Translucent mode leaves exactly the behind-bars layout flags plus dark status icons.
        assertEquals(behindBars | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, player.getSystemUiVisibility());
    }

    @Test
    public void installStartsThePackageInstallerThroughTheFileProvider() {
        File downloads = new File(Constant.FILE_PATH);
        // as on a device, the public Download folder lies under external storage
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // The install started after the settings screen uses this stored apk path.
        helper.setSP("apkPath", Constant.FILE_PATH + "app.apk");

        helper.applyForInstallationPermissions();
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 50 opens the unknown-sources screen for this package.
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:" + BuildConfig.APPLICATION_ID, settings.intent.getDataString());

        // Clears the settings intent so the next check sees only what the result starts.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // A cancel while installs are not allowed starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file appears under the provider authority with the download path segment.
        assertEquals("content://com.ixvilia.gdknjkkjyxgs.fileprovider/download/app.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, install.getFlags() & flags);

        // allowed in the settings screen, which still answers RESULT_CANCELED
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Once installs are allowed, even a cancelled result starts the installer.
        assertEquals(install.getDataString(), shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

        // installApp takes the path directly and yields the same uri.
        helper.installApp(Constant.FILE_PATH + "app.apk");
        assertEquals(install.getDataString(), shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void albumPickGivesTheImagePath() throws Exception {
        helper.startPhoto();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Album picks use request code 115 and accept any image type.
        assertEquals(115, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        // A file uri gives its own path.
        assertTrue(sent().contains("AndroidCallbackObj.OnAlbumImagePathback(/sdcard/a.png)"));
        // Registers MediaProvider under the media authority so content uris resolve through it.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/0")));
        // Id 0 has no row, so the answer falls back to the uri's own path.
        assertTrue(sent().contains("AndroidCallbackObj.OnAlbumImagePathback(/external/images/media/0)"));

        File image = File.createTempFile("image", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        // fileToByteArray returns the file's bytes, or null when the file cannot be read.
        assertArrayEquals(new byte[]{1, 2, 3}, helper.fileToByteArray(image.getPath()));
        assertNull(helper.fileToByteArray(image.getPath() + ".missing"));
    }

    @Test
    public void realFilePathFollowsTheUriScheme() {
        // A null uri gives null, no scheme or the file scheme gives the path, and a content uri is
        // looked up in its provider.
        assertNull(JKSQActivity.getRealFilePath(activity, null));
        assertEquals("/a/b.png", JKSQActivity.getRealFilePath(activity, Uri.parse("/a/b.png")));
        assertEquals("/a/b.png", JKSQActivity.getRealFilePath(activity, Uri.parse("file:///a/b.png")));
        Uri content = Uri.parse("content://media/external/images/media/7");
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        assertEquals("/sdcard/DCIM/7.jpg", JKSQActivity.getRealFilePath(activity, content));
    }

    /** The media store's answer for one picked image; it holds none under id 0. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection, so the single value answers whichever column
            // was asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Id 0 yields an empty cursor, which drives the path fallback.
            if (!"0".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"/sdcard/DCIM/7.jpg"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void localStoreKeepsValues() {
        // A key that was never stored reads as an empty string.
        assertEquals("", helper.getUrl("apkUrl"));
        helper.setSP("apkUrl", "http://127.0.0.1/app.apk");
        assertEquals("http://127.0.0.1/app.apk", helper.getUrl("apkUrl"));
    }

    @Test
    public void scanFilesBroadcastsTheFile() {
        // The scan intent carries a file uri built from the path.
        helper.scanFiles("/sdcard/Download/app.apk");
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file:///sdcard/Download/app.apk", scan.getDataString());
    }

    @Test
    public void messageBridgeHandsMessagesToTheGame() throws Exception {
        List<String> received = new ArrayList<>();
        // The callback collects messages; delivery is asynchronous, hence the await.
        helper.initBroadcast(received::add);
        UnityMessageUtils.updateUnityMessage(activity, "hello");
        await(() -> !received.isEmpty());
        assertEquals(List.of("hello"), received);
    }

    @Test
    public void inputActionsReachTheGame() {
        // Input actions are forwarded unchanged as OnCustomInputActions.
        UnityObserver.sendMessage("jump");
        assertTrue(sent().contains("AndroidCallbackObj.OnCustomInputActions(jump)"));
    }
}
