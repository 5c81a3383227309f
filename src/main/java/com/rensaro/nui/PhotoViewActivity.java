/*
 * A full-screen viewer activity for a photo list passed as a JSON string in the "photos" extra,
 * opening at the "position" extra, with each photo's title shown in the toolbar. Leaving by back,
 * by the toolbar's up arrow or by tapping a photo returns RESULT_OK with a "position" extra: the
 * page shown, or the page tapped. Across recreation the photos string and current page are saved
 * and read back by loadState.
 */
package com.rensaro.nui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toolbar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoViewActivity extends Activity {

    private JSONArray photos;
    private ActionBar actionBar;
    private PhotoView photoView;
    private Toolbar toolbar;
    private TextView titleView;
    private int position = 0;

    /**
     * Extras carry "photos" as a JSON string and "position" as an int. A missing extras bundle or
     * unparsable JSON leaves photos null, and the viewer then shows no photos.
     */
    protected void loadState(Bundle state) {
        if (state == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                this.photos = null;
            } else {
                String data = extras.getString("photos");
                this.position = extras.getInt("position", 0);

                try {
                    this.photos = new JSONArray(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // onSaveInstanceState saves both keys.
            String data = (String) state.getSerializable("photos");
            this.position = (Integer) state.getSerializable("position");

            if (data != null) {
                try {
                    this.photos = new JSONArray(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Reports the page on screen when leaving.
        intent.putExtra("position", photoView.getPosition());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nui_activity_photo_view);

        toolbar = (Toolbar) findViewById(R.id.nui_activity_photo_view_toolbar);

        setActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so the up arrow returns the same result as back.
                onBackPressed();
            }
        });

        actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        titleView = (TextView) findViewById(R.id.nui_activity_photo_view_title);

        // Lets the window lay out past the screen's decor limits, under the system bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        loadState(savedInstanceState);
        if (photos == null) {
            // Falls back to an empty array so the calls below always have an array.
            photos = new JSONArray();
        }

        photoView = (PhotoView) findViewById(R.id.nui_activity_photo_view_photo_view);

        photoView.setOnItemClickListener(new PhotoView.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent();
                intent.putExtra("position", position);
                setResult(RESULT_OK, intent);
                // A tap ends the viewer and reports the tapped index instead of the page left on.
                PhotoViewActivity.this.finish();
            }
        });

        photoView.setOnPageChange(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pageIndex) {
                try {
                    // Page index and array index match because loadPhotos adds one page per
                    // element in order; a photo with no "title" throws and leaves the previous
                    // title showing.
                    JSONObject photo = photos.getJSONObject(pageIndex);
                    titleView.setText(photo.getString("title"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            // onPageSelected fires only on a page change, so the opening title is set here; an
            // out-of-range position throws and is only logged.
            titleView.setText(photos.getJSONObject(this.position).getString("title"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Must come before setPhotos, since loadPhotos reads the initial position.
        photoView.setInitialPosition(this.position);
        photoView.setPhotos(this.photos);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a string; loadState parses it back into a JSONArray.
        outState.putSerializable("photos", photos.toString());
        outState.putSerializable("position", photoView.getPosition());
    }
}
