/*
 * Lists the audio files in the Guitar/Records folder under the root path from FileUtil, and lets
 * the user play, delete or share each one. initViews fills recordPaths from the folder and then
 * calls refreshRecordList, which shows or hides the empty view and either creates the adapter or
 * replaces its contents. Each row stores its file path as the tag of its play, delete and share
 * buttons, and the click handlers read the path back from the tag. A confirmed delete removes the
 * file and its list entry, then refreshes the list.
 */
package app.ui.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.PlayRecordDialog;
import app.ui.dialog.ShareDialog;
import app.update.AppUtils;
import app.update.CloseEvent;
import app.update.FileUtil;
import app.update.ToastUtil;

import com.classic.adapter.BaseAdapterHelper;
import com.classic.adapter.CommonRecyclerAdapter;
import com.dhqpgame.dhyl7ELFWC.R;
import com.sylalio.guitar.weight.SpaceItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class RecordFragment extends BaseFragment{

    private TextView titleTv;

    private RecyclerView recyclerView;
    private View noDataView;
    private CommonRecyclerAdapter<String> adapter;
    /**
     * The same list is given to the adapter; loadRecordFiles clears it and fills it again in
     * place.
     */
    private List<String> recordPaths=new ArrayList<>();
    /**
     * -1 matches no row, so no play animation runs unless this is set to a valid row position.
     */
    private int playingPosition=-1;
    private ShareDialog shareDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_recorder;
    }

    @Override
    protected void initViews(View view) {

        titleTv= view.findViewById(R.id.fragmentTitleTv);
        titleTv.setText("录音历史");
        titleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new CloseEvent());
            }
        });
        recyclerView= view.findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SpaceItemDecoration(1, 0, false));
        noDataView=view.findViewById(R.id.noDataLayout);
        shareDialog = new ShareDialog(getContext());
        loadRecordFiles();
        refreshRecordList();
    }

    @Override
    protected void initData() {

    }
    private void loadRecordFiles(){
        recordPaths.clear();
        String path = FileUtil.getRootPath() + "/Guitar/Records/";
        File recordFolder = new File(path);
        File[] files = recordFolder.listFiles();
        // listFiles gives null when the folder is missing or is not a directory; the list then
        // stays empty and the empty view is shown.
        if(files!=null){
            for (File f : files) {
                recordPaths.add(f.getPath());
            }
        }

    }


    private void refreshRecordList(){
        // The empty view's visibility is recomputed on every refresh, so deleting the last file
        // brings it back.
        if(recordPaths.size()==0){
            noDataView.setVisibility(View.VISIBLE);
        }else{
            noDataView.setVisibility(View.GONE);
        }
        if(adapter==null){
            adapter = new CommonRecyclerAdapter<String>(getContext(),R.layout.item_recorder_listview,recordPaths) {
                @Override
                public void onUpdate(BaseAdapterHelper holder, final String path,int position) {
                    // Relies on names of the form name(duration).ext. For
                    // ".../Guitar/Records/song(65000).aac" the row reads "1:song(...)": the number
                    // 65000 is passed to formatDuration and its first two characters are dropped.
                    // Rows are numbered from 1.
                    holder.setText(R.id.recordName,(position+1)+":"+path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("("))+"("+ AppUtils.formatDuration(Long.parseLong(path.substring(path.lastIndexOf("(")+1,path.lastIndexOf(")")))).substring(2)+")");
                    // The path goes into the view tag so the click handler reads the current row's
                    // path from the clicked view.
                    holder.setTag(R.id.clickBtn,path);
                    holder.setOnClickListener(R.id.clickBtn, new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                        	// The dialog receives the file name with its extension, plus the full
                        	// path taken from the tag.
                        	new PlayRecordDialog(context, path.substring(path.lastIndexOf("/") + 1), v.getTag().toString()).show();
                        }
                    });
                    holder.setTag(R.id.deleteRecord,path);
                    holder.setOnClickListener(R.id.deleteRecord, new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            ConfirmDialog dialog = new ConfirmDialog(context, new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onClick(int eventId) {
                                    // Only the confirm button deletes; any other event id leaves
                                    // the file alone.
                                    if (eventId == R.id.confirm) {
                                        File file = new File(v.getTag().toString());
                                        boolean result = file.delete();
                                        if(result){
                                            // The entry is removed by string equality with the
                                            // tag, and the whole list is then refreshed.
                                            recordPaths.remove(v.getTag().toString());
                                            refreshRecordList();
                                        }else{
                                            ToastUtil.show("删除失败");
                                        }
                                    }
                                }
                            });
                            dialog.setTitleText(getString(R.string.warm_prompt));
                            dialog.setMessage(getString(R.string.commit_delete));
                            dialog.setCancelText(getString(R.string.cancel));
                            dialog.setConfirmText(getString(R.string.commit));
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();

                        }
                    });
                    holder.setTag(R.id.shareRecord,path);
                    holder.setOnClickListener(R.id.shareRecord, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareDialog.setFilePath(v.getTag().toString());
                            shareDialog.show();

                        }
                    });

                    ImageView ivPlayIcon=(ImageView) holder.getView(R.id.playRecord);
                    //播放中的动画
                    AnimationDrawable drawable = (AnimationDrawable) ivPlayIcon.getDrawable();
                    if(playingPosition==position){
                        drawable.start();
                    }else{
                        drawable.stop();
                    }
                }

            };
            recyclerView.setAdapter(adapter);
        }else{
            adapter.replaceAll(recordPaths);
        }
    }

}
