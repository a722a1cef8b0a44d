/*
 * Created per row with its VideoAdapter and VideoInfo; a tap rewrites the check flags in the
 * adapter's own list, then hands that list to replaceAll and the source to the adapter's activity.
 */
package com.sylalio.guitar.view.activity;

import android.view.View;

import com.sylalio.guitar.data.bean.VideoInfo;

/**
 * Checks the tapped video alone, refreshes the list and plays it.
 */
class ItemClickListener implements View.OnClickListener {

    final VideoAdapter adapter;
    final VideoInfo videoInfo;

    ItemClickListener(VideoAdapter adapter, VideoInfo videoInfo) {
        this.adapter = adapter;
        this.videoInfo = videoInfo;
    }

    @Override
    public void onClick(View v) {
        for (VideoInfo video : adapter.videoList) {
            // Compared by reference, so only the object this listener was built with is checked;
            // if it is not in the list, none is.
            video.setCheck(video == videoInfo);
        }
        adapter.replaceAll(adapter.videoList);
        adapter.activity.loadVideoUrl(videoInfo.getVideoSrc());
    }
}
