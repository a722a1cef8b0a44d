/*
 * Shows the about screen, with both views wired in initViews. Tapping the title posts a CloseEvent
 * on the default EventBus. Tapping the editText view hands the about_us_info string to
 * AppUtils.copyText and then shows a toast.
 */
package app.ui.fragment;

import android.view.View;
import android.widget.TextView;

import app.update.AppUtils;
import app.update.CloseEvent;
import app.update.ToastUtil;

import com.dhqpgame.dhyl7ELFWC.R;

import org.greenrobot.eventbus.EventBus;

/**
 * 关于我们Fragment
 */
public class AboutFragment extends BaseFragment {

    private TextView titleView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_about_us;
    }

    @Override
    protected void initViews(View view) {
        titleView = view.findViewById(R.id.fragmentTitleTv);
        titleView.setText("关于我们");
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new CloseEvent());
            }
        });

        // The view with id editText is used only as a tap target here; its click handler reads no
        // input from it.
        view.findViewById(R.id.editText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copied text comes from a string resource, so changing the contact details
                // means editing that resource, not this code.
                AppUtils.copyText(getActivity(), getString(R.string.about_us_info));
                ToastUtil.show("联系方式已经复制");
            }
        });
    }

    @Override
    protected void initData() {
    }
}
