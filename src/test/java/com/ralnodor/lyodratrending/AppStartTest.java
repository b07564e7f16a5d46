/*
 * Robolectric tests of app start-up, with TestHost.reset run before each test. One starts and
 * binds AudioCacheService and checks that the client receives the service object and that an
 * "audio_cache" notification channel exists. The others put a RecyclerView with a two-column
 * ColumnGridLayoutManager on screen and read its span count. A wide screen must raise the count,
 * reattaching must not raise it again, and the default narrow configuration must keep 2.
 */
package com.ralnodor.lyodratrending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    @Test
    public void startAndBindHandsTheServiceToClients() {
        assertTrue(TestHost.app() instanceof LyodraTrendingApp);
        ServiceController<AudioCacheService> controller = TestHost.startCacheService();

        AudioCacheApi api = TestHost.bind(controller);

        // assertSame requires the very instance the controller created, not a copy or a proxy of
        // it.
        assertSame(controller.get(), api);
        NotificationManager notificationManager = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
    }

    /**
     * Builds a bare Activity whose content is a RecyclerView with a two-column grid. It idles
     * before returning so that work queued while attaching the view has run by the time the span
     * count is read.
     */
    private static RecyclerView gridOnScreen() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(recyclerView);
        TestHost.idle();
        return recyclerView;
    }

    private static int spanCount(RecyclerView recyclerView) {
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    /**
     * The qualifiers give a smallest width of 800dp in landscape, so the grid sees a wide screen.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void wideScreenGetsMoreColumns() {
        RecyclerView recyclerView = gridOnScreen();
        int spanCount = spanCount(recyclerView);
        assertTrue(spanCount > 2);

        // Attached again, it counts from the 2 columns it was given
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        // Detaching and attaching again triggers the column count once more. If the count started
        // from its current value rather than the 2 it was built with, each reattach would widen
        // the grid further and the equality below would fail.
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        TestHost.idle();
        assertEquals(spanCount, spanCount(recyclerView));
    }

    @Test
    public void narrowScreenKeepsTheDefault() {
        // Under the default configuration the count stays at the 2 passed to the constructor.
        assertEquals(2, spanCount(gridOnScreen()));
    }
}
