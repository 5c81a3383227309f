/*
 * Pager adapter backed by two parallel lists, holding one Photo and one tag per page. addPhoto
 * appends to both, so index i of each list refers to the same page. getItem returns the stored
 * fragment itself rather than a new one, and getPageTag gives each position the tag added with it.
 */
package com.rensaro.nui.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.rensaro.nui.photo.Photo;

import java.util.ArrayList;
import java.util.List;

/**
 * The PhotoView's pages, in the order they are added. Each Photo goes into the pager under its tag.
 */
public class PhotoAdapter extends FragmentPagerAdapter {
    private final List<Photo> photos = new ArrayList<>();
    private final List<String> tags = new ArrayList<>();

    public PhotoAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addPhoto(Photo photo, String tag) {
        photos.add(photo);
        tags.add(tag);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Fragment getItem(int position) {
        return photos.get(position);
    }

    @Override
    protected String getPageTag(int position) {
        return tags.get(position);
    }
}
