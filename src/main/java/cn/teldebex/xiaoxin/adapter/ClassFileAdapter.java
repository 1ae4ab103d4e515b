/*
 * Lists class or group files: each row shows a type icon, the name with its suffix, size and date,
 * and one button whose label comes from the item's status. Before choosing the label, getView
 * looks for the file in the download folder and marks the item loaded on the item object itself;
 * setAdapterData copies the list but not its items, so the caller sees that change on its own
 * objects. Taps and long presses pass the row's item to the listeners the caller sets.
 */
package cn.teldebex.xiaoxin.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.tool.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class or group files with a download button per row. The button's label follows the item's
 * notityStatus: 0 not loaded, 1 loaded (opened from savePath), 2 waiting in the download queue.
 */
public class ClassFileAdapter extends BaseAdapter {

	private Activity context;

	/**
	 * Starts empty, so the list shows no rows before setAdapterData.
	 */
	private List<ClassFileDTO> list = new ArrayList<ClassFileDTO>();

	private ButtonImtemClickListener buttonImtemClickListener;

	private LongClick longClick;

	public ClassFileAdapter(Activity context) {
		this.context = context;
	}

	/**
	 * Shows a copy of the given list, so the caller may clear or refill its own list afterwards.
	 */
	public void setAdapterData(List<ClassFileDTO> data) {
		list = new ArrayList<ClassFileDTO>(data);
		notifyDataSetChanged();
	}

	public void clearAdapter() {
		// Empties only the adapter's own copy; the caller's list is untouched.
		list.clear();
		notifyDataSetChanged();
	}

	public void setButtonImtemClickListener(ButtonImtemClickListener listener) {
		this.buttonImtemClickListener = listener;
	}

	public void setLongClick(LongClick longClick) {
		this.longClick = longClick;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_class_file, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.item_class_file_icon);
			holder.name = (TextView) convertView.findViewById(R.id.item_class_file_name);
			holder.info = (TextView) convertView.findViewById(R.id.item_class_file_info);
			holder.button = (Button) convertView.findViewById(R.id.btn_load);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ClassFileDTO classFile = list.get(position);
		holder.icon.setImageResource(getIcon(classFile));
		holder.name.setText(classFile.getResName() + "." + classFile.getSuffix());
		holder.info.setText(FileUtils.formatFileSize(classFile.getSize()) + "  "
				+ DateUtils.getDateToStr(classFile.getDateline() * 1000));

		// A file already in the download folder counts as loaded; the full path becomes its
		// savePath so that a tap opens it.
		if (classFile.getNotityStatus() != 2) {
			// Local files are named by id, not by resName: id 42 with suffix pdf is looked for as
			// 42.pdf in the download folder. The check only ever raises the status to 1; a missing
			// file leaves the status as it was.
			File local = new File(Constants.buildFilePath() + classFile.getId() + "."
					+ classFile.getSuffix());
			if (local.exists()) {
				classFile.setNotityStatus(1);
				classFile.setSavePath(local.getAbsolutePath());
			}
		}
		// Any status other than 1 or 2 shows the download label.
		switch (classFile.getNotityStatus()) {
		case 1:
			holder.button.setText(R.string.classfile_see);
			break;
		case 2:
			holder.button.setText(R.string.classfile_downloading);
			break;
		default:
			holder.button.setText(R.string.classfile_download);
			break;
		}
		// A new listener on each bind ties the button to this row's item, so a recycled button
		// never acts on the item it showed before.
		holder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (buttonImtemClickListener != null) {
					buttonImtemClickListener.onclick(v, classFile);
				}
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (longClick != null) {
					longClick.click(classFile);
					return true;
				}
				// Without a listener the press is not consumed and passes on to the list.
				return false;
			}
		});
		return convertView;
	}

	private int getIcon(ClassFileDTO classFile) {
		// fileType 1 and 2 pick the image and video icons before the suffix is looked at; the
		// suffix is lowercased, so PDF matches pdf, and a null suffix gets the unknown icon.
		if (classFile.getFileType() == 1) {
			return R.drawable.icon_file_image;
		}
		if (classFile.getFileType() == 2) {
			return R.drawable.icon_files_vedio;
		}
		String suffix = classFile.getSuffix() == null ? "" : classFile.getSuffix().toLowerCase();
		if ("doc".equals(suffix) || "docx".equals(suffix)) {
			return R.drawable.icon_file_doc;
		} else if ("ppt".equals(suffix) || "pptx".equals(suffix)) {
			return R.drawable.icon_file_ppt;
		} else if ("xls".equals(suffix) || "xlsx".equals(suffix)) {
			return R.drawable.icon_file_excel;
		} else if ("txt".equals(suffix)) {
			return R.drawable.icon_file_txt;
		} else if ("pdf".equals(suffix)) {
			return R.drawable.icon_file_pdf;
		} else if ("rar".equals(suffix) || "zip".equals(suffix)) {
			return R.drawable.icon_file_rar;
		}
		return R.drawable.file_icon_unknow;
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView info;
		Button button;
	}

	/**
	 * Called with the row's button and file when the button is tapped.
	 */
	public interface ButtonImtemClickListener {
		void onclick(View v, ClassFileDTO classFileDTO);
	}

	/**
	 * Called with the row's file on a long press.
	 */
	public interface LongClick {
		void click(ClassFileDTO classFileDTO);
	}
}
