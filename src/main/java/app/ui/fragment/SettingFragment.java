/*
 * Shows the about screen. Tapping the title posts CloseEvent, and the save-path text shows
 * /Guitar/Images/. Tapping the agreement text opens a ConfirmDialog filled from the privacy
 * agreement string resources. initData has nothing to load.
 */
package app.ui.fragment;

import android.view.View;
import android.widget.TextView;

import app.ui.dialog.ConfirmDialog;
import app.update.CloseEvent;

import com.dhqpgame.dhyl7ELFWC.R;

import org.greenrobot.eventbus.EventBus;

public class SettingFragment extends BaseFragment {
    private TextView titleTv;
    private TextView savePathTv;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting;
    }

    @Override
    protected void initViews(View view) {
        titleTv= view.findViewById(R.id.fragmentTitleTv);
        titleTv.setText("关于我们");
        titleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new CloseEvent());
            }
        });

        savePathTv = view.findViewById(R.id.saveText);
        // The path is relative to the storage root, the same Guitar/Images folder that
        // FileUtil.init creates.
        savePathTv.setText("吉他谱保存路径："+"/Guitar/Images/");
        view.findViewById(R.id.userAgreementText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgreementDialog(getString(R.string.private_agreement_title),context.getString(R.string.private_info));

            }
        });

    }

    @Override
    protected void initData() {

    }
    private void showAgreementDialog(String title,String content){
        // The listener ignores clicks, so the dialog only informs. It shows one confirm button,
        // hides cancel and closes on a touch outside.
        ConfirmDialog dialog = new ConfirmDialog(context, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onClick(int eventId) {

            }
        });
        dialog.setTitleText(title);
        dialog.setMessage(content);
        dialog.setCancelText(getString(R.string.cancel));
        dialog.showCancel(false);
        dialog.setConfirmText("知道了");
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

}
