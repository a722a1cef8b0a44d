/*
 * Binds each VideoInfo row for VideoActivity: the name, a marker shown only for the checked entry,
 * and the cover image loaded from AccountManager's base URL plus the cover path. Taps on a row go
 * to an ItemClickListener built from this adapter and that row's item.
 */
package com.sylalio.guitar.view.activity;

import android.content.Context;
import android.widget.ImageView;

import app.update.AccountManager;

import com.classic.adapter.BaseAdapterHelper;
import com.classic.adapter.CommonRecyclerAdapter;
import com.dhqpgame.dhyl7ELFWC.R;
import com.sylalio.guitar.data.bean.VideoInfo;
import com.sylalio.guitar.glide.GlideUtil;

import java.util.List;

class VideoAdapter extends CommonRecyclerAdapter<VideoInfo> {

    /**
     * Passed to Glide as the context for cover loads.
     */
    final VideoActivity activity;
    /**
     * The same list that VideoActivity passes as the adapter data.
     */
    final List<VideoInfo> videoList;

    VideoAdapter(VideoActivity activity, Context context, int itemLayoutId, List<VideoInfo> data, List<VideoInfo> videoList) {
        super(context, itemLayoutId, data);
        this.activity = activity;
        this.videoList = videoList;
    }

    @Override
    public void onUpdate(BaseAdapterHelper holder, VideoInfo videoInfo, int position) {
        holder.setText(R.id.videoName, videoInfo.getVideoName());
        holder.setVisible(R.id.videoFlag, videoInfo.isCheck());
        GlideUtil.loadImage(activity, (ImageView) holder.getView(R.id.videoImg), AccountManager.getBaseUrl() + videoInfo.getVideoCover());

        holder.setOnClickListener(R.id.rootView, new ItemClickListener(this, videoInfo));

    }
}
