/*
 * Collects free-text feedback and submits it, with the AccountManager device id, through
 * DataRepository.saveFeedback. A TextWatcher enables the commit button whenever the text becomes
 * non-empty and disables it when it becomes empty. Pressing the button shows a loading state. The
 * callback then hides it and either shows a success toast and posts a CloseEvent, or shows a toast
 * with the message carried by the result object. Tapping the title also posts a CloseEvent.
 */
package app.ui.fragment;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.update.AccountManager;
import app.update.CloseEvent;
import app.update.ResultCallback;
import app.update.ToastUtil;

import com.dhqpgame.dhyl7ELFWC.R;
import com.sylalio.guitar.data.DataRepository;
import com.sylalio.guitar.data.bean.FeedbackInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * 意见反馈Fragment
 */
public class FeedbackFragment extends BaseFragment {

    private TextView titleView;
    private EditText contentEdit;
    private View commitButton;

    /**
     * The request is built from the text as it stands at the moment of the tap. In the callback,
     * code 0 means success. Any other code is reported by calling toString() on the second
     * argument, so that argument must be non-null on failure.
     */
    private void submitFeedback() {
        showLoading("请稍等", false);
        final FeedbackInfo feedbackInfo = new FeedbackInfo();
        feedbackInfo.setContentValue(contentEdit.getText().toString());
        feedbackInfo.setDeviceId(AccountManager.getDeviceId());

        DataRepository.getInstance().saveFeedback(feedbackInfo, new ResultCallback() {
            @Override
            public void onResult(int code, Object o) {
                hideLoading();
                if (code == 0) {
                    ToastUtil.show("提交成功");
                    EventBus.getDefault().post(new CloseEvent());
                } else {
                    ToastUtil.show(o.toString());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The loading state is hidden here as well, because the fragment can be destroyed before
        // the save callback has run.
        hideLoading();
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_feedback;
    }

    @Override
    protected void initViews(View view) {
        titleView = view.findViewById(R.id.fragmentTitleTv);
        titleView.setText("意见反馈");
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new CloseEvent());
            }
        });

        contentEdit = view.findViewById(R.id.editText);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // commitButton is assigned further down in initViews. That is enough, because this
                // listener only fires on later text changes and never while it is being added.
                commitButton.setEnabled(!TextUtils.isEmpty(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        commitButton = view.findViewById(R.id.commitBtn);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }

    @Override
    protected void initData() {
    }
}
