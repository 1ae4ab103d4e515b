/*
 * Shows the progress of one upload job and lets the user cancel it. onCreate shows a bitmap taken
 * from the intent or from the app context, sets the upload state to 0, and builds a confirm dialog
 * that the cancel button opens. While the activity is resumed it observes the remote manager. Each
 * change picks the first queued job with model id 1 and posts updateView to the handler. At 100%
 * the switcher moves on once, observing stops, and the shared state and bitmap are reset.
 */
package cn.teldebex.xiaoxin.view;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.utils.remote.RemoteJob;
import cn.teldebex.xiaoxin.utils.remote.RemoteManager;
import cn.teldebex.xiaoxin.utils.remote.RemotoObserver;
import cn.teldebex.xiaoxin.widget.HeaderView;

import com.cysano.foxutils.tool.FileUtils;

public class UploadWeikeView extends FoxIocActivity implements RemotoObserver{
    
	private AppContext app;
	private RemoteManager manager;
	private HeaderView headerView;
	@ViewInject(id=R.id.cancel_btn)
	private Button btn;
	@ViewInject(id=R.id.name)
	private TextView nameText;
	@ViewInject(id=R.id.upload_weike_image)
	private ImageView image;
	@ViewInject(id=R.id.complete_count)
	private TextView countText;
	@ViewInject(id=R.id.complete_percent)
	private TextView percentText;
	@ViewInject(id=R.id.progressbar)
	private ProgressBar progress;
	@ViewInject(id=R.id.switcher)
	private ViewSwitcher switcher;
	private RemoteJob job;
	private FoxConfirmDialog dialog;
	private Bitmap bm;
	
	@Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        app = AppContext.getInstance();
        manager = app.getRemoteManager();
        setContentView(R.layout.upload_weike);
        headerView = new HeaderView(this);
        headerView.setOnButtonClickListener(backClickListener);
        headerView.onCreate(arg0);
        headerView.setTitle(R.string.publish_weike_title);
        btn.setOnClickListener(cancelListener);
        // A bitmap passed in the intent is also stored with setTempBm, so a later onCreate without
        // the extra still shows it through the getTempBm fallback below.
        bm = (Bitmap) getIntent().getParcelableExtra("bitmap");
        if(bm!=null){
        	app.setTempBm(bm);
        	image.setImageBitmap(bm);
        }else{
        	bm = app.getTempBm();
        	if(bm!=null){
        		image.setImageBitmap(bm);	
        	}
        }
        app.setUploadWeikeState(0);
        dialog = new FoxConfirmDialog(this,R.string.sys_exit_title,R.string.upload_weike_cancel_warning);
        dialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Deregistering first means no further onRemoteStatusChanged calls reach this
				// activity while it finishes. If no job was picked yet, only the status reset
				// runs.
				manager.deregisterRemoteObserver(UploadWeikeView.this);
				if(job!=null){
					manager.deleteRemote(job);
				}
				resertUploadStatus();
				finish();
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    }
    
    /**
     * Used by both the cancel path and the completion path. It sets the state to -1, recycles the
     * bitmap held in the app context and clears it, so a later fallback in onCreate finds null.
     */
    private void resertUploadStatus(){
    	app.setUploadWeikeState(-1);
    	bm = app.getTempBm();
    	if(bm!=null){
    		bm.recycle();
    		app.setTempBm(null);
    	}
    }
    
    private HeaderView.OnButtonClickListener backClickListener = new HeaderView.OnButtonClickListener() {
		
		@Override
		public boolean onClick(View v) {
			return false;
		}
	};
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dialog.show();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Observing only between onResume and onPause limits updates to while the activity is in
		// front. The direct updateView call catches up on progress made while the activity was
		// paused.
		manager.registerRemoteObserver(this);
		updateView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		manager.deregisterRemoteObserver(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	@Override
	public void onRemoteStatusChanged(RemoteManager manager) {
		// Told on the thread that changed the queue, so the job is picked up while it is still
		// queued (it leaves the queue as it ends). Callbacks may come from another thread; the
		// Handler was created with this activity, so updateView runs on its thread.
		pickJob();
		mHandler.post(updateViewTask);
	}
	
	private Handler mHandler = new Handler();
	
	private Runnable updateViewTask = new Runnable() {
		@Override
		public void run() {
			updateView();
		}
	};
	
	/**
	 * Null entries are skipped and the loop stops at the first match. For example, a queue of
	 * [model 2, model 1] picks the second job. With no match, job keeps its earlier value, so a
	 * job that has left the queue is still shown.
	 */
	private void pickJob(){
		for (RemoteJob remotejob : manager.getQueuedRemotes()) {
			if(remotejob!=null && remotejob.getClassFile().getModelId() == 1){
				job = remotejob;
				break;
			}
		}
	}
	
	private void updateView(){
		// An empty queue leaves the views as they were, unless a job was seen: it has ended.
		if(manager.getQueuedRemotes().size()==0 && job==null){
			return ;
		}
		pickJob();
		if(job==null){
			nameText.setText(R.string.wait_for_upload_weike);
			return;
		}
		// Shows the formatted loaded size over the total file size, next to the integer percent
		// that also drives the progress bar.
		countText.setText(FileUtils.formatFileSize(job.getLoadedSize())+"/"+FileUtils.formatFileSize(job.getClassFile().getSize()));
		percentText.setText(job.getProgress()+"%");
		progress.setProgress(job.getProgress());
		nameText.setText(job.getClassFile().getResName()+"."+job.getClassFile().getSuffix());
		// Deregister on completion so later callbacks don't call showNext again; those already
		// posted find the done view shown.
		if(job.getProgress()==100 && switcher.getDisplayedChild()==0){
			switcher.showNext();
			//修改状态
			manager.deregisterRemoteObserver(this);
			resertUploadStatus();
		}
		
	}

}
