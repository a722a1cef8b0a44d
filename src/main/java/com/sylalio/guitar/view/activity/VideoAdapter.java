package com.sylalio.guitar.view.activity;

import android.content.Context;
import android.widget.ImageView;

import app.update.AccountManager;

import com.classic.adapter.b_2;
import com.dhqpgame.dhyl7ELFWC.R;
import com.sylalio.guitar.data.bean.VideoInfo;
import com.sylalio.guitar.glide.GlideUtil;

import java.util.List;

class VideoAdapter extends b_2<VideoInfo> {

    final VideoActivity activity;
    final List videoList;

    VideoAdapter(VideoActivity activity, Context context, int itemLayoutId, List<VideoInfo> data, List videoList) {
        super(context, itemLayoutId, data);
        this.activity = activity;
        this.videoList = videoList;
    }

    @Override
    public void onUpdate(com.classic.adapter.a_2 holder, VideoInfo videoInfo, int position) {
        holder.h(R.id.videoName, videoInfo.getVideoName());
        holder.i(R.id.videoFlag, videoInfo.isCheck());
        GlideUtil.loadImage(activity, (ImageView) holder.c(R.id.videoImg), AccountManager.getBaseUrl() + videoInfo.getVideoCover());

        holder.f(R.id.rootView, new ItemClickListener(this, videoInfo));

    }
}
