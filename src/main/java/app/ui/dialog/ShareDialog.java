/*
 * A dialog that offers share targets for one file; its path must be set with setFilePath before a
 * target that reads it is tapped. Two targets only show a notice and leave the dialog open. The
 * favourites target shares the file through ShareHelper and then reports completion to the
 * listener. The shareQQ target first checks isQQInstalled and does not notify the listener. Any
 * branch that reaches the end dismisses the dialog, including a missing file, cancel, or a tap on
 * the root view.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import app.update.ShareHelper;
import app.update.ToastUtil;

import com.dhqpgame.dhyl7ELFWC.R;
import com.sylalio.guitar.app.MyApp;

import java.io.File;
import java.util.List;

/**
 * 分享对话框
 */
public class ShareDialog extends Dialog implements View.OnClickListener {
    //分享监听
    public interface ShareListener {
        //分享完成
        void onShareComplete();
    }

    //activity
    private Activity activity;
    //分享监听
    private ShareListener listener;
    //微信好友，微信朋友圈，QQ好友，微信收藏，取消按钮及根布局
    private View wechatButton, wechatMomentsButton, qqButton, favoriteButton, cancelButton, rootView;
    //dialog布局
    private View contentView;
    //帮助类
    private ShareHelper shareHelper;
    //文件路径
    private String filePath;

    public ShareDialog(Context context) {
        super(context);
        // The context must be an Activity, or this cast throws; ShareHelper and the install check
        // both use it.
        activity = (Activity) context;
        shareHelper = new ShareHelper(activity);
        initWindow();
    }

    private void initWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setWindowAnimations(R.style.AnimBottom);
        contentView = View.inflate(getContext(), R.layout.dialog_share, null);
        setContentView(contentView);
        bindViews();
    }

    private void bindViews() {
        wechatButton = contentView.findViewById(R.id.shareWx);
        wechatMomentsButton = contentView.findViewById(R.id.shareWxFri);
        favoriteButton = contentView.findViewById(R.id.shareFavorite);
        qqButton = contentView.findViewById(R.id.shareQQ);
        cancelButton = contentView.findViewById(R.id.cancel);
        rootView = contentView.findViewById(R.id.rootView);
        wechatButton.setOnClickListener(this);
        wechatMomentsButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // A tap on the root view takes the same dismiss path as cancel.
        rootView.setOnClickListener(this);
    }

    /**
     * 检测手机中是否安装有QQ应用
     */
    public static boolean isQQInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        // Walks every installed package and matches either of two fixed names, ignoring case. It
        // returns false when the list is null or nothing matches.
        List<PackageInfo> infolist = pm.getInstalledPackages(0);
        if (infolist != null) {
            String pkname;
            for (int i = 0; i < infolist.size(); i++) {
                pkname = infolist.get(i).packageName;
                // com.tencent.mobileqq 正式版本的QQ安装包名
                // com.tencent.qqlite QQ轻聊版的安装包名
                if (pkname.equalsIgnoreCase("com.tencent.qqlite") || pkname.equalsIgnoreCase("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.shareWx://微信好友
                showLaunchTipToast("暂不支持分享微信好友");
                // Returns instead of breaking, so the dialog stays open after the notice.
                return;
            case R.id.shareWxFri://微信朋友圈
                showLaunchTipToast("暂不支持分享到朋友圈");
                return;
            case R.id.shareFavorite://微信收藏
                // A missing file shows a notice and then still reaches the dismiss below.
                if (!new File(filePath).exists()) {
                    ToastUtil.show("文件不存在");
                    break;
                }
                // The title is the text between the last "/" and the first "(" of the path, in
                // brackets: "/a/Song(1).mp3" gives "【Song】".
                shareHelper.shareFile(filePath, "【" + filePath.substring(filePath.lastIndexOf("/") + 1, filePath.indexOf("(")) + "】", 2);
                if (listener != null) {
                    listener.onShareComplete();
                }
                break;
            case R.id.shareQQ://QQ分享好友
                // Unlike the favourites target, this branch never calls the listener.
                if (isQQInstalled(activity)) {
                    if (!new File(filePath).exists()) {
                        ToastUtil.show("文件不存在");
                        break;
                    }
                    shareHelper.shareToQQ(activity, filePath);
                } else {
                    ToastUtil.show("未安装QQ客户端");
                }
                break;
            case R.id.cancel://取消
            case R.id.rootView:
                break;
            default:
                // Ids other than the handled ones return without dismissing.
                return;
        }
        dismiss();
    }

    public void setFilePath(String path) {
        this.filePath = path;
    }

    private void showLaunchTipToast(String tip) {
        Toast.makeText(MyApp.getContext(), tip, Toast.LENGTH_SHORT).show();
    }
}
