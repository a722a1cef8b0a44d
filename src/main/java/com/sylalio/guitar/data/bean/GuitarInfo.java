/*
 * A Bmob score row read and cached by DataRepository.loadGuitarList. Server fields have only
 * getters except guitarBeat, which the player rewrites when the tempo changes, and download, a
 * local flag.
 */
package com.sylalio.guitar.data.bean;

import cn.bmob.v3.BmobObject;

/** 曲谱; guitarSrc is a path relative to AccountManager.getBaseUrl() */
public class GuitarInfo extends BmobObject {
    private String guitarName;
    private String guitarAuthor;
    private String guitarSrc;
    private int guitarType;
    /**
     * Tempo of the score; the player seeds its tempo bar from it and writes the user's choice back
     * into this same object.
     */
    private int guitarBeat;
    private int guitarRefreshVersion;
    private boolean boutique;
    private boolean download; // set from DownloadStore when the list loads; travels with the score to the player

    public String getGuitarName() {
        return guitarName;
    }

    public String getGuitarAuthor() {
        return guitarAuthor;
    }

    public String getGuitarSrc() {
        return guitarSrc;
    }

    public int getGuitarType() {
        return guitarType;
    }

    public int getGuitarBeat() {
        return guitarBeat;
    }

    public void setGuitarBeat(int guitarBeat) {
        this.guitarBeat = guitarBeat;
    }

    public int getGuitarRefreshVersion() {
        return guitarRefreshVersion;
    }

    public boolean isBoutique() {
        return boutique;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }
}
