/*
 * Fragment whose view is a new TouchImageView each time onCreateView runs. The setters fill in the
 * source, title, duration and click target before the page is shown. path wins over url when both
 * are set. A file is decoded on the calling thread, while a url is fetched on a new thread and the
 * bitmap is handed back to the view with post.
 */
package com.rensaro.nui.photo;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rensaro.nui.PhotoView;
import com.rensaro.nui.TouchImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * One page of a PhotoView: an image from a file path, or else from a url, in a TouchImageView.
 * The title is never null; the duration is how long the page shows when the view cycles, in ms.
 */
public class Photo extends Fragment {
    private String url;
    private String path;
    private String title = "";
    private int duration = 5000;
    private PhotoView.ItemClickListener itemClickListener;
    /**
     * Index handed to the listener; it is set together with the listener.
     */
    private int position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final TouchImageView imageView = new TouchImageView(getActivity());

        // A tap on the image reports this page's position.
        if (itemClickListener != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(position);
                }
            });
        }

        if (path != null) {
            // decodeFile returns null for an unreadable file. TouchImageView then has no drawable,
            // and place does nothing.
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        } else if (url != null) {
            // Network reads are not allowed on the main thread; the image is set once loaded.
            new Thread() {
                @Override
                public void run() {
                    try {
                        InputStream in = new URL(url).openConnection().getInputStream();
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        // post runs the setter on the view's UI thread, the only thread where the
                        // view may be changed.
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

        return imageView;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void setOnItemClickListener(PhotoView.ItemClickListener listener, int position) {
        this.itemClickListener = listener;
        this.position = position;
    }
}
