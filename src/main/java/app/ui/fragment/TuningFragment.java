/*
 * Offers one button that opens a fixed external tuner app when it is installed, or otherwise opens
 * its store page. onResume checks the install state each time the fragment resumes and sets the
 * button label and tag to "0" or "1". The click handler branches on that tag.
 */
package app.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import app.update.AppUtils;
import app.update.CloseEvent;
import app.update.ToastUtil;

import com.dhqpgame.dhyl7ELFWC.R;

import org.greenrobot.eventbus.EventBus;

public class TuningFragment extends BaseFragment {
	private TextView titleTv;
	private TextView installBtn;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_tuning;
	}

	@Override
	protected void initViews(View view) {

		titleTv = view.findViewById(R.id.fragmentTitleTv);
		titleTv.setText("吉他调音");
		titleTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new CloseEvent());
			}
		});
		
		installBtn = view.findViewById(R.id.installBtn);
		installBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				// Tag "0" is set by onResume when the app is installed; a null tag or "1" leads to
				// the store page.
				if(tag!=null && tag.equals("0")){
					AppUtils.launchApp(context,"com.ovelin.guitartuna");
				}else{
					try {
						// The market scheme needs a store app to handle it; when none does,
						// startActivity throws ActivityNotFoundException and a toast asks the user
						// to install a store.
						Uri uri = Uri.parse("market://details?id=com.ovelin.guitartuna");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						ToastUtil.show("需要安装应用宝，小米等应用市场");
					}
				}
				
			}
		});
	}

	@Override
	protected void initData() {

	}

	@Override
	public void onResume() {
		super.onResume();
		// The check is repeated on every resume, so coming back after installing from the store
		// switches the button to "open".
		if(AppUtils.isAppInstalled(context, "com.ovelin.guitartuna")){
			installBtn.setText("已经安装，直接打开...");
			installBtn.setTag("0");
		}else{
			installBtn.setText("去应用市场下载");
			installBtn.setTag("1");
		}
	}
}
