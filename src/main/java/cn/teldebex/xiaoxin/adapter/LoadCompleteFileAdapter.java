/*
 * Lists finished remote transfer jobs, each row showing the file name with its suffix, the
 * formatted file size, whether the job was a download or an upload, and a button that opens the
 * local file. Rows are recycled through a ViewHolder. Every bind resets the texts and replaces the
 * button listener, which captures that position's job. A helper maps file suffixes to
 * Attachment.Type values.
 */
package cn.teldebex.xiaoxin.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.utils.remote.RemoteJob;

import com.cysano.foxutils.tool.FileUtils;

public class LoadCompleteFileAdapter extends ArrayListAdapter<RemoteJob> {
	public LoadCompleteFileAdapter(Activity context) {
		super(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.item_class_files_downing_complete, null);
			holder.completeCount = (TextView) convertView
					.findViewById(R.id.complete_count);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.button = (Button) convertView.findViewById(R.id.button);
			holder.stateTextView = (TextView) convertView
					.findViewById(R.id.complete_state_tv);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final RemoteJob job = mList.get(position);
		holder.button.setText(R.string.classfile_see);
		// The size shown comes from the class file record, not from the job's transfer counters.
		holder.completeCount.setText(FileUtils.formatFileSize(job.getClassFile()
				.getSize()));
		holder.name.setText(job.getClassFile().getResName() + "."
				+ job.getClassFile().getSuffix());
		// Only an exact "download" action gets the download text; any other action, null included,
		// gets the upload-complete text.
		if ("download".equals(job.getAction())) {
			holder.stateTextView.setText(R.string.classfile_down_complete);
		} else {
			holder.stateTextView.setText(R.string.classfile_upload_complete);
		}

		// The listener is replaced on every bind so that a recycled row opens the file of the job
		// it now shows.
		holder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When a save name exists, the path is the save path and the save name joined with
				// no separator added; without one, the class file's own file path is used.
				String path = job.getClassFile().getSaveName() != null ? job
						.getClassFile().getSavePath()
						+ job.getClassFile().getSaveName()
						: job.getClassFile().getFilePath();
				FileUtils.openLocalFile(path, mContext);
			}
		});

		return convertView;
	}

	/**
	 * Matching ignores case, and several suffixes can share a type: all five image suffixes give
	 * PNG, and both audio and video suffixes give VIDEO. Anything unmatched, null included because
	 * equalsIgnoreCase(null) is false, gives LINK. For example, "JPEG" gives PNG and "mp3" gives
	 * VIDEO.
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
		TextView name;
		Button button;
		TextView stateTextView;
	}
}
