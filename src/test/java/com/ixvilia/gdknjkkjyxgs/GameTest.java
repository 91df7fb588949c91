/*
 * Base class for the activity tests. Each test gets a freshly launched activity plus a second
 * instance that is never launched, used as the helper the game calls. Messages to the game are
 * read back from the log, and await drives the main looper while other threads finish. After each
 * test, pending EventBus deliveries run and every subscriber is removed, so events cannot cross
 * into another test.
 */
package com.ixvilia.gdknjkkjyxgs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Launches JKSQActivity as Android does and makes the helper as the game does. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected JKSQActivity activity;
    protected JKSQActivity helper;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(JKSQActivity.class).setup().get();
        // Created with plain new, so it goes through no lifecycle callbacks.
        helper = new JKSQActivity();
    }

    /**
     * EventBus outlives a test: its main-thread deliveries still queued are run before Robolectric
     * drops the queue, and the next test's events must not reach this one's subscribers.
     */
    @After
    public void leaveEventBus() {
        shadowOf(Looper.getMainLooper()).idle();
        // The test itself is in the list because DownloadTest registers itself as a subscriber.
        for (Object subscriber : new Object[]{activity, helper, this}) {
            if (EventBus.getDefault().isRegistered(subscriber)) {
                EventBus.getDefault().unregister(subscriber);
            }
        }
    }

    /** What the game's scripts received through UnityPlayer.UnitySendMessage. */
    protected static List<String> sent() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    protected ShadowActivity.PermissionsRequest lastPermissionRequest() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    /** Runs the main looper until condition holds, for work done on other threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is ten seconds, and on timeout the failure lists everything the game received.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; the game received " + sent());
            }
            // Sleeping lets worker threads move on; idling then runs what they posted to the main
            // thread, such as EventBus deliveries.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
