package com.sylalio.guitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.update.FileUtil;

import com.bumptech.glide.Glide;
import com.dhqpgame.dhyl7ELFWC.R;
import com.sylalio.guitar.view.activity.IndexActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    private ActivityController<IndexActivity> controller;
    private IndexActivity index;
    private View page;
    private File morning, night;
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        File dir = new File(FileUtil.getRootPath() + "/Guitar/Records/");
        dir.mkdirs();
        morning = new File(dir, "晨练(3000).mp3");
        night = new File(dir, "夜曲(125000).m4a");
        for (File f : new File[]{morning, night}) {
            f.createNewFile();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        controller = Robolectric.buildActivity(IndexActivity.class).setup();
        index = controller.get();
        index.findViewById(R.id.recordBtn).performClick();
        TestSupport.run(300);
        page = index.getSupportFragmentManager().findFragmentById(R.id.frameLayout).getView();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        Glide.tearDown();
    }

    private View row(String name) {
        RecyclerView list = page.findViewById(R.id.recycleView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (label(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.recordName)).getText().toString();
    }

    @Test
    public void listsRecordingsAndDeletesAfterConfirm() {
        assertTrue(label(row("晨练")).endsWith(":晨练(00:03)"));
        assertTrue(label(row("夜曲")).endsWith(":夜曲(02:05)"));
        assertEquals(View.GONE, page.findViewById(R.id.noDataLayout).getVisibility());

        row("晨练").findViewById(R.id.deleteRecord).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(index.getString(R.string.commit_delete),
                ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
        dialog.findViewById(R.id.confirm).performClick();
        TestSupport.run(100);
        assertFalse(morning.exists());
        assertNull(row("晨练"));
        assertEquals("1:夜曲(02:05)", label(row("夜曲")));

        row("夜曲").findViewById(R.id.deleteRecord).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        TestSupport.run(100);
        assertFalse(night.exists());
        assertEquals(View.VISIBLE, page.findViewById(R.id.noDataLayout).getVisibility());
    }

    @Test
    public void playPauseResumeAndEnd() {
        row("晨练").findViewById(R.id.clickBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("晨练(3000).mp3", text(dialog, R.id.nameTv));
        assertEquals("00:03", text(dialog, R.id.totalTimeTv));
        TestSupport.waitFor(() -> text(dialog, R.id.currTimeTv).equals("00:01"), 5000);

        ImageView playBtn = dialog.findViewById(R.id.playBtn);
        playBtn.performClick();
        assertFalse(player.isPlaying());
        int pausedAt = player.getCurrentPosition();
        TestSupport.run(1200);
        assertEquals(pausedAt, player.getCurrentPosition());
        assertEquals("00:01", text(dialog, R.id.currTimeTv));

        playBtn.performClick();
        assertTrue(player.isPlaying() && player.getCurrentPosition() >= pausedAt);
        TestSupport.waitFor(() -> "0".equals(playBtn.getTag()), 5000);
        assertEquals("00:03", text(dialog, R.id.currTimeTv));
        assertEquals(R.mipmap.rollback_start, shadowOf(playBtn.getDrawable()).getCreatedFromResId());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void shareToFavouriteAndQq() {
        row("晨练").findViewById(R.id.shareRecord).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.shareWx).performClick();
        assertEquals("暂不支持分享微信好友", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.shareWxFri).performClick();
        assertEquals("暂不支持分享到朋友圈", ShadowToast.getTextOfLatestToast());
        assertTrue(share.isShowing());

        share.findViewById(R.id.shareFavorite).performClick();
        assertEquals("com.tencent.mm.ui.tools.AddFavoriteUI", sent("com.tencent.mm").getComponent().getClassName());

        row("晨练").findViewById(R.id.shareRecord).performClick();
        share.findViewById(R.id.shareQQ).performClick();
        assertEquals("未安装QQ客户端", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(index).getNextStartedActivity());

        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(index.getPackageManager()).installPackage(qq);
        row("晨练").findViewById(R.id.shareRecord).performClick();
        share.findViewById(R.id.shareQQ).performClick();
        sent("com.tencent.mobileqq");

        morning.delete();
        row("晨练").findViewById(R.id.shareRecord).performClick();
        share.findViewById(R.id.shareFavorite).performClick();
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(index).getNextStartedActivity());
    }

    private Intent sent(String pkg) {
        Intent sent = shadowOf(index).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(pkg, sent.getComponent().getPackageName());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(morning.getName(), uri.getLastPathSegment());
        return sent;
    }
}
