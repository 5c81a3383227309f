/*
 * Robolectric tests of PhotoView, PhotoViewPager and PhotoViewActivity. start installs the bundled
 * data, builds a JSON list of the three slide images, launches the viewer and passes it to found.
 * found points the view and pager fields at the activity's views, and recreation passes the new
 * activity to found again. The tests synthesize touches on the pager and advance the main looper's
 * clock with idle, then check the page, the scroll position, the image matrix and the activity's
 * result.
 */
package com.rensaro.nui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensaro.mosqueclock.TestData;
import com.rensaro.nui.util.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** PhotoView, its pager and PhotoViewActivity, with three 320x180 pages (the second by url). */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<PhotoViewActivity> viewer;
    private PhotoViewActivity activity;
    private PhotoView view;
    private PhotoViewPager pager;
    private JSONArray photos;

    /**
     * Each photo gets a duration of 1000, which is the step cyclingTurnsBackAtBothEnds waits for.
     */
    private void start(int position) throws Exception {
        TestData.install(app);
        photos = new JSONArray();
        for (int i = 1; i <= 3; i++) {
            String path = AppHelper.getStoragePath(app, "mosqueClock/images/slide/slide" + i + ".png");
            photos.put(new JSONObject().put(i == 2 ? "url" : "path", i == 2 ? "file://" + path : path)
                    .put("title", "T" + i).put("duration", 1000));
        }
        viewer = Robolectric.buildActivity(PhotoViewActivity.class, new Intent(app, PhotoViewActivity.class)
                .putExtra("photos", photos.toString()).putExtra("position", position)).setup();
        found(viewer.get());
    }

    private void found(PhotoViewActivity activity) {
        this.activity = activity;
        // The pager field is read straight from the view, so it must be refreshed whenever the
        // activity changes.
        view = activity.findViewById(R.id.nui_activity_photo_view_photo_view);
        pager = view.viewPager;
    }

    private static void idle(long ms) {
        // Advances the main looper's clock and runs every task that falls due. idle(0) runs only
        // the tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private ImageView image(int page) {
        return (ImageView) view.getAdapter().getItem(page).getView();
    }

    private void touch(int action, long time, float x) {
        // The down time is 0, the y position is 100 and the meta state is 0. Only the action, the
        // event time and the x position vary.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 100, 0));
    }

    private void swipe(long time, int dx) {
        // Over 60 ms the finger moves 2 × dx from x = 160. For example, dx = -50 ends at 60, a 100
        // px drag to the left.
        touch(MotionEvent.ACTION_DOWN, time, 160);
        touch(MotionEvent.ACTION_MOVE, time + 20, 160 + dx);
        touch(MotionEvent.ACTION_MOVE, time + 40, 160 + 2 * dx);
        touch(MotionEvent.ACTION_UP, time + 60, 160 + 2 * dx);
    }

    private float imageX(int page) {
        float[] values = new float[9];
        image(page).getImageMatrix().getValues(values);
        // MTRANS_X is the horizontal translation, which changes when a zoomed image is panned.
        return values[Matrix.MTRANS_X];
    }

    @Test
    public void countsPagesAndShowsImagesFromPathAndUrl() throws Exception {
        start(0);
        TextView count = view.findViewById(R.id.nui_photo_view_count);
        assertEquals("1/3", count.getText().toString());
        assertEquals(320, ((BitmapDrawable) image(0).getDrawable()).getBitmap().getWidth());

        view.setCurrentItem(1);
        assertEquals("2/3", count.getText().toString());
        // The url image loads asynchronously, so the loop polls up to 100 times, 20 ms apart, and
        // idles the looper so a result posted back can land.
        for (int i = 0; i < 100 && image(1).getDrawable() == null; i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertEquals(320, ((BitmapDrawable) image(1).getDrawable()).getBitmap().getWidth());

        view.hideCountBox();
        assertEquals(View.GONE, view.findViewById(R.id.nui_photo_view_count_box).getVisibility());
    }

    @Test
    public void cyclingTurnsBackAtBothEnds() throws Exception {
        start(0);
        view.setCycling(true);
        view.setPhotos(photos);
        // Each one-second step moves one page and turns back at the ends: 0 to 1, 2, 1, 0 and 1.
        for (int expected : new int[]{1, 2, 1, 0, 1}) {
            idle(1000);
            assertEquals(expected, view.getCurrentItem());
        }
    }

    @Test
    public void viewerShowsTitleAndReturnsPosition() throws Exception {
        start(1);
        TextView title = activity.findViewById(R.id.nui_activity_photo_view_title);
        assertEquals(1, view.getPosition());
        assertEquals("T2", title.getText().toString());
        view.setCurrentItem(2);
        assertEquals("T3", title.getText().toString());

        idle(11000); // the slowed scroll settles on page 2
        long now = SystemClock.uptimeMillis();
        // A single tap, then 400 ms, which is past Android's 300 ms double-tap timeout, so the tap
        // stays single and closes the viewer.
        touch(MotionEvent.ACTION_DOWN, now, 160);
        touch(MotionEvent.ACTION_UP, now + 50, 160);
        idle(400);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("position", -1));

        // A new viewer opened at page 1 reports page 1 when back is pressed without changing page.
        start(1);
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("position", -1));
    }

    @Test
    public void viewerKeepsItsPageWhenRecreatedAndOpensWithoutPhotos() throws Exception {
        start(0);
        view.setCurrentItem(2);
        // Recreation must restore page 2 and its title from the saved state.
        found(viewer.recreate().get());
        assertEquals(2, view.getPosition());
        assertEquals("T3", ((TextView) activity.findViewById(R.id.nui_activity_photo_view_title)).getText().toString());

        // Without the extras, the viewer opens with an empty adapter.
        found(Robolectric.buildActivity(PhotoViewActivity.class).setup().get());
        assertEquals(0, view.getAdapter().getCount());
    }

    @Test
    public void slowScrollAndPanningImageKeepsDrag() throws Exception {
        start(0);
        int width = pager.getWidth();
        view.setCurrentItem(1);
        idle(5000); // half of 50 x 200 ms
        // Partway through the slowed scroll, the pager sits between page 0 and page 1.
        assertTrue(pager.getScrollX() > 0 && pager.getScrollX() < width);
        // 5000 + 5100 ms passes the full 10 s scroll, so the pager rests exactly one width in.
        idle(5100);
        assertEquals(width, pager.getScrollX());

        // Factor 1 restores the normal scroll speed, so the page settles within 250 ms.
        pager.setScrollDurationFactor(1);
        // A 100 px drag to the left moves from page 1 to page 2.
        swipe(SystemClock.uptimeMillis(), -50);
        assertEquals(2, pager.getCurrentItem());
        idle(250);
        assertEquals(2 * width, pager.getScrollX());

        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, now, 160); // double tap zooms in
        touch(MotionEvent.ACTION_UP, now + 50, 160);
        touch(MotionEvent.ACTION_DOWN, now + 150, 160);
        touch(MotionEvent.ACTION_UP, now + 200, 160);
        float zoomedX = imageX(2);
        // On the zoomed image, a 100 px drag to the right pans the image by about 100 px instead
        // of changing page.
        swipe(now + 1000, 50); // toward page 1, but the image pans
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2 * width, pager.getScrollX());
        assertEquals(zoomedX + 100, imageX(2), 1);
    }

    @Test
    public void zoomTransformerScalesAndFadesHalfwayPages() throws Exception {
        start(0);
        // Scrolling half a page brings page 1 halfway into view, where the transformer gives it a
        // scale of 1.5 and an alpha of 0.5.
        pager.scrollTo(pager.getWidth() / 2, 0);
        View page = view.getAdapter().getItem(1).getView();
        assertEquals(1.5f, page.getScaleX(), 0.001f);
        assertEquals(0.5f, page.getAlpha(), 0.001f);
    }
}
