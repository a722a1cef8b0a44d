package com.sylalio.guitar.data;

/** Result of LcUtil.loadChannelConfig, on the main thread: the LCObject, or the Throwable. */
public interface ChannelCallback {
    <T> void onSuccess(T data);

    <T> void onFailure(T data);
}
