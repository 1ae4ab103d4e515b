/*
 * Lets the user pick local files, shows them in a grid, and queues each one for upload, either to
 * selected classes or to a forum passed in by the caller. The grid's trailing cell opens FileExp
 * for a result, and onActivityResult appends the returned paths to filepaths, which MyAdapter
 * renders. The class picker loads classrooms on the app executor, and MyHandler moves the result
 * onto the UI thread into classList, the list shared with the dialog adapter, getClassName and
 * getClassIds. The header's send text calls upLoadFiles, which builds one ClassFileDTO per file,
 * hands it to the remote manager, then opens ClassFilesDown and finishes.
 */
package cn.teldebex.xiaoxin.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.entity.Attachment.Type;
import cn.teldebex.tweet.entity.Tag;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ListDialogAdapter;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.dialog.classFileDialog;
import cn.teldebex.xiaoxin.manager.dto.CCTagDTO;
import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;
import cn.teldebex.xiaoxin.manager.dto.ClassFilePathDTO;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.tweet.TagService;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.elrazo.multiselectalbum.LoadingWindow;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 
 * <h3>批量上传文件</h3>
 *
 */
public class ClassFileFiles extends FoxIocActivity {
	/**
	 * Shows one cell per entry of filepaths plus one trailing add cell, both supplied by
	 * MyAdapter.
	 */
	@ViewInject(id=R.id.noScrollgridview) private GridView gridView;
	/**
	 * Bound to the same view id as nameTextView; the class dialog's positive button writes the
	 * chosen class names here.
	 */
	@ViewInject(id=R.id.class_file_classname) private TextView name;
	@Inject private HttpUtils httpUtils;
	@ViewInject(id=R.id.class_file_classname) private TextView nameTextView;
	@Inject private TagService tagService;
	@Inject private TweetService tweetService;
	private RotateImageView rivPlain;
	private TextView tvSend;
	private MyAdapter adapter;
	/**
	 * Created anew on each class-list load and dismissed by MyHandler, which reads this field, so
	 * it must be assigned before loadClassrooms is started.
	 */
	LoadingWindow loadingWindow;//加载动画窗口
	/**
	 * Selected files in grid order: index here equals grid position, and the list size is the
	 * position of the add cell.
	 */
	List<ClassFilePathDTO> filepaths = new ArrayList<ClassFilePathDTO>();
	/**
	 * When non-null, the class picker is hidden and uploads carry forumId and fieldId instead of
	 * classIds.
	 */
	private ForumDTO forumDTO;//讨论区ForumDTO，讨论区选择班级时使用
	private HeaderView headerView;
	private FoxConfirmDialog dialogDeleteWarning;
	@ViewInject(id=R.id.class_name) private View selectClassName;
	private ListDialogAdapter adtClass;//班级对话框适配器
	private classFileDialog dialogClass;//班级对话框
	/**
	 * Shared with adtClass and the dialog; it is only changed in place (clear, addAll, toggling),
	 * so the adapter keeps seeing the same list instance.
	 */
	private List<TagItem> classList = new ArrayList<TagItem>();
	private static final int VIEW_STATE_ERROR = 0;
	private static final int VIEW_STATE_SUCCESS = 1;
	/**
	 * A Handler built with no Looper argument binds to the thread creating the activity, the main
	 * thread, so handleMessage runs on the UI thread.
	 */
	private MyHandler classHandler = new MyHandler(this);
	/**
	 * The header button shows the same exit confirmation as the back key.
	 */
	private HeaderView.OnButtonClickListener buttonClickListener=new HeaderView.OnButtonClickListener() {
		@Override
		public boolean onClick(View view) {
			dialogDeleteWarning.show();
			return true;
		}
	};
	private View.OnClickListener plusClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			upLoadFiles();
		}
	};
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.class_name:
				// A non-empty classList is reused, so the server is queried only until a load
				// succeeds; the loading window is anchored to the clicked view.
				if(!CollectionUtils.isEmpty(classList)){
					dialogClass.show();
				}else{
					loadingWindow = new LoadingWindow(ClassFileFiles.this, v);
					loadingWindow.show();
					loadClassrooms();
				}
				break;
			default:
				break;
			}
		}
	}; 
	
	private AdapterView.OnItemClickListener gridViewClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only the add cell reacts here; file cells are removed through their own delete
			// button. With 3 files, positions 0 to 2 are files and position 3 opens the picker.
			if (position == filepaths.size()) {//选择文件
				getFiles();
			}
			
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_file_files);
		init(savedInstanceState);
	}

	private void init(Bundle savedInstanceState) {
		forumDTO=(ForumDTO) getIntent().getParcelableExtra("key_forum_dto");
		// A forum upload needs no class choice, so the selector row is hidden.
		if(forumDTO!=null){
			selectClassName.setVisibility(View.GONE);
		}
		headerView = new HeaderView(this, ViewType.TWEET_PUB_NOTE);
		headerView.setOnButtonClickListener(buttonClickListener);
		headerView.onCreate(savedInstanceState);

		// The header's rotating image is hidden and its text action becomes the send button.
		rivPlain = headerView.getRivPlain();
		rivPlain.setVisibility(View.GONE);
		tvSend = headerView.getOperateTextView();
		tvSend.setVisibility(View.VISIBLE);
		tvSend.setText(R.string.headerview_right_tv_send);
		tvSend.setOnClickListener(plusClickListener);
		headerView.setTitle(R.string.classfile_tv_file);
		
		// 班级点击事件监听器
		selectClassName.setOnClickListener(clickListener);
		adapter = new MyAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(gridViewClickListener);
		
		dialogDeleteWarning = new FoxConfirmDialog(this, R.string.sys_exit_title,
				R.string.view_tweet_publish_back_warning);
		dialogDeleteWarning.setOnPositiveButtonClickListener(
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setOnNegativeButtonClickListener(
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface paramDialogInterface,
									int paramInt) {
								dialogDeleteWarning.hide();
							}
				});
		
		// Wraps classList directly, so in-place changes appear once notifyDataSetChanged is
		// called.
		adtClass=new ListDialogAdapter(classList,true,this);
	   dialogClass = new classFileDialog(this, adtClass);
	   dialogClass.setOnItemClickListener(dialogItemClickListener);
	   dialogClass.setOnPositiveButtonClickListener(
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramDialogInterface,
								int paramInt) {
							// Shows the joined titles of the selected classes, or the default
							// prompt when none is selected.
							name.setText(getClassName());
						}
			});
	   // Cancelling does nothing, and toggles made in the dialog are already stored in classList,
	   // so they are kept.
	   dialogClass.setOnNegativeButtonClickListener(
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		
	}
	/**
	 * 选择文件
	 */
	private void getFiles() {
		Intent intent = new Intent();
		intent.setClass(this, FileExp.class);
		// Sends the number of files already picked to the picker under "count".
		intent.putExtra("count", filepaths.size());
		startActivityForResult(intent, Constants.REQUEST_TYPE_SELECT_FILE);
	}

	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result is read as a file-picker reply; paths are appended, so earlier picks stay
		// and a path picked twice appears twice.
		if (resultCode == RESULT_OK) {// 选择文件返回
			List<String> list = data.getStringArrayListExtra("list_data");
			if(!CollectionUtils.isEmpty(list)){
				for(String str:list){
					if(!StringUtils.isEmpty(str)){
						ClassFilePathDTO path =new ClassFilePathDTO();
						String suffix=FileUtils.getExt(str);
						File file=new File(str);
						String fileName=file.getName();
						// Strips only the last extension: "notes.v2.pdf" gives name "notes.v2" and
						// suffix from FileUtils.getExt; a name without a dot is kept whole.
						if(fileName.lastIndexOf(".")>-1){
							fileName=fileName.substring(0, fileName.lastIndexOf("."));
						}
						// File.length returns 0 for a path that does not exist.
						long size=file.length();
						path.setPath(str);
						path.setSize(size);
						path.setName(fileName);
						path.setSuffix(suffix);
						// The type only selects the grid icon in MyAdapter.
						path.setType(getFileType(suffix));
						filepaths.add(path);
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}



	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	/**
	 * Runs on an executor thread and fills a local list, so classList is touched only on the UI
	 * thread by MyHandler.
	 */
	private Runnable loadClassroomsTask = new Runnable() {
		
		@Override
		public void run() {
			List<TagItem> classList=new ArrayList<TagItem>();
			List<CCTagDTO>  list=null;
			try {
				// A server failure lands in the catch below and is reported as VIEW_STATE_ERROR.
				list=tagService.loadClassroomsOfTeacher(((AppContext)getApplication()).getHost().getId(), ClassFileFiles.this);
			} catch (HttpException e) {
				e.printStackTrace();
				Message message = classHandler.obtainMessage();
				// The handler ignores obj for errors and only dismisses the loading window.
				message.obj = e.getMessage();
				message.what = VIEW_STATE_ERROR;
				classHandler.sendMessage(message);
				return;
			}
			// When the server returns no classes, the existing list is kept and classHandler only
			// dismisses the loading window.
			if (!CollectionUtils.isEmpty(list)) {
				 for (CCTagDTO ccTagDTO : list) {
					  Tag tag = new Tag();
					  tag.setId(ccTagDTO.getId());
					  // The title concatenates level and name with no separator, e.g. level "Grade
					  // 3" and name "Class 2" give "Grade 3Class 2".
					  tag.setTitle(ccTagDTO.getLevel()+ccTagDTO.getName());
					  classList.add(new TagItem(tag, true));
					}
				 // The new entries are handed to classHandler, which replaces the list on the UI thread.
				 classHandler.sendMessage(classHandler.obtainMessage(VIEW_STATE_SUCCESS, classList));
			} else {
				classHandler.sendEmptyMessage(VIEW_STATE_ERROR);
			}
		}
	};
	private void loadClassrooms() {
		// Keeps the network call off the UI thread; results return only through classHandler.
		AppContext.getInstance().getExecutor().execute(loadClassroomsTask);
	}
	/**
	 * Static, holding the activity weakly, so queued messages do not keep a finished activity
	 * alive.
	 */
	private static class MyHandler extends Handler {

		WeakReference<ClassFileFiles> reference;

		public MyHandler(ClassFileFiles activity) {
			reference = new WeakReference<ClassFileFiles>(activity);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			ClassFileFiles activity = reference.get();
			// Messages arriving after the activity is gone or finishing are dropped.
			if (activity == null || activity.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case VIEW_STATE_ERROR: //加载失败
				activity.loadingWindow.dismiss();
				break;
			case VIEW_STATE_SUCCESS: //加载成功
				activity.loadingWindow.dismiss();
				// Replaced in place rather than reassigned, so adtClass keeps its reference to the
				// same list.
				activity.classList.clear();
				activity.classList.addAll((List<TagItem>) msg.obj);
				activity.dialogClass.notifyDataSetChanged();
				// After a successful load the dialog opens at once, completing the click that
				// started the load.
				activity.dialogClass.show();
				break;
			}
			super.handleMessage(msg);
		}

	}
	/**
	 * 返回键监听事件
	 */
	@Override
	public void onBackPressed() {
		dialogDeleteWarning.show();
	}

	@Override
	protected void onDestroy() {
		// A class list that arrives after this is dropped by classHandler.
		classHandler.reference.clear();
		super.onDestroy();
	}
	
	/**
	 * Joins the selected titles with "、" and cuts the trailing divider: with A and B selected the
	 * result is "A、B"; with none selected, or an empty list, the default prompt string is
	 * returned.
	 */
	private String getClassName(){
		if(!CollectionUtils.isEmpty(classList)){
			StringBuffer classNameBuffer = new StringBuffer();
			for(TagItem tagItem:classList){
				if(tagItem.isSelected()){
					classNameBuffer.append(tagItem.getTitle()).append("、");
				}
			}
			int lastDivider = classNameBuffer.lastIndexOf("、");
			if(lastDivider>-1){
				classNameBuffer = new StringBuffer(classNameBuffer.substring(0, lastDivider));
			}
			if(!StringUtils.isEmpty(classNameBuffer.toString())){
				return classNameBuffer.toString();
			}
		}
		return getString(R.string.classfile_select_class);
	}
	
	private AdapterView.OnItemClickListener dialogItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Each tap flips one class's selection; nothing is applied until the positive button.
			if(classList.get(position).isSelected()){
				classList.get(position).setSelected(false);
			}else{
				classList.get(position).setSelected(true);
			}
			dialogClass.notifyDataSetChanged();
		}
	};
	
	

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra cell for the add button after the files.
			return filepaths.size()+1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			if (position ==filepaths.size()) {
				view = View.inflate(ClassFileFiles.this, R.layout.item_published_grida, null);
				ImageView iv = (ImageView) view.findViewById(R.id.item_grida_image);
				iv.setVisibility(View.GONE);
				TextView tv = (TextView) view.findViewById(R.id.btn_add_picture);
				tv.setVisibility(View.VISIBLE);
				tv.setText(getString(R.string.add_member));
				// When nine files are listed (add cell at position 9) the add label is hidden; the
				// cell itself stays in the grid.
				if (position == 9) {
					tv.setVisibility(View.GONE);
				}
			} else {
				view = View.inflate(ClassFileFiles.this, R.layout.item_class_file_files, null);
				ImageView delete = (ImageView) view.findViewById(R.id.item_grida_bt_delete);
				ImageView image = (ImageView) view.findViewById(R.id.item_grida_image);
				TextView name = (TextView) view.findViewById(R.id.item_grida_tv_name);
				TextView size = (TextView) view.findViewById(R.id.item_grida_tv_size);
				// Default icon, replaced below according to the file type.
				image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_addpic_unfocused));
				name.setText(filepaths.get(position).getName()+"."+filepaths.get(position).getSuffix());
				size.setText(FileUtils.formatFileSize(filepaths.get(position).getSize()));
				delete.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Removal shifts later files down one position; the refresh rebinds every
						// cell so each delete button captures its new position.
						filepaths.remove(position);
						adapter.notifyDataSetChanged();
					}
					
				});
				// LINK and any other type fall through to the unknown-file icon.
				if(filepaths.get(position).getType()==Type.DOC){
					image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_file_doc));
				}else if(filepaths.get(position).getType()==Type.PPT){
					image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_file_ppt));
				}else if(filepaths.get(position).getType()==Type.TXT){
					image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_file_txt));
				}else if(filepaths.get(position).getType()==Type.XLS){
					image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_file_excel));
				}else if(filepaths.get(position).getType()==Type.ZIP){
					image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_file_rar));
				}else if(filepaths.get(position).getType()==Type.PNG){
					image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_file_image));
				}else if(filepaths.get(position).getType()==Type.VIDEO){
					image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_files_vedio));
				}else if(filepaths.get(position).getType()==Type.PDF){
					image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_file_pdf));
				}else{
					image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.file_icon_unknow));
				}
			}
			return view;
		}

	}
	
	/**
	 * 
	 * getFileType:(获取文件类型).
	 *
	 * @param suffix 文件后缀
	 */
	private Type getFileType(String suffix){
		// Compares case-insensitively, so "JPG" gives PNG; any suffix not listed, including an
		// empty one, gives LINK.
		Type type;
		if("pdf".equalsIgnoreCase(suffix)){
			type=Type.PDF;
		}else if("ppt".equalsIgnoreCase(suffix)||"pptx".equalsIgnoreCase(suffix)){//ppt
			type=Type.PPT;
		}else if("xls".equalsIgnoreCase(suffix)||"xlsx".equalsIgnoreCase(suffix)){//xls
			type=Type.XLS;
			
		}else if("doc".equalsIgnoreCase(suffix)||"docx".equalsIgnoreCase(suffix)){//doc
			type=Type.DOC;
			
			
		}else if("txt".equalsIgnoreCase(suffix)){//txt
			type=Type.TXT;
		}else if("rar".equalsIgnoreCase(suffix)||"zip".equalsIgnoreCase(suffix)){//zip
			type=Type.ZIP;
		}else if("png".equalsIgnoreCase(suffix)||"gif".equalsIgnoreCase(suffix)||"bmp".equalsIgnoreCase(suffix)||"jpg".equalsIgnoreCase(suffix)||"jpeg".equalsIgnoreCase(suffix)){//image
			type=Type.PNG;
		}else if("mp3".equalsIgnoreCase(suffix)||"mp4".equalsIgnoreCase(suffix)||"wav".equalsIgnoreCase(suffix)||"avi".equalsIgnoreCase(suffix)||"mov".equalsIgnoreCase(suffix)
			||"amv".equalsIgnoreCase(suffix)||"dmv".equalsIgnoreCase(suffix)||"wmv".equalsIgnoreCase(suffix)||"rmvb".equalsIgnoreCase(suffix)||"rm".equalsIgnoreCase(suffix)
			||"3gp".equalsIgnoreCase(suffix)){//video
			type=Type.VIDEO;
		}else{
			type=Type.LINK;
		}
		return type;
	}
	/**
	 * 
	 * upLoadFiles:(文件上传).
	 *
	 */
	private void upLoadFiles(){
		// Stops with a warning when no file is selected.
		if(isCanUpload()){
			for(ClassFilePathDTO classFilePathDTO:filepaths){
				// Each file becomes its own DTO with a random UUID id, so two picks of the same
				// path give two separate uploads.
				ClassFileDTO dto=new ClassFileDTO();
				dto.setUrl(Constants.buildUpLoadFileUrl(httpUtils.getHost()+"xiaoxun/", AppContext.getInstance().getHost().getId()));
				dto.setFilePath(classFilePathDTO.getPath());
				dto.setAction("upload");
				dto.setResName(classFilePathDTO.getName());
				dto.setSuffix(classFilePathDTO.getSuffix());
				dto.setId(UUID.randomUUID().toString());
				dto.setSize(classFilePathDTO.getSize());
				dto.setFileType(0);
				dto.setUid(AppContext.getInstance().getHost().getId());
				Map<String, Object> paramas=new HashMap<String, Object>();
				paramas.put("uid", AppContext.getInstance().getHost().getId());
				//讨论区上传时添加forumId和fieldId，否则添加选中的classIds
				if(forumDTO!=null){
					paramas.put("forumId", forumDTO.getId());
					paramas.put("fieldId", forumDTO.getFieldId());
					dto.setUrl(Constants.buildUpLoadGroupFileUrl(httpUtils.getHost()+"xiaoxun/", AppContext.getInstance().getHost().getId(),forumDTO.getId(),forumDTO.getFieldId()));
				}else{
					// getClassIds returns an empty string when no class or every class is
					// selected, so classIds is only sent for a partial selection.
					if(!"".equals(getClassIds())){
						paramas.put("classIds", getClassIds());
					}
					dto.setUrl(Constants.buildUpLoadFileUrl(httpUtils.getHost()+"xiaoxun/", AppContext.getInstance().getHost().getId()));
				}
				dto.setParamas(paramas);
				// Each DTO is handed off here; this screen then opens ClassFilesDown and finishes
				// without watching the uploads.
				AppContext.getInstance().getRemoteManager().remoteLoad(dto);
			}
			Intent intent=new Intent();
			intent.setClass(ClassFileFiles.this, ClassFilesDown.class);
			startActivity(intent);
			finish();
		}
	}
	private boolean isCanUpload(){
		if(filepaths.size()==0){
			FoxToast.showWarning(this, R.string.classfile_select_no, Toast.LENGTH_SHORT);
			return false;
		}else{
			// Disables the header's rotating image once the upload is allowed to proceed.
			headerView.getRivPlain().setEnabled(false);
			return true;//可以上传文件
		}
	}
	
	/**
	 * 
	 * getClassIds:(获取班级id).
	 *
	 * @return 选中部分班级时返回逗号分隔的班级id，否则返回空字符串
	 */
	private String getClassIds(){
		// Counts selections to tell a partial choice from none or all.
		int selectNum=0;
		StringBuffer classIds=new StringBuffer();
		String str="";
		for(TagItem item:this.classList){
			if(item.isSelected()){
				classIds.append(item.getId()).append(",");
				selectNum++;
			}
		}
		// With 3 classes and ids 5 and 8 selected, the buffer "5,8," becomes "5,8"; selecting 0 or
		// all 3 leaves the empty string.
		if(selectNum!=classList.size()&&selectNum!=0){
			int lastDivider = classIds.lastIndexOf(",");
			if(lastDivider>-1){
				str=classIds.substring(0, lastDivider).toString();
			}
		}
		return str;
	}

}
