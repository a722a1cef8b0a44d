/*
 * Handles the result of saving a recharged score. On success it hides loading, stores the user's
 * score in AccountManager, posts ScoreChangedEvent and shows a toast. On failure, while the
 * fragment's rechargeCount is below MAX_TRIES, it takes score back off userInfo and calls
 * addUserScore again. Otherwise it gives up with a toast.
 */
package app.ui.fragment;

import app.guitar.common.util.ScoreChangedEvent;
import app.update.AccountManager;
import app.update.ResultCallback;
import app.update.ToastUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Result of saving the recharged score: a failed save is tried again a few times.
 */
class ScoreCallback implements ResultCallback {

    private static final int MAX_TRIES = 3;

    final PayFragment fragment;
    final int score;

    ScoreCallback(PayFragment fragment, int score) {
        this.fragment = fragment;
        this.score = score;
    }

    @Override
    public void onResult(int state, Object data) {
        if (state == 0) {
            fragment.hideLoading();
            AccountManager.setScore(fragment.userInfo.getUserScore());
            EventBus.getDefault().post(new ScoreChangedEvent());
            ToastUtil.show("充值成功，爱币已到账");
        } else if (fragment.rechargeCount < MAX_TRIES) {
            fragment.userInfo.setUserScore(fragment.userInfo.getUserScore() - score);
            fragment.addUserScore(score);
        } else {
            fragment.hideLoading();
            ToastUtil.show("充值失败，请联系客服");
        }
    }
}
