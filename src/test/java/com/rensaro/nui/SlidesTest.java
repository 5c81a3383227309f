/*
 * Tests the slide show on MainActivity's main screen, opened through TestData with the bundled
 * data. open keeps the slider and caption views. next advances the main looper by one slide's 8
 * seconds and checks which page is shown. close stops MainActivity's threads after each test, so
 * no clock keeps running into the next one.
 */
package com.rensaro.nui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensaro.mosqueclock.MainActivity;
import com.rensaro.mosqueclock.TestData;
import com.rensaro.nui.util.AppHelper;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J4: the main screen's slide show (bundled data: three slides of 8 s, the first two published). */
@RunWith(RobolectricTestRunner.class)
public class SlidesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PhotoView slider;
    private TextView caption;

    private void open() throws Exception {
        MainActivity main = TestData.openMain(app);
        slider = main.findViewById(com.rensaro.mosqueclock.R.id.slider);
        caption = main.findViewById(com.rensaro.mosqueclock.R.id.slide_text);
    }

    @After
    public void close() throws Exception {
        TestData.closeMain();
    }

    /**
     * Eight seconds match each bundled slide's duration, so each call moves exactly one page.
     */
    private void next(int page) {
        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS);
        assertEquals(page, slider.getCurrentItem());
    }

    @Test
    public void publishedSlidesRunBackAndForthWithCaptions() throws Exception {
        TestData.install(app);
        open();
        // Only the two published slides of the three are shown.
        assertEquals(2, slider.getAdapter().getCount());
        assertEquals(0, slider.getCurrentItem());
        assertNotNull(((ImageView) slider.getAdapter().getItem(0).getView()).getDrawable());
        assertEquals("Luruskan dan rapatkan shaf", caption.getText().toString());

        next(1);
        assertEquals("Kajian rutin setiap Ahad pagi", caption.getText().toString());
        next(0); // turns back at the last page
        assertEquals("Luruskan dan rapatkan shaf", caption.getText().toString());
        next(1); // and again at the first
    }

    @Test
    public void emptyCaptionHidesSlideText() throws Exception {
        TestData.install(app);
        JSONObject data = TestData.data(app);
        // A caption of a single space counts as empty. It is written before open because
        // MainActivity reads the data when it starts.
        data.getJSONArray("slides").getJSONObject(1).put("caption", " ");
        AppHelper.writeFile(data.toString(), AppHelper.getStoragePath(app, "mosqueClock/data.json"));
        open();
        next(1);
        assertEquals(View.GONE, caption.getVisibility());
        next(0);
        // The caption comes back when a slide with a caption is shown again.
        assertEquals(View.VISIBLE, caption.getVisibility());
    }
}
