/*
 * A frame layout that shows photos from a JSON array in a swipeable pager, with an "n/total"
 * counter and optional automatic back-and-forth cycling. Construction inflates the layout and
 * wires the pager's listeners. setPhotos stores the array and calls loadPhotos, which builds a
 * PhotoAdapter, attaches it, jumps to initialPosition and, if cycling is on, starts the
 * auto-advance chain. Each page selection then updates the counter and, while cycling is true,
 * schedules the next move, so the chain keeps itself going. initialPosition, fullscreen and the
 * listener handed to each Photo are read inside loadPhotos, so set them before setPhotos.
 */
package com.rensaro.nui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rensaro.nui.adapter.PhotoAdapter;
import com.rensaro.nui.photo.Photo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoView extends FrameLayout {

    /**
     * Read at tap time by the pager tap listener, and also handed to each Photo when loadPhotos
     * runs.
     */
    protected ItemClickListener itemClickListener;
    protected PhotoViewPager viewPager;
    protected JSONArray photos;

    /**
     * When true, getNavbarHeight returns the system navigation bar height, which becomes the
     * counter box's bottom margin.
     */
    protected boolean fullscreen = false;
    protected int initialPosition = 0;

    /**
     * Checked at every page selection, so turning it off stops the chain after the move already
     * scheduled.
     */
    private boolean cycling = false;
    /**
     * Holds "next" or "prev"; autoAdvance flips it when the next step would leave the range 0 to
     * count-1.
     */
    private String direction = "next";

    private FrameLayout countBox;
    /**
     * Set only by the two-argument constructor, defaulting to bottom|end; the other constructors
     * leave it at 0.
     */
    private int counterGravity;
    private TextView countView;

    public PhotoView(Context context) {
        super(context);
        initViews();
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PhotoView, 0, 0);

        counterGravity   = a.getInt(R.styleable.PhotoView_counter_gravity, Gravity.BOTTOM | Gravity.END);
        fullscreen       = a.getBoolean(R.styleable.PhotoView_fullscreen, false);
        initialPosition  = a.getInt(R.styleable.PhotoView_initial_position, 0);
        a.recycle();

        initViews();
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    // Schedules a move to the neighbouring page, turning back at either end
    private void autoAdvance(int currentItem) {
        // Example with 3 photos starting at 0 going "next": 0 to 1 to 2; at 2 the step to 3 is out
        // of range, so it targets 1 and switches to "prev"; then 0; at 0 the step to -1 targets 1
        // and switches back. The sequence is 0,1,2,1,0,1,...
        PhotoAdapter adapter = (PhotoAdapter) viewPager.getAdapter();

        // With adapter.getCount() at 1 or less, nothing is scheduled and the chain stops.
        if (adapter.getCount() > 1) {
            Photo photo = (Photo) adapter.getItem(currentItem);

            // The current photo's duration, in milliseconds, is how long it stays before the move
            // fires.
            int duration = photo.getDuration();

            if (direction.equals("next")) {
                int nextItem = currentItem + 1;

                if (nextItem >= adapter.getCount()) {
                    nextItem = currentItem - 1;
                    direction = "prev";
                }

                final int target = nextItem;

                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Changing the page fires onPageSelected, which calls autoAdvance again
                        // while cycling is true.
                        viewPager.setCurrentItem(target);
                    }
                }, duration);
            } else {
                int nextItem = currentItem - 1;

                if (nextItem <= -1) {
                    nextItem = currentItem + 1;
                    direction = "next";
                }

                final int target = nextItem;

                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(target);
                    }
                }, duration);
            }
        }
    }

    private void initViews() {
        inflate(getContext(), R.layout.nui_photo_view, this);
        viewPager = (PhotoViewPager) findViewById(R.id.nui_photo_view_pager);
        // Stretches every pager scroll animation 50 times through DurationScroller.
        viewPager.setScrollDurationFactor(50);

        countBox = (FrameLayout) findViewById(R.id.nui_photo_view_count_box);
        countView = (TextView) findViewById(R.id.nui_photo_view_count);

        viewPager.setPageTransformer(true, new com.pelsarix.transform.ZoomPageTransformer());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pageIndex) {
                PhotoAdapter adapter = (PhotoAdapter)viewPager.getAdapter();

                // Converts the zero-based page to one-based, e.g. page 0 of 5 shows "1/5".
                countView.setText((pageIndex + 1) + "/" + adapter.getCount());
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pageIndex) {
                if (cycling) {
                    autoAdvance(pageIndex);
                }
            }
        });

        viewPager.setOnItemClickListener(new PhotoViewPager.PageTapListener() {
            @Override
            public void onPageTap(int pageIndex) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(pageIndex);
                }
            }
        });
    }

    protected void loadPhotos() {
        // getContext() must be an Activity; any other context throws ClassCastException.
        PhotoAdapter adapter = new PhotoAdapter(((Activity)getContext()).getFragmentManager());

        try {
            // Each element must be a JSON object; url, path, title and duration are all optional,
            // and a missing key leaves the Photo's own default.
            for (int i = 0; i < photos.length(); i++) {
                JSONObject json = photos.getJSONObject(i);
                Photo photo = new Photo();

                if (json.has("url")) {
                    photo.setUrl(json.getString("url"));
                }

                if (json.has("path")) {
                    photo.setPath(json.getString("path"));
                }

                if (json.has("title")) {
                    photo.setTitle(json.getString("title"));
                }

                if (json.has("duration")) {
                    // optInt yields 0 when the value cannot be read as an int.
                    photo.setDuration(json.optInt("duration"));
                }

                // The photo's index i goes along with the listener.
                photo.setOnItemClickListener(itemClickListener, i);

                // The tag string is "photo" plus the index, e.g. "photo0".
                adapter.addPhoto(photo, "photo" + i);
            }

            // Starts the counter at the first page; when initialPosition is another page, the jump
            // below fires onPageSelected, which rewrites it.
            countView.setText("1/" + photos.length());
            viewPager.setAdapter(adapter);

            viewPager.setCurrentItem(initialPosition);
            if (cycling) {
                autoAdvance(initialPosition);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even when parsing failed, so the counter box is still placed.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) countBox.getLayoutParams();

        params.bottomMargin = getNavbarHeight();
        params.gravity = counterGravity;
    }

    public void hideCountBox() {
        countBox.setVisibility(View.GONE);
    }

    public PhotoAdapter getAdapter() {
        return (PhotoAdapter) viewPager.getAdapter();
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    protected int getNavbarHeight() {
        int result = 0;

        if (fullscreen) {
            Resources resources = getResources();
            // Looks up the platform dimension by name; an id of 0 means it was not found, and the
            // result stays 0.
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }

    public int getPosition() {
        return getCurrentItem();
    }

    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position);
    }

    public void setCycling(boolean isCycling) {
        cycling = isCycling;
    }

    public void setFullscreen(boolean isFullscreen) {
        fullscreen = isFullscreen;
    }

    public void setInitialPosition(int position) {
        initialPosition = position;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnPageChange(ViewPager.OnPageChangeListener pageChangeListener) {
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    public void setPhotos(JSONArray photos) {
        this.photos = photos;
        loadPhotos();
    }

    public void setPosition(int position) {
        setCurrentItem(position);
    }

    /**
     * position is the zero-based page index.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
