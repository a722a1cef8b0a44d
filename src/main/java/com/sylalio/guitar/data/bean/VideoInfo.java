/*
 * One teaching video row from DataRepository.loadVideoList, with name, source and cover read-only
 * and a local check flag.
 */
package com.sylalio.guitar.data.bean;

import cn.bmob.v3.BmobObject;

/** 教学视频 */
public class VideoInfo extends BmobObject {
    private String videoName;
    private String videoSrc;
    private String videoCover;
    /**
     * ItemClickListener sets this on the tapped video and clears it on every other video in the
     * list.
     */
    private transient boolean check; // local only, never sent

    public String getVideoName() {
        return videoName;
    }

    public String getVideoSrc() {
        return videoSrc;
    }

    public String getVideoCover() {
        return videoCover;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
