/*
 * Shows the caller's File list as rows: a folder gets the folder icon with size and mark hidden, a
 * file gets an icon by suffix, its formatted size and a mark when selected. Rows are recycled
 * through a ViewHolder tag, and isDirectory and length are read from the file system each time a
 * row is bound.
 */
package cn.teldebex.xiaoxin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;

import com.cysano.foxutils.tool.FileUtils;

import java.io.File;
import java.util.List;

/**
 * Rows of the file browser: folders and files of the current folder, with a mark on every file
 * whose absolute path is in the selection. Both lists belong to the caller, which changes them and
 * calls notifyDataSetChanged.
 */
public class FileExpAdapter extends BaseAdapter {

	private Context context;

	private List<File> files;

	private List<String> selectedFiles;

	public FileExpAdapter(Context context, List<File> files, List<String> selectedFiles) {
		this.context = context;
		this.files = files;
		this.selectedFiles = selectedFiles;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public File getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_file_exp, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.item_file_exp_icon);
			holder.name = (TextView) convertView.findViewById(R.id.item_file_exp_name);
			holder.size = (TextView) convertView.findViewById(R.id.item_file_exp_size);
			holder.checked = (ImageView) convertView.findViewById(R.id.item_file_exp_checked);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		File file = files.get(position);
		holder.name.setText(file.getName());
		if (file.isDirectory()) {
			holder.icon.setImageResource(R.drawable.icon_classfile_black);
			holder.size.setVisibility(View.GONE);
			// GONE here, but INVISIBLE for an unselected file, which keeps its space so file rows
			// have the same layout whether marked or not.
			holder.checked.setVisibility(View.GONE);
		} else {
			holder.icon.setImageResource(getIcon(file.getName()));
			// Set visible again because a recycled row may last have shown a folder.
			holder.size.setVisibility(View.VISIBLE);
			holder.size.setText(FileUtils.formatFileSize(file.length()));
			// The match is by exact string, so the selection must hold paths in the form
			// getAbsolutePath returns.
			holder.checked.setVisibility(selectedFiles.contains(file.getAbsolutePath()) ? View.VISIBLE
					: View.INVISIBLE);
		}
		return convertView;
	}

	private int getIcon(String name) {
		// Takes the text after the last dot, lowercased: Report.DOCX gives docx; a name with no
		// dot gives the whole name, so README becomes readme and gets the unknown icon.
		String suffix = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
		if ("doc".equals(suffix) || "docx".equals(suffix)) {
			return R.drawable.icon_file_doc;
		} else if ("ppt".equals(suffix) || "pptx".equals(suffix)) {
			return R.drawable.icon_file_ppt;
		} else if ("xls".equals(suffix) || "xlsx".equals(suffix) || "excel".equals(suffix)) {
			return R.drawable.icon_file_excel;
		} else if ("txt".equals(suffix)) {
			return R.drawable.icon_file_txt;
		} else if ("pdf".equals(suffix)) {
			return R.drawable.icon_file_pdf;
		} else if ("rar".equals(suffix) || "zip".equals(suffix)) {
			return R.drawable.icon_file_rar;
		} else if ("png".equals(suffix) || "jpg".equals(suffix) || "jpeg".equals(suffix)
				|| "gif".equals(suffix)) {
			return R.drawable.icon_file_image;
		} else if ("mp4".equals(suffix) || "3gp".equals(suffix) || "avi".equals(suffix)
				|| "wmv".equals(suffix) || "mov".equals(suffix) || "rm".equals(suffix)
				|| "amv".equals(suffix)) {
			return R.drawable.icon_files_vedio;
		}
		return R.drawable.file_icon_unknow;
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView size;
		ImageView checked;
	}
}
