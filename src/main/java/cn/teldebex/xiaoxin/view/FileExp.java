/*
 * Lets the user browse readable, non-hidden entries under the storage root and pick up to nine
 * files in total, then returns their absolute paths to the calling activity. onCreate reads the
 * suffix mode and the count the caller already holds, checkEnvironment finds the root, initUI
 * binds the adapter to the shared mfiles and mSelectedFiles lists, and initData opens the root.
 * Every tap goes through open: a file toggles its path in mSelectedFiles, while a directory
 * replaces mfiles with its sorted, filtered children. The header text control and BackWard walk
 * upward until the root, and both buttons return the selection through setResultData.
 */
package cn.teldebex.xiaoxin.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.FileExpAdapter;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;

import com.cysano.foxutils.data.CollectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileExp extends Activity {

	/**
	 * Intent keys: FILES_COUNT and TYPE_SUF are read from the starting intent, and FILES_DATA
	 * names the path list in the result.
	 */
	public static final String FILES_COUNT = "count";
	public static final String TYPE_SUF = "type_suff";
	public static final String FILES_DATA = "list_data";
	TextView mTitle;
	private ListView mListView;
	private TextView mNoTextView;
	private Button mcompleteButton;
	/**
	 * Entries currently listed; the adapter holds this same instance, so it is only cleared and
	 * appended, each change followed by notifyDataSetChanged.
	 */
	List<File> mfiles = null;
	/**
	 * Absolute paths picked in this session, shared with the adapter; it excludes the mCount files
	 * the caller already had.
	 */
	ArrayList<String> mSelectedFiles = null;
	FileExpAdapter madapter = null;
	/**
	 * Stays null when storage is not mounted or no ancestor path ends with "storage"; initData
	 * then opens nothing and the list stays empty.
	 */
	private String mSDCardPath = null;
	private File mCurrentPathFile = null; // 用来记录当前路径
	/**
	 * Files already chosen by the caller; they count against the nine-file limit and appear in the
	 * button text.
	 */
	private int mCount = 0;
	private String type;
	private HeaderView headerView;
	/**
	 * Entries are matched against the lowercased text after the last dot of the absolute path,
	 * split on commas.
	 */
	private String documentSuffixes = "docx,pptx,txt,xlsx";
	private String allSuffixes = "gif,apk,txt,docx,rar,zip,pdf,pptx,rm,mov,amv,"
			+ "3gp,avi,mp4,wmv,wav,xlsx,excel,mp3,wav,png,jpg,jpeg";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_exp);
		this.type = this.getIntent().getStringExtra(TYPE_SUF);
		this.mCount = this.getIntent().getIntExtra(FILES_COUNT, 0);
		// checkEnvironment must run before initData, which needs mSDCardPath, and initUI must run
		// before it too, because open uses the adapter, button and header.
		checkEnvironment();
		initUI(savedInstanceState);
		initData();
	}

	public void initUI(Bundle savedInstanceState) {
		this.mTitle = (TextView) this.findViewById(R.id.files_title);
		this.mListView = (ListView) this.findViewById(R.id.files_list);
		this.mNoTextView = (TextView) this.findViewById(R.id.files_nofile);
		this.mcompleteButton = (Button) this.findViewById(R.id.bt);
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setOnButtonClickListener(buttonClickListener);
		// The header's operate text acts as the "up" control; it stays empty at the root and shows
		// the back label deeper down.
		headerView.getOperateTextView().setOnClickListener(upClickListener);
		headerView.getOperateTextView().setVisibility(View.VISIBLE);
		headerView.getOperateTextView().setText("");
		headerView.setTitle(R.string.classfile_select_file);

		// Starts at the caller's count because nothing is selected yet.
		this.mcompleteButton.setText(String.format(
				this.getString(R.string.files_checked), this.mCount));
		this.mcompleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResultData();

			}
		});
		// The adapter receives these exact list objects, so later code must not reassign the
		// fields.
		mfiles = new ArrayList<File>();
		mSelectedFiles = new ArrayList<String>();
		madapter = new FileExpAdapter(this, mfiles, mSelectedFiles);
		mListView.setAdapter(madapter);
		mListView.setOnItemClickListener(clickListener);
		mListView.setEmptyView(this.mNoTextView);
	}

	private void setResultData() {
		Intent intent = new Intent();
		Bundle data = new Bundle();
		// Only this session's picks are returned; the caller adds them to its own mCount files.
		data.putStringArrayList(FILES_DATA, this.mSelectedFiles);
		intent.putExtras(data);
		this.setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void initData() {
		File file = null;
		if (this.mSDCardPath != null) {
			file = new File(this.mSDCardPath);
		}
		if (file != null) {
			open(file);
		}
	}

	private void open(File f) {
		if (f != null && f.exists() && f.canRead()) {
			if (f.isFile()) {
				try {
					// A second tap on a selected file deselects it, and deselecting is always
					// allowed, even at the limit.
					if (mSelectedFiles.contains(f.getAbsolutePath())) {
						mSelectedFiles.remove(f.getAbsolutePath());
						mcompleteButton.setText(String.format(
								getString(R.string.files_checked), this.mCount
										+ mSelectedFiles.size()));

					} else {
						// The total may not exceed nine: with mCount 3, six files can be added and
						// a seventh tap only shows the warning.
						if (mSelectedFiles.size() + mCount < 9) {
							mSelectedFiles.add(f.getAbsolutePath());
							this.mcompleteButton.setText(String.format(
									this.getString(R.string.files_checked),
									this.mCount + mSelectedFiles.size()));
						}
						else{
							FoxToast.showWarning(FileExp.this, R.string.classfile_nine_files, Toast.LENGTH_SHORT);
						}

					}
					madapter.notifyDataSetChanged();
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			} else if (f.isDirectory()) {
				// Blank up text at the root, because BackWard will not go above it.
				if(mSDCardPath.equals(f.getAbsolutePath())){
					this.headerView.getOperateTextView().setText("");
				}else{
					this.headerView.getOperateTextView().setText(R.string.classfile_back);
				}
				// The old entries are cleared before the new directory is listed, so nothing from
				// the previous folder remains.
				deleteAllItems();
				this.mCurrentPathFile = f;
				this.mTitle.setText(this.mCurrentPathFile.getAbsolutePath()); // 更新标题信息
				// listFiles gives null when the directory cannot be listed; children are sorted so
				// folders come first, then hidden or unreadable ones are skipped.
				File[] files = f.listFiles();
				if (!CollectionUtils.isEmpty(files)) {
					Arrays.sort(files, new FileComparator());
					for (File file : files) {
						if (!file.isHidden() && file.canRead()) {
							addItem(file);
						}
					}
				}
			}
		}
	}

	private void addItem(File f) {
		// Directories are always listed; they fail the isFile tests below, so none is added twice.
		if (f.isDirectory()) {
			this.mfiles.add(f);
		}
		// The type extra must equal the literal "type_suff" to restrict files to documents.
		// Example: "Report.DOCX" yields "DOCX", lowercased to "docx", which is in the list;
		// "/storage/a.b/readme" yields "b/readme", which matches nothing.
		if (TYPE_SUF.equals(this.type)) {
			if (f.isFile()
					&& f.getAbsolutePath().lastIndexOf(".") != -1
					&& Arrays.asList(this.documentSuffixes.split(",")).contains(f.getAbsolutePath().substring(
							f.getAbsolutePath().lastIndexOf(".") + 1).toLowerCase(Locale.ROOT))) {
				this.mfiles.add(f);
			}
		} else if (f.isFile()
				&& f.getAbsolutePath().lastIndexOf(".") != -1
				&& Arrays.asList(this.allSuffixes.split(",")).contains(f.getAbsolutePath().substring(
						f.getAbsolutePath().lastIndexOf(".") + 1).toLowerCase(Locale.ROOT))) {
			this.mfiles.add(f);
		}
		// The adapter is notified after each entry, including entries that were filtered out.
		madapter.notifyDataSetChanged();
	}

	private void deleteAllItems() {
		mfiles.clear();
		madapter.notifyDataSetChanged();
	}

	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tapped row is resolved to its File through the adapter; a null result is
			// ignored.
			File mselectedFile = madapter.getItem(position);
			if (mselectedFile != null) {
				open(mselectedFile);
			}
		}
	};

	/**
	 * 向上查找以 "storage" 结尾的目录作为根目录，找不到则不设置
	 */
	private void checkEnvironment() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			File file = Environment.getExternalStorageDirectory();
			// Example: /storage/emulated/0 climbs to /storage/emulated and then /storage, which
			// ends with "storage". Reaching "/" gives a null parent and returns with the root
			// unset.
			do {
				if (file == null || file.getParentFile() == null) {
					return;
				}
				file = file.getParentFile();
			} while (!file.getAbsolutePath().endsWith("storage"));
			mSDCardPath = file.getAbsolutePath();
		}
	}



	private HeaderView.OnButtonClickListener buttonClickListener = new HeaderView.OnButtonClickListener() {
		@Override
		public boolean onClick(View view) {
			// Clearing first makes the header button return RESULT_OK with an empty list rather
			// than the picks.
			FileExp.this.mSelectedFiles.clear();
			FileExp.this.setResultData();
			return true;
		}
	};

	private View.OnClickListener upClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FileExp.this.BackWard();// 处理响应后退事件
		}
	};
	
	/**
	 * Orders directories before files, then by lowercased name; only the sign of the plus or minus
	 * 1000 matters to the sort.
	 */
	public class FileComparator implements Comparator<File> {
		public int compare(File file1, File file2) {
			if (file1.isDirectory() && file2.isDirectory() == false) {
				return -1000;
			} else if (file1.isDirectory() == false && file2.isDirectory()) {
				return 1000;
			} else {
				return file1.getName().toLowerCase()
						.compareTo(file2.getName().toLowerCase());
			}
		}
	}

	/**
	 * Moves up only while the current folder is below the root; opening the parent refreshes the
	 * list, the title and the up text.
	 */
	public void BackWard() {
		if (this.mSDCardPath != null && this.mCurrentPathFile != null
				&& !this.mSDCardPath.equals(this.mCurrentPathFile.getAbsolutePath())) {
			open(this.mCurrentPathFile.getParentFile());
		}
	}
}
