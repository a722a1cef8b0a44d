/*
 * Shows recharge price options to a user who is not a VIP and runs a payment for the chosen one.
 * initViews closes the screen early for VIP users; otherwise it registers on EventBus, builds a
 * three-column grid and calls loadConfigs, which sorts the fetched options by price and pre-checks
 * the cheapest. Tapping a row makes it the only checked entry in the shared configs list, and the
 * commit button hands checked entries to startPay and PayTask. The outcome comes back as a
 * PayResultEvent on the main thread; success records the recharge in the background and updates
 * the user's score.
 */
package app.ui.fragment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.update.AccountManager;
import app.update.AppUtils;
import app.update.CloseEvent;
import app.update.DensityUtils;
import app.update.ResultCallback;
import app.update.ToastUtil;
import app.update.pay.PayResultEvent;
import app.update.pay.PayTask;
import app.ui.dialog.ConfirmDialog;

import com.classic.adapter.BaseAdapterHelper;
import com.classic.adapter.CommonRecyclerAdapter;
import com.dhqpgame.dhyl7ELFWC.R;
import com.sylalio.guitar.data.DataRepository;
import com.sylalio.guitar.data.bean.RechargeInfo;
import com.sylalio.guitar.data.bean.RechargeScoreConfig;
import com.sylalio.guitar.data.bean.UserInfo;
import com.sylalio.guitar.weight.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PayFragment extends BaseFragment {
    /**
     * Reset to 0 by payResult and incremented by addUserScore, so it counts score updates made
     * since the latest payment result.
     */
    int rechargeCount=0;
    private TextView titleTv;

    private RecyclerView recyclerView;
    View commitBtn;
    /**
     * Shared by loadConfigs, commitRecharge and ItemClickListener; the adapter is built on this
     * same list instance.
     */
    private List<RechargeScoreConfig> configs;
    private CommonRecyclerAdapter<RechargeScoreConfig> adapter;
    UserInfo userInfo;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pay;
    }

    @Override
    protected void initViews(View view) {
        userInfo=AccountManager.getUser();
        // The VIP check runs before registering on EventBus and before any view is looked up, so
        // on this path the view fields and configs stay null.
        if(userInfo.isVip()){
            ToastUtil.show("您已是VIP无需充值");
            EventBus.getDefault().post(new CloseEvent());
            return;
        }
        EventBus.getDefault().register(this);
        titleTv= view.findViewById(R.id.fragmentTitleTv);
        titleTv.setText("充值爱币");
        titleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new CloseEvent());
            }
        });

        recyclerView= view.findViewById(R.id.recyclerView);
        // The span count of 3 matches the grid below, and the 10dp gap is converted to pixels for
        // the current screen density.
        recyclerView.addItemDecoration(new SpaceItemDecoration(3, DensityUtils.dp2px(context,10.0F), false));
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3,StaggeredGridLayoutManager.VERTICAL));
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.getItemAnimator().setChangeDuration(0L);
        commitBtn = view.findViewById(R.id.commitBtn);
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commitRecharge();
            }
        });
       view.findViewById(R.id.otherTv).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               ConfirmDialog confirmDialog=new ConfirmDialog(context, new ConfirmDialog.ConfirmListener() {
                   @Override
                   public void onClick(int result) {
                       AppUtils.copyText(context, "demo_helper88");
                       ToastUtil.show("微信号已经复制");
                   }
               });
               confirmDialog.setTitleText("其他充值方式");
               confirmDialog.setMessage("由于一些原因，微信在线支付暂时不支持。\n\n我们提供了微信手动充值，请添加微信号：demo_helper88。\n\n该微信不仅支持线下充值，还能解答部分用户问题。");
               confirmDialog.showCancel(false);
               confirmDialog.setConfirmText("知道了");
               confirmDialog.setCanceledOnTouchOutside(true);
               confirmDialog.show();
           }
       });
        // Loading comes last because its callback reaches recyclerView through showConfigs, which
        // must already be bound.
        loadConfigs();


    }

    @Override
    protected void initData() {

    }

    private void loadConfigs(){
        showLoading("正在获取数据",false);
        // A new list on each load stops repeated loads from appending duplicate options.
        configs= new ArrayList<>();
        DataRepository.getInstance().loadRechargeScoreList(new ResultCallback() {
            @Override
            public void onResult(int errorCode, Object data) {
                hideLoading();
                // Only -1 counts as failure and closes the screen; any other code is treated as
                // success, with data taken to be the option list.
                if(errorCode==-1){
                    ToastUtil.show("服务器异常，稍后重试");
                    EventBus.getDefault().post(new CloseEvent());
                    return;
                }
                 List<RechargeScoreConfig> list = (List<RechargeScoreConfig>) data;
                configs.addAll(list);
                if(configs!=null&&configs.size()>0){
                    // Prices are strings, so they are parsed and compared as floats: "30", "6",
                    // "12" sort to 6, 12, 30, whereas comparing the strings would give "12", "30",
                    // "6".
                    Collections.sort(configs, new Comparator<RechargeScoreConfig>() {
                        @Override
                        public int compare(RechargeScoreConfig lhs, RechargeScoreConfig rhs) {
                            return Float.compare(Float.parseFloat(lhs.getRechargePrice()), Float.parseFloat(rhs.getRechargePrice()));
                        }
                    });
                    // The cheapest option starts selected, so the commit button has a choice
                    // before the user taps anything.
                    configs.get(0).setCheck(true);
                    showConfigs(configs);
                }
            }
        });


    }
    private void commitRecharge(){
        // Starts a payment for each checked entry; the row click handler keeps only the tapped
        // entry checked.
        for (RechargeScoreConfig config : configs) {
            if(config.isCheck()){
                startPay(config);
            }
        }
    }

    class PayAdapter extends CommonRecyclerAdapter<RechargeScoreConfig> {
        /**
         * showConfigs passes the same list here as the adapter data.
         */
        List items;

        public PayAdapter(Context context, int layoutResId, List<RechargeScoreConfig> data, List items) {
            super(context, layoutResId, data);
            this.items = items;
        }

        @Override
        public void onUpdate(BaseAdapterHelper holder,RechargeScoreConfig item, int position) {
            holder.setText(R.id.moneyTv,"￥"+ item.getRechargePrice());
            holder.setText(R.id.detailTv,item.getRechargeDes());
            View view = holder.getView(R.id.oneLayout);
            view.setSelected(item.isCheck());
            // A new listener on every bind captures the item now shown in this row, so recycled
            // views act on the right option.
            view.setOnClickListener(new ItemClickListener(PayAdapter.this,item));
        }
    }

    class ItemClickListener implements View.OnClickListener {
        RechargeScoreConfig itemConfig;
        PayAdapter adapter;

        public ItemClickListener(PayAdapter adapter, RechargeScoreConfig item) {
            this.adapter = adapter;
            this.itemConfig = item;
        }

        @Override
        public void onClick(View v) {

            // Checks the tapped entry and unchecks every other one, then replaceAll rebinds the
            // rows so each row's selected state follows isCheck.
            for (RechargeScoreConfig config : configs) {
                if (config.equals(this.itemConfig)) {
                    config.setCheck(true);
                } else {
                    config.setCheck(false);
                }
            }
            adapter.replaceAll(configs);
        }


    }

    /**
     * A negative amount replaces the score, and any other amount is added to it. For example, with
     * a score of 100, an amount of 50 gives 150, while -1 sets the score to -1. The updated user
     * is then saved through updateUserInfo.
     */
    final void addUserScore(int alipay) {
        rechargeCount++;
        if (alipay < 0) {
            userInfo.setUserScore(alipay);
        } else {
            userInfo.setUserScore(userInfo.getUserScore() + alipay);
        }
            DataRepository.getInstance().updateUserInfo(userInfo, new ScoreCallback(this,alipay));
    }
    final void showConfigs(List<RechargeScoreConfig> list) {
        // The adapter is created only on the first load; later loads reuse it and swap its
        // contents.
        if (adapter == null) {
            adapter = new PayAdapter(context, R.layout.item_pay_listview, list, list);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.replaceAll(list);
        }
    }
    /**
     * Saves the device id and the paid price on a background thread. The save callback ignores its
     * result, and a null event saves nothing.
     */
    private void submitRecharge(final PayResultEvent resultEvent) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(resultEvent!=null){
                            RechargeInfo rechargeInfo = new RechargeInfo();
                            rechargeInfo.setDeviceId(AccountManager.getDeviceId());
                            rechargeInfo.setRechargePrice(resultEvent.price);
                            DataRepository.getInstance().saveRecharge(rechargeInfo, new ResultCallback() {
                                @Override
                                public void onResult(int resultCode, Object result) {
                                }
                            });
                        }


                    }
                }).start();

        }
    private void startPay(RechargeScoreConfig config) {
        // Skips a null option, an empty price or a negative price; a price of 0 still goes
        // through.
        if(config==null|| TextUtils.isEmpty(config.getRechargePrice())||Float.parseFloat(config.getRechargePrice())<0){
            return;
        }
        // This loading dialog is hidden in payResult when the payment fails; the success branch
        // there does not hide it.
        showLoading("正在支付",false);
        new PayTask(getActivity(),config).pay();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void payResult(PayResultEvent resultEvent) {
        rechargeCount=0;
        int resultCode = resultEvent.resultCode;
        // Result codes 1 and 4 are both treated as a successful payment; any other code reports
        // failure.
        if(resultCode==1||resultCode==4){
            submitRecharge(resultEvent);
            addUserScore(resultEvent.score);
        }else{
            hideLoading();
            ToastUtil.show("支付失败");
        }
    }
    @Override
    public void onDestroy() {
        // Unregisters before the superclass teardown so no further payment events reach this
        // fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
