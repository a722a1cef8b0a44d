/*
 * Reads the remote channel switch from LeanCloud. The SDK is initialized on first use with the
 * server URL from app resources, then the first ChannelConfig object is fetched on an RxJava io
 * thread, and the object or error is passed to ChannelCallback on the main thread through a
 * Handler.
 */
package com.sylalio.guitar.data;

import android.os.Handler;
import android.os.Looper;

import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.core.AppConfiguration;
import cn.leancloud.core.LeanCloud;

import com.dhqpgame.dhyl7ELFWC.R;
import com.sylalio.guitar.app.MyApp;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/** LeanCloud access: the remote channel switch. */
public class LcUtil {
    private static final String APP_ID = "guitarStubAppId-MdYXbMMI";
    private static final String APP_KEY = "guitarStubAppKey";
    /**
     * Guarded by the synchronized init, so concurrent first calls initialize the SDK exactly once.
     */
    private static boolean initialized;

    private static synchronized void init() {
        if (!initialized) {
            AppConfiguration.setEnableLocalCache(false);
            // Reads a resource through MyApp's context, so MyApp.onCreate must have run first.
            LeanCloud.initialize(APP_ID, APP_KEY, MyApp.getContext().getString(R.string.server_url));
            initialized = true;
        }
    }

    /** Reads the first ChannelConfig object; the result is delivered on the main thread. */
    public static void loadChannelConfig(final ChannelCallback callback) {
        // Built on the main looper, so the callback lands on the main thread whichever thread
        // calls this.
        final Handler main = new Handler(Looper.getMainLooper());
        init();
        // The query runs on Schedulers.io with no observeOn, so onNext and onError arrive on a
        // background thread and each posts its call to the main Handler.
        new LCQuery<LCObject>("ChannelConfig").getFirstInBackground()
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<LCObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(final LCObject object) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(object);
                            }
                        });
                    }

                    @Override
                    public void onError(final Throwable e) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(e);
                            }
                        });
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
