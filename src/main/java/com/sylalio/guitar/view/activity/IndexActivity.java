/*
 * Main screen: shows the cached guitar list in a two-column grid, narrowed by a radio-button type
 * filter and a search box, lets the user download an item's file, and opens tool and account
 * panels as fragments over the list. loadGuitars marks downloaded items and applies filter 0.
 * filterByType rebuilds filteredGuitars from allGuitars, filterByKeyword reruns the type filter
 * and then prunes that list, and refreshList pushes the result to one shared adapter. Panels live
 * in R.id.frameLayout, and showFragment, onBackPressed and the CloseEvent handler each replace or
 * remove whatever is there. EventBus registration lasts from initViews to onDestroy.
 */
package com.sylalio.guitar.view.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.ui.fragment.AboutFragment;
import app.ui.fragment.BaseFragment;
import app.ui.fragment.FeedbackFragment;
import app.ui.fragment.MetronomeFragment;
import app.ui.fragment.PayFragment;
import app.ui.fragment.RecordFragment;
import app.ui.fragment.SettingFragment;
import app.ui.fragment.TuningFragment;

import app.update.AccountManager;
import app.update.AppUtils;
import app.update.CacheManager;
import app.update.CloseEvent;
import app.update.DensityUtils;
import app.guitar.common.util.DownloadStore;
import app.guitar.common.util.FileDownloader;
import app.update.FileUtil;
import app.guitar.common.util.GuitarDetailNavigator;
import app.update.ResultCallback;
import app.guitar.common.util.ScoreChangedEvent;
import app.update.ToastUtil;
import app.update.UpgradeManager;

import com.classic.adapter.BaseAdapterHelper;
import com.classic.adapter.CommonRecyclerAdapter;
import com.dhqpgame.dhyl7ELFWC.R;
import com.sylalio.guitar.data.DataRepository;
import com.sylalio.guitar.data.bean.DownloadRecord;
import com.sylalio.guitar.data.bean.GuitarInfo;
import com.sylalio.guitar.data.bean.UserInfo;
import com.sylalio.guitar.data.bean.VersionInfo;
import com.sylalio.guitar.glide.GlideUtil;
import com.sylalio.guitar.weight.SpaceItemDecoration;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IndexActivity extends BaseActivity implements View.OnClickListener {

    /**
     * allGuitars is the full list from CacheManager; filteredGuitars is the single list that the
     * filters rewrite in place and the adapter displays.
     */
    private List<GuitarInfo> allGuitars, filteredGuitars;
    /**
     * Created by the first refreshList call and reused afterwards through replaceAll.
     */
    private CommonRecyclerAdapter<GuitarInfo> guitarAdapter;

    private EditText searchEt;
    private TextView vipTimeTv;
    private ImageView headImg;
    private View noDataLayout, deleteView;

    private RadioGroup radioGroup;
    private RecyclerView recyclerView;

    private CacheManager cacheManager;

    /**
     * True for two seconds after a first back press with no panel open; a second press inside that
     * window exits.
     */
    private boolean exitPending = false;

    /**
     * Created on the first download and reused; each download sets a fresh callback on it.
     */
    private FileDownloader downloader;

    /**
     * Index of the type filter now applied, -1 before any; filterByType skips work when asked for
     * the same index again.
     */
    private int filterType = -1;

    /**
     * Toggles panels: tapping the button for the panel already shown closes it, and tapping
     * another closes the current one and slides in the new one. Classes are compared by name, so
     * any two instances of one fragment class count as the same panel.
     */
    private void showFragment(BaseFragment fragment) {
        Fragment sourceFragment = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        if (sourceFragment != null) {
            if (sourceFragment.getClass().getName().equals(fragment.getClass().getName())) {
                onEventBus(new CloseEvent());
                return;
            }
            onEventBus(new CloseEvent());
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_fragment_anim, R.anim.exit_fragment_anim);
        transaction.replace(R.id.frameLayout, fragment);
        transaction.commit();
    }

    /**
     * The index matches the radio button position: 0 downloaded, 1 the first 50 entries, 2 and 3
     * types whose decimal digits contain 1 or 2, 4 everything. Any other index leaves the list
     * cleared and shows the empty view.
     */
    private void filterByType(int index) {
        if (filterType == index) {
            return;
        }
        // With nothing cached the call returns before filterType is set, so the list view is left
        // untouched.
        if (allGuitars.size() == 0) {
            return;
        }

        filteredGuitars.clear();
        this.filterType = index;
        switch (index) {
            case 0:
                for (GuitarInfo guitar : allGuitars) {
                    if (guitar.isDownload()) {
                        filteredGuitars.add(guitar);
                    }
                }
                break;
            case 1:
                // Keeps positions 0 to 49, so a list of 30 yields all 30 and a list of 80 yields
                // 50.
                for (int i = 0; i < allGuitars.size(); i++) {
                    if (i < 50) {
                        filteredGuitars.add(allGuitars.get(i));
                    }
                }
                break;
            case 2:
                for (GuitarInfo guitar : allGuitars) {
                    // Matches on the digits of the type number, so type 12 passes both this filter
                    // and the next one, and type 3 passes neither.
                    if (String.valueOf(guitar.getGuitarType()).contains("1")) {
                        filteredGuitars.add(guitar);
                    }
                }
                break;
            case 3:
                for (GuitarInfo guitar : allGuitars) {
                    if (String.valueOf(guitar.getGuitarType()).contains("2")) {
                        filteredGuitars.add(guitar);
                    }
                }
                break;
            case 4:
                filteredGuitars.addAll(allGuitars);
                break;

        }

        refreshList(filteredGuitars);
    }

    /**
     * Must run after the views are found, since it ends in refreshList through filterByType(0).
     */
    private void loadGuitars() {
        cacheManager = CacheManager.getInstance();
        allGuitars = cacheManager.getGuitars();
        List<String> downloadIds = DownloadStore.getInstance().getDownloadedIds();
        for (GuitarInfo guitar : allGuitars) {
            // An item counts as downloaded when its objectId is in the stored download set or its
            // type is negative, so type -1 is shown as present without any file.
            guitar.setDownload(downloadIds.contains(guitar.getObjectId()) || guitar.getGuitarType() < 0);
        }
        filteredGuitars = new ArrayList<>();

        filterByType(0);
    }

    /**
     * Shows a blocking loader and fetches base URL + guitarSrc into /Guitar/Images/, named after
     * the guitar plus the source extension. On success it records the item, refreshes its row to
     * "存在" and charges non-VIP users 100 points.
     */
    private void downloadGuitar(GuitarInfo guitar) {
        if (downloader == null) {
            downloader = new FileDownloader();
        }

        showLoading("正在下载", false);
        downloader.setCallback(new FileDownloader.DownloadCallback() {
            @Override
            public void onSuccess(String url, File target) {
                DownloadStore.getInstance().markDownloaded(guitar.getObjectId());
                DownloadStore.getInstance().save();
                guitar.setDownload(true);
                refreshList(filteredGuitars);

                // The server copy is sent with the score minus 100 first. The local score is
                // lowered and ScoreChangedEvent is posted in the callback, whatever state it
                // reports.
                if (!AccountManager.isVip()) {
                    UserInfo userInfo = AccountManager.getUser();
                    userInfo.setUserScore(AccountManager.getScore() - 100);
                    DataRepository.getInstance().updateUserInfo(userInfo, new ResultCallback() {
                        @Override
                        public void onResult(int state, Object data) {
                            AccountManager.setScore(AccountManager.getScore() - 100);
                            EventBus.getDefault().post(new ScoreChangedEvent());
                        }
                    });
                }

                hideLoading();
                ToastUtil.show("下载成功");

                // The download log is written on its own thread and its result is not read, so the
                // user sees nothing of how it went.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DownloadRecord record = new DownloadRecord();
                        record.setDevicesId(AccountManager.getDeviceId());
                        record.setGuitarName(guitar.getGuitarName() + "(" + guitar.getGuitarAuthor() + ")");
                        DataRepository.getInstance().saveDownloadRecord(record, new ResultCallback() {
                            @Override
                            public void onResult(int state, Object data) {
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onFailure(String message) {
                hideLoading();
                ToastUtil.show("下载失败");
            }
        });

        String dir = "/Guitar/Images/";
        FileUtil.createDir(dir);
        String targetDir = FileUtil.getRootPath() + dir;
        // Takes the extension from the last dot in guitarSrc, so name "Yesterday" with src
        // "files/a1.png" gives "Yesterday.png". guitarSrc must contain a dot, because lastIndexOf
        // returns -1 otherwise and substring(-1) throws.
        String fileName = guitar.getGuitarName() + guitar.getGuitarSrc().substring(guitar.getGuitarSrc().lastIndexOf("."));
        // A guitar name holding path segments such as "../" could resolve outside the images
        // folder; such downloads end with the same failure toast.
        if (!isInsideDir(targetDir, fileName)) {
            hideLoading();
            ToastUtil.show("下载失败");
            return;
        }
        downloader.download(AccountManager.getBaseUrl() + guitar.getGuitarSrc(), targetDir, fileName);
    }

    /**
     * Resolves both paths canonically and requires the target to sit strictly below base. With
     * base /root/Guitar/Images, "a.png" passes and "../a.png" becomes /root/Guitar/a.png and
     * fails. An IOException during resolution also counts as outside.
     */
    private static boolean isInsideDir(String dir, String fileName) {
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            // Appending the separator stops a sibling folder such as /root/Guitar/Images2 from
            // matching the prefix.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keyword matching is a case-sensitive substring test on either the name or the author.
     */
    private void filterByKeyword(String keyword) {
        // The type filter is applied again first, so a shorter keyword widens the list.
        int oldIndex = filterType;
        // Resetting to -1 defeats the same-index guard in filterByType, so the list is rebuilt
        // from allGuitars.
        filterType = -1;
        filterByType(oldIndex);
        if (TextUtils.isEmpty(keyword)) {
            return;
        }

        // Walks backwards so that removing index i does not shift the items still to be checked.
        for (int i = filteredGuitars.size() - 1; i >= 0; i--) {
            GuitarInfo guitar = filteredGuitars.get(i);
            if (!guitar.getGuitarName().contains(keyword) && !guitar.getGuitarAuthor().contains(keyword)) {
                filteredGuitars.remove(i);
            }
        }
        refreshList(filteredGuitars);
    }

    /**
     * Every caller here passes the filteredGuitars field. The adapter is built around that list on
     * the first call, and later calls hand it to replaceAll.
     */
    private void refreshList(List<GuitarInfo> filteredGuitars) {
        // The empty view is toggled on every refresh, including when the adapter already exists.
        noDataLayout.setVisibility(filteredGuitars.size() == 0 ? View.VISIBLE : View.GONE);
        if (guitarAdapter == null) {
            guitarAdapter = new CommonRecyclerAdapter<GuitarInfo>(this, R.layout.item_index_guitar_listview, filteredGuitars) {
                @Override
                public void onUpdate(BaseAdapterHelper holder, final GuitarInfo guitar, int position) {
                    holder.setText(R.id.guitarNameTv, guitar.getGuitarName() + "(" + guitar.getGuitarAuthor() + ")");
                    holder.setOnClickListener(R.id.rootView, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a card opens its detail page; the download label below has
                            // its own handler.
                            GuitarDetailNavigator.open(IndexActivity.this, guitar);
                        }
                    });
                    holder.setVisible(R.id.goodTv, guitar.isBoutique());
                    TextView typeTv = (TextView) holder.getView(R.id.typeTv);

                    // Downloaded items show a disabled "存在" label; the others show an enabled "下载"
                    // label that starts downloadGuitar.
                    typeTv.setEnabled(!guitar.isDownload());
                    typeTv.setText(guitar.isDownload() ? "存在" : "下载");
                    holder.setOnClickListener(R.id.typeTv, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downloadGuitar(guitar);
                        }
                    });
                }
            };
            recyclerView.setAdapter(guitarAdapter);
        } else {
            guitarAdapter.replaceAll(filteredGuitars);
        }
    }

    /**
     * Fetches version info under a loader. State 0 with data goes to UpgradeManager, state 2 means
     * there is no newer version, and any other result is reported as a server error.
     */
    private void checkUpdate() {
        showLoading("正在检查新版本...", false);
        DataRepository.getInstance().loadVersionInfo(new ResultCallback() {
            @Override
            public void onResult(int state, Object data) {
                hideLoading();
                if (state == 0 && data != null) {
                    VersionInfo versionInfo = (VersionInfo) data;
                    UpgradeManager upgradeManager = new UpgradeManager(IndexActivity.this);
                    upgradeManager.setListener(new UpgradeManager.UpgradeListener() {
                        @Override
                        public void onUpdateStart() {

                        }

                        @Override
                        public void onNoUpdate() {
                            ToastUtil.show("已是最新版本");
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    upgradeManager.checkUpdate(versionInfo);
                    // A non-empty CDN address in the reply is stored on AccountManager; an empty
                    // one keeps the previous value.
                    if (!TextUtils.isEmpty(versionInfo.getCndIp())) {
                        AccountManager.setCndIp(versionInfo.getCndIp());
                    }
                } else {
                    ToastUtil.show(state == 2 ? "已是最新版本" : "服务器异常，请稍后重试");
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_index;
    }


    @Override
    protected void initViews() {
        // Paired with unregister in onDestroy and required for the CloseEvent and
        // ScoreChangedEvent subscribers.
        EventBus.getDefault().register(this);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new SpaceItemDecoration(2, DensityUtils.dp2px(this, 8.0F), false));
        // Two columns with an 8dp gap from SpaceItemDecoration.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        vipTimeTv = findViewById(R.id.vipTimeTv);
        vipTimeTv.setOnClickListener(this);

        noDataLayout = findViewById(R.id.noDataLayout);

        radioGroup = findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View button = group.findViewById(checkedId);
                // The position of the checked button among the group's children is the filter
                // index, so the button order in the layout must match the cases in filterByType.
                int index = group.indexOfChild(button);
                filterByType(index);
            }
        });

        findViewById(R.id.videoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for storage permission and opens the video screen straight away, without
                // waiting for the answer.
                AppUtils.requestStoragePermission(IndexActivity.this);
                startActivity(new Intent(IndexActivity.this, VideoActivity.class));
            }
        });

        searchEt = findViewById(R.id.searchEt);
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                deleteView.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                // Every keystroke reruns both the type filter and the keyword filter.
                filterByKeyword(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        deleteView = findViewById(R.id.deleteEt);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which hides this button and restores the
                // type-filtered list.
                searchEt.setText("");
            }
        });

        findViewById(R.id.feedbackTv).setOnClickListener(this);
        findViewById(R.id.updateTv).setOnClickListener(this);
        findViewById(R.id.aboutTv).setOnClickListener(this);

        findViewById(R.id.recordBtn).setOnClickListener(this);
        findViewById(R.id.beatBtn).setOnClickListener(this);
        findViewById(R.id.tunBtn).setOnClickListener(this);

        findViewById(R.id.settingTv).setOnClickListener(this);


        headImg = findViewById(R.id.headImg);
        headImg.setOnClickListener(this);
        GlideUtil.loadResource(this, headImg, R.mipmap.icon_logo);

        // Runs last because filtering touches noDataLayout and recyclerView, which must already be
        // found.
        loadGuitars();
    }

    // Clears the view references held by InputMethodManager so this activity is not leaked
    public void clearInputMethodLeak(Context context) {
        if (context == null) {
            return;
        }
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager == null) {
                return;
            }
            Field curRootViewField = inputMethodManager.getClass().getDeclaredField("mCurRootView");
            Field servedViewField = inputMethodManager.getClass().getDeclaredField("mServedView");
            Field nextServedViewField = inputMethodManager.getClass().getDeclaredField("mNextServedView");
            if (!curRootViewField.isAccessible()) {
                curRootViewField.setAccessible(true);
            }
            if (curRootViewField.get(inputMethodManager) != null) {
                curRootViewField.set(inputMethodManager, null);
            }
            if (!servedViewField.isAccessible()) {
                servedViewField.setAccessible(true);
            }
            if (servedViewField.get(inputMethodManager) != null) {
                servedViewField.set(inputMethodManager, null);
            }
            if (!nextServedViewField.isAccessible()) {
                nextServedViewField.setAccessible(true);
            }
            if (nextServedViewField.get(inputMethodManager) != null) {
                nextServedViewField.set(inputMethodManager, null);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentById(R.id.frameLayout) != null) {
            onEventBus(new CloseEvent());
        } else if (!exitPending) {
            exitPending = true;
            ToastUtil.show("再按一次狠心退出");
            final Timer timer = new Timer();
            // The TimerTask runs on the Timer's own thread; it clears the flag and cancels the
            // timer so that thread ends.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    exitPending = false;
                    timer.cancel();
                }
            }, 2000L);
        } else {
            DownloadStore.getInstance().release();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Stays null for updateTv, which runs the version check instead of opening a panel.
        BaseFragment fragment = null;
        switch (v.getId()) {
            case R.id.updateTv:
                checkUpdate();
                break;
            case R.id.feedbackTv:
                fragment = new FeedbackFragment();
                break;
            case R.id.headImg:
            // Both the avatar and the VIP time label open the payment panel.
            case R.id.vipTimeTv:
                fragment = new PayFragment();
                break;
            case R.id.aboutTv:
                fragment = new AboutFragment();
                break;
            case R.id.beatBtn:
                fragment = new MetronomeFragment();
                break;
            case R.id.tunBtn:
                fragment = new TuningFragment();
                break;
            case R.id.recordBtn:
                fragment = new RecordFragment();
                break;
            case R.id.settingTv:
                fragment = new SettingFragment();
                break;

        }
        if (fragment != null) {
            showFragment(fragment);
        }
    }

    @Override
    public void onDestroy() {
        clearInputMethodLeak(this);
        EventBus.getDefault().unregister(this);
        super.onDestroy();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(ScoreChangedEvent event) {

    }

    /**
     * Also called directly by showFragment and onBackPressed. It removes whatever fragment
     * frameLayout holds, with the same animations used when showing one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(CloseEvent event) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        transaction.setCustomAnimations(R.anim.enter_fragment_anim, R.anim.exit_fragment_anim);
        transaction.remove(fragment);
        transaction.commit();
    }
}
