/*
 * Lists waiting or running remote transfer jobs, each with a progress bar, a percentage, loaded
 * and total sizes, a state text and a cancel button. Cancelling broadcasts the file id, removes
 * the job from the remote manager if it is there, removes it from the app-wide wait list and
 * passes that list to setList, so after a cancel the rows come from AppContext's wait jobs. The
 * state text is "waiting" wording when progress is zero and "in progress" wording otherwise, with
 * download or upload chosen by the job's action.
 */
package cn.teldebex.xiaoxin.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.utils.remote.RemoteJob;

import com.cysano.foxutils.tool.FileUtils;

public class LoadFileAdapter extends ArrayListAdapter<RemoteJob> {
	public LoadFileAdapter(Activity context) {
		super(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.item_class_files_downing, null);
			holder.completeCount = (TextView) convertView
					.findViewById(R.id.complete_count);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.completePer = (TextView) convertView
					.findViewById(R.id.complete_percent);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressbar);
			holder.button = (Button) convertView.findViewById(R.id.button);
			holder.stateTextView = (TextView) convertView
					.findViewById(R.id.complete_state_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final RemoteJob job = mList.get(position);
		// The text and listener are set on every bind because recycled rows would otherwise keep
		// the previous job's listener.
		holder.button.setText(R.string.cancel);
		// Button取消所点击时的功能（取消下载）并发送广播
		holder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The broadcast uses the job captured at bind time, while the removals below look
				// up mList at the bound position when the click happens.
				mSendBroadCast(job.getClassFile().getId());
				// The manager is checked first, so deleteRemote is called only for jobs it
				// currently holds.
				if (AppContext.getInstance().getRemoteManager()
						.getAllRemotes().contains(mList.get(position))) {
					AppContext.getInstance().getRemoteManager()
							.deleteRemote(mList.get(position));
				}
				AppContext.getInstance().getWaitRemoteJobs()
						.remove(mList.get(position));
				// The wait list has just lost the job, and passing it here redraws the rows
				// without it.
				setList(AppContext.getInstance().getWaitRemoteJobs());
			}
		});
		// A total size of zero means the job has no total yet, so the row shows zero over the
		// class file's size; otherwise it shows the loaded size over the job's total.
		if (job.getTotalSize() == 0) {
			holder.completeCount.setText(FileUtils.formatFileSize(0) + "/"
					+ FileUtils.formatFileSize(job.getClassFile().getSize()));
		} else {
			holder.completeCount.setText(FileUtils.formatFileSize(job
					.getLoadedSize())
					+ "/"
					+ FileUtils.formatFileSize(job.getTotalSize()));
		}

		// The same progress value feeds both the percentage text and the bar.
		holder.completePer.setText(job.getProgress() + "%");
		holder.progressBar.setProgress(job.getProgress());
		holder.name.setText(job.getClassFile().getResName() + "."
				+ job.getClassFile().getSuffix());
		// Any progress other than exactly zero counts as started.
		if (job.getProgress() == 0) {
			if ("download".equals(job.getAction())) {
				holder.stateTextView.setText(R.string.classfile_wait_down);
			} else {
				holder.stateTextView.setText(R.string.classfile_wait_upload);
			}

		} else {
			if ("download".equals(job.getAction())) {
				holder.stateTextView.setText(R.string.classfile_downloading);
			} else {
				holder.stateTextView.setText(R.string.classfile_uploading);
			}

		}

		return convertView;
	}

	/**
	 * Same suffix mapping as in the completed-files adapter: case-insensitive, image suffixes give
	 * PNG, audio and video suffixes give VIDEO, and anything else, null included, gives LINK.
	 */
	private Attachment.Type getFileType(String suffix) {
		if ("pdf".equalsIgnoreCase(suffix)) {
			return Attachment.Type.PDF;
		} else if ("ppt".equalsIgnoreCase(suffix)
				|| "pptx".equalsIgnoreCase(suffix)) {
			return Attachment.Type.PPT;
		} else if ("xls".equalsIgnoreCase(suffix)
				|| "xlsx".equalsIgnoreCase(suffix)) {
			return Attachment.Type.XLS;
		} else if ("doc".equalsIgnoreCase(suffix)
				|| "docx".equalsIgnoreCase(suffix)) {
			return Attachment.Type.DOC;
		} else if ("txt".equalsIgnoreCase(suffix)) {
			return Attachment.Type.TXT;
		} else if ("rar".equalsIgnoreCase(suffix)
				|| "zip".equalsIgnoreCase(suffix)) {
			return Attachment.Type.ZIP;
		} else if ("png".equalsIgnoreCase(suffix)
				|| "gif".equalsIgnoreCase(suffix)
				|| "bmp".equalsIgnoreCase(suffix)
				|| "jpg".equalsIgnoreCase(suffix)
				|| "jpeg".equalsIgnoreCase(suffix)) {
			return Attachment.Type.PNG;
		} else if ("mp3".equalsIgnoreCase(suffix)
				|| "mp4".equalsIgnoreCase(suffix)
				|| "wav".equalsIgnoreCase(suffix)
				|| "avi".equalsIgnoreCase(suffix)
				|| "mov".equalsIgnoreCase(suffix)
				|| "amv".equalsIgnoreCase(suffix)
				|| "dmv".equalsIgnoreCase(suffix)
				|| "wmv".equalsIgnoreCase(suffix)
				|| "rmvb".equalsIgnoreCase(suffix)
				|| "rm".equalsIgnoreCase(suffix)
				|| "3gp".equalsIgnoreCase(suffix)) {
			return Attachment.Type.VIDEO;
		} else {
			return Attachment.Type.LINK;
		}

	}

	static class ViewHolder {
		TextView completeCount;
		ImageView icon;
		TextView name;
		TextView completePer;
		ProgressBar progressBar;
		Button button;
		TextView stateTextView;
	}

	/**
	 * 发送取消文件传输的广播
	 * 
	 * @param fileId
	 */
	private void mSendBroadCast(String fileId) {
		// The file id is logged at error level before the broadcast is sent.
		Log.e("mSendBroadCast", fileId);
		Intent intent = new Intent();

		// 附加要传参数的内容
		intent.putExtra("file_id", fileId);

		// Receivers registered for this action read the cancelled id from the "file_id" extra.
		intent.setAction("class_file_broadcast_action");
		mContext.sendBroadcast(intent);
	}

}
