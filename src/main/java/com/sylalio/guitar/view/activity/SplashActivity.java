/*
 * Startup screen that checks the network, asks once for the privacy agreement, initializes Bmob
 * and waits for the guitar list before opening IndexActivity, or exits with a message when a step
 * fails. A remote channel config is fetched at the same time and may send the user to a configured
 * URL instead. When it does, the jumping flag keeps startMainActivity from also opening the index
 * screen. The splash stays up at least 1500 ms from startTime.
 */
package com.sylalio.guitar.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import app.update.AccountManager;
import app.update.AppUtils;
import app.update.ResultCallback;
import app.update.ToastUtil;

import app.ui.dialog.ConfirmDialog;

import cn.bmob.v3.Bmob;

import com.dhqpgame.dhyl7ELFWC.R;
import com.sylalio.guitar.data.ChannelCallback;
import com.sylalio.guitar.data.DataRepository;
import com.sylalio.guitar.data.LcUtil;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;

public class SplashActivity extends BaseActivity {

    /**
     * Set when the remote config redirects elsewhere, and checked before opening IndexActivity.
     */
    private boolean jumping = false;
    /**
     * Wall-clock time taken in initViews, used to hold the splash for its minimum duration.
     */
    private long startTime;

    /**
     * Marks the agreement as accepted, then treats state -1 from the guitar list load as a server
     * failure and any other state as ready.
     */
    private void checkServerState() {
        AccountManager.setAgreed(true);
        DataRepository.getInstance().loadGuitarList(new ResultCallback() {
            @Override
            public void onResult(int state, Object data) {
                if (state == -1) {
                    showServerError();
                } else {
                    startMainActivity();
                }
            }
        });
    }

    private void showServerError() {
        showMessageAndExit("服务器暂时不可用，请稍后重试（可以尝试关闭应用程序再打开）！");
    }

    /**
     * Shows the message, then after 1500 ms finishes and kills the whole process.
     */
    private void showMessageAndExit(String message) {
        ToastUtil.show(message);
        Observable.timer(1500L, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    /**
     * Opens IndexActivity once the splash has been visible for 1500 ms, then finishes itself one
     * second later, so the index screen is already up when the splash goes away.
     */
    private void startMainActivity() {
        if (jumping) {
            return;
        }

        long maxDurationTime = 1500;
        long currentTime = System.currentTimeMillis();
        // checkServerState is posted 1500 ms after startTime is set, so this branch is the usual
        // one.
        if (currentTime - startTime >= maxDurationTime) {
            Intent intent = new Intent(this, IndexActivity.class);
            startActivity(intent);
            Observable.timer(1000L, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    finish();
                }
            });
        } else {
            // Wait for the rest of the minimum splash duration
            Observable.timer(maxDurationTime - (currentTime - startTime), TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    Intent intent = new Intent(SplashActivity.this, IndexActivity.class);
                    startActivity(intent);
                }
            });

            // For example, with 600 ms elapsed the index screen starts after 900 ms and the splash
            // finishes after 1900 ms.
            Observable.timer(maxDurationTime - (currentTime - startTime) + 1000L, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    finish();
                }
            });
        }
    }

    /**
     * Receives the clicked button id from the agreement dialog. Confirm follows the same start
     * path as a user who has already agreed; any other button exits after 1500 ms.
     */
    private void onAgreementGranted(int id) {
        if (id == R.id.confirm) {
            Bmob.initialize(this, "YOUR_BMOB_APP_ID");
            new Handler().postDelayed(() -> {
                checkServerState();
            }, 1500);
        } else {
            ToastUtil.show("即将退出应用");
            new Handler().postDelayed(() -> {
                finish();
            }, 1500);
        }
    }

    @Override
    protected void initViews() {
        // Remote switch: when "control" is set, the configured url is opened instead of the app
        LcUtil.loadChannelConfig(new ChannelCallback() {
            @Override
            public <T> void onSuccess(T data) {
                cn.leancloud.LCObject config = (cn.leancloud.LCObject) data;
                // Only a config with control set to true acts. appOpen true shows the url inside
                // WebActivity, and false hands it to another app through ACTION_VIEW. A failed
                // fetch leaves the normal start path untouched.
                if (config.getBoolean("control")) {
                    if (config.getBoolean("appOpen")) {
                        jumping = true;
                        WebActivity.launch(SplashActivity.this, config.getString("url"));
                    } else {
                        jumping = true;
                        Uri uri = Uri.parse(config.getString("url"));
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                }
            }

            @Override
            public <T> void onFailure(T data) {
            }
        });

        startTime = System.currentTimeMillis();

        // With no network the app shows a message and exits before any agreement or server call.
        if (!AppUtils.isNetworkAvailable(this)) {
            showMessageAndExit("请检查您的网络设置");
            return;
        }

        // The dialog cannot be dismissed by back or by outside taps, so one of its two buttons
        // must be chosen.
        if (AccountManager.needsAgreement()) {
            ConfirmDialog confirmDialog = new ConfirmDialog(this, (id) -> {
                onAgreementGranted(id);
            });
            confirmDialog.setConfirmText("同意使用");
            confirmDialog.setCancelText("拒绝退出");
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setCancelable(false);
            confirmDialog.setTitleText(getString(R.string.private_agreement_title));
            confirmDialog.setMessage(getString(R.string.private_info));
            confirmDialog.show();
        } else {
            Bmob.initialize(this, "YOUR_BMOB_APP_ID");
            new Handler().postDelayed(() -> {
                checkServerState();
            }, 1500);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }
}
