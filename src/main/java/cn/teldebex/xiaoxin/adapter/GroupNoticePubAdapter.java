/*
 * Shows a grid for composing a notice: first the decoded pictures held in Bimp's static lists,
 * then the attached files in filesList, then one trailing add cell. update() starts loading(),
 * which decodes on a pool thread each path in Bimp.drr from index Bimp.max onward. It hands the
 * results to the handler, which refreshes the grid, shows failure toasts and finally dismisses the
 * loading window. Bimp.bmp, Bimp.drr and Bimp.max are shared static state, so picture cell
 * positions line up with Bimp.drr indices and a deletion must cut every list at the same index.
 */
package cn.teldebex.xiaoxin.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.ClassFilePathDTO;
import cn.teldebex.xiaoxin.widget.FoxToast;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.elrazo.multiselectalbum.AlbumFileUtils;
import com.elrazo.multiselectalbum.Bimp;
import com.elrazo.multiselectalbum.LoadingWindow;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

public class GroupNoticePubAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<ClassFilePathDTO> filesList;
	private int selectedPosition = -1;// 选中的位置
	private boolean shape;
	private LoadingWindow mLoading;
	/**
	 * Values for action; only the album value shows the loading window in update() and dismisses
	 * it when loading completes.
	 */
	public final static int CAMERA_ACTION_FLAG=0;
	public final static int ALBUM_ACTION_FLAG=1;
	private int action=ALBUM_ACTION_FLAG;
	/**
	 * Message what codes sent from the loading thread to handler: sucessed refreshes the grid,
	 * failed carries the unreadable path in obj for a toast, and completed ends the load.
	 */
	private final int sucessed = 1;
	private final int failed = -1;
	private final int completed = 2;
	/**
	 * The shared AsyncTask pool runs loading(), so decoding, rotating and saving happen off the
	 * thread that owns the views.
	 */
	private Executor exec = AsyncTask.THREAD_POOL_EXECUTOR;

	public GroupNoticePubAdapter(Activity context,List<ClassFilePathDTO> filesList) {
		this.context = context;
		this.filesList=filesList;
		inflater = LayoutInflater.from(context);
		// The window is anchored to the activity's decor view, which is why the constructor needs
		// an Activity and not any Context.
		mLoading = new LoadingWindow(context, context.getWindow().getDecorView());
	}

	public boolean isShape() {
		return shape;
	}

	public void setShape(boolean shape) {
		this.shape = shape;
	}

	/**
	 * Call after appending paths to Bimp.drr; with the camera action no loading window appears,
	 * but decoding still runs.
	 */
	public void update() {
		if (action == ALBUM_ACTION_FLAG) {
			mLoading.show();
		}
		loading();
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getCount() {
		// One extra cell for the add button. Example: 2 pictures and 3 files give 6 cells, with
		// 0–1 the pictures, 2–4 files 0–2, and 5 the add cell.
		return (Bimp.bmp.size() + filesList.size()) + 1;
	}

	public Object getItem(int arg0) {

		return null;
	}

	public long getItemId(int arg0) {

		return 0;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	
	
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// The last position is the add cell; like every cell here it is inflated fresh, because
		// convertView is never reused.
		if (position == (filesList.size() + Bimp.bmp.size())) {
			convertView = android.view.View.inflate(context, R.layout.item_published_grida, null);
			ImageView image = (ImageView) convertView.findViewById(R.id.item_grida_image);
			image.setVisibility(View.GONE);
			TextView btnAdd = (TextView)convertView.findViewById(R.id.btn_add_picture);
			btnAdd.setVisibility(View.VISIBLE);
			// At position 9 the grid already holds nine items, so the add button is hidden and no
			// more can be added from it.
			if (position == 9) {
				btnAdd.setVisibility(View.GONE);
			}
		} else {
			convertView = android.view.View.inflate(context, R.layout.item_class_file_files, null);
			ImageView deleteImageView = (ImageView) convertView.findViewById(R.id.item_grida_bt_delete);
			ImageView icon = (ImageView) convertView.findViewById(R.id.item_grida_image);
			TextView name=(TextView)convertView.findViewById(R.id.item_grida_tv_name);
			TextView size=(TextView)convertView.findViewById(R.id.item_grida_tv_size);
			icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_addpic_unfocused));
			
			// Picture cells come first; the label is the text after the last slash of the matching
			// Bimp.drr path, shown only when that path exists and has a slash.
			if (position < Bimp.bmp.size()) {
				name.setVisibility(View.GONE);
				icon.setImageBitmap(Bimp.bmp.get(position));
				if(position<Bimp.drr.size()&&Bimp.drr.get(position).lastIndexOf("/")!=-1){
					name.setText(Bimp.drr.get(position).substring(Bimp.drr.get(position).lastIndexOf("/")+1));
					name.setVisibility(View.VISIBLE);
				}
				deleteImageView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// All three lists are cut at the same index to keep them aligned, and
						// Bimp.max drops by one so loading() still treats every remaining path as
						// done. Example: "/a/IMG_1.jpg" gives base name "IMG_1", and "IMG_1.JPEG"
						// is passed to delFile.
						String baseName = Bimp.drr.get(position).substring(
								Bimp.drr.get(position).lastIndexOf("/") + 1,
								Bimp.drr.get(position).lastIndexOf("."));
						Bimp.bmp.remove(position);
						Bimp.drr.remove(position);
						Bimp.pubPicPaths.remove(position);
						AlbumFileUtils.delFile(baseName + ".JPEG");
						Bimp.max -= 1;
						notifyDataSetChanged();
					}
				});
			}else{
				deleteImageView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// File cells follow the pictures; with 2 pictures, position 3 removes
						// filesList entry 1.
						filesList.remove((position-Bimp.bmp.size()));
						notifyDataSetChanged();
					}
				});
				
				// The icon is picked by attachment type; any type not listed gets the unknown-file
				// icon.
				if(filesList.get(position-Bimp.bmp.size()).getType()==Attachment.Type.DOC){
					
					icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_file_doc));
				}else if(filesList.get(position-Bimp.bmp.size()).getType()==Attachment.Type.PPT){
					icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_file_ppt));
				}else if(filesList.get(position-Bimp.bmp.size()).getType()==Attachment.Type.TXT){
					icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_file_txt));
				}else if(filesList.get(position-Bimp.bmp.size()).getType()==Attachment.Type.XLS){
					icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_file_excel));
				}else if(filesList.get(position-Bimp.bmp.size()).getType()==Attachment.Type.ZIP){
					icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_file_rar));
				}else if(filesList.get(position-Bimp.bmp.size()).getType()==Attachment.Type.PNG){
					icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_file_image));
				}else if(filesList.get(position-Bimp.bmp.size()).getType()==Attachment.Type.VIDEO){
					icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_files_vedio));
				}else if(filesList.get(position-Bimp.bmp.size()).getType()==Attachment.Type.PDF){
					icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_file_pdf));
				}else{
					icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.file_icon_unknow));
				}
				// The label is name, then ".", then suffix when a suffix exists, the bare name
				// otherwise, and hidden when the name is empty.
				if(!StringUtils.isEmpty(filesList.get(position - Bimp.bmp.size()).getName())){
					name.setVisibility(View.VISIBLE);
					if(!StringUtils.isEmpty(filesList.get(position - Bimp.bmp.size()).getSuffix())){
						name.setText(filesList.get(position - Bimp.bmp.size()).getName()+"."+filesList.get(position - Bimp.bmp.size()).getSuffix());
					}else{
						name.setText(filesList.get(position - Bimp.bmp.size()).getName());
					}
				}else{
					name.setVisibility(View.GONE);
				}
				
			}
		}

		return convertView;
	}

	public void loading() {
		
		exec.execute(new Runnable() {
			public void run() {
				// Bimp.max counts the paths already decoded, so the loop resumes at the first new
				// path and stops once it catches up with Bimp.drr's size.
				while (Bimp.max != Bimp.drr.size()) {
					String path = "";
					try {
						path = Bimp.drr.get(Bimp.max);
						System.out.println(path);
						Bitmap bm = Bimp.revitionImageSize(path);
						// A failed decode removes the path instead of advancing Bimp.max, so the
						// next path slides into index Bimp.max and the loop still ends.
						if(bm==null){
							Message message = handler.obtainMessage(failed, path);
							message.sendToTarget();
							Bimp.drr.remove(path);
						}else{
							int degree=PhoneUtils.readPictureDegree(path);
							if(degree!=0){
								bm=BitmapUtils.rotateBitmap(bm, degree);
							}
							final Bitmap added = bm;
							// Bimp.bmp is grown only through the handler, on the thread the
							// adapter reads it from, while Bimp.max is advanced here right away.
							handler.post(new Runnable() {
								@Override
								public void run() {
									Bimp.bmp.add(added);
									notifyDataSetChanged();
								}
							});
							// The base name ignores a dot that comes before the last slash:
							// "/a.b/img" gives "img" and "/x/p.jpg" gives "p".
							int nameStart = path.lastIndexOf("/") + 1;
							int nameEnd = path.lastIndexOf(".");
							String baseName = path.substring(nameStart, nameEnd < nameStart ? path.length() : nameEnd);
							// The bitmap is saved under a timestamp name, and Bimp.records maps
							// the original base name to that name.
							String name = "" + System.currentTimeMillis();
							Bimp.records.put(baseName, name);
							AlbumFileUtils.saveBitmap(bm, name);
							Bimp.max += 1;
							Message message = new Message();
							message.what = sucessed;
							handler.sendMessage(message);
							
						}
					} catch (IOException e) {
						Message message = handler.obtainMessage(failed, path);
						message.sendToTarget();
						Bimp.drr.remove(path);
					}
				}
				// Sent once after the loop, even when every path failed.
				Message message = new Message();
				message.what = completed;
				handler.sendMessage(message);
			}
		});
	}

	/**
	 * Built with no Looper argument, so it runs on the thread that creates the adapter, and
	 * messages from loading() are handled there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {// 根据返回的结果，修改状态，这个方法由handler调用
			switch (msg.what) {
			case sucessed:
				notifyDataSetChanged();
				break;
			case failed:
				// The class_picture_unexist string is formatted with the path from msg.obj and
				// shown for 1000 ms.
				String text = String.format(context
						.getString(R.string.class_picture_unexist), msg.obj
						.toString());
				FoxToast.showException(context, text,
						1000);
				break;
			case completed:
				notifyDataSetChanged();
				if (action == ALBUM_ACTION_FLAG) {
					mLoading.dismiss();
				}
				break;
			}
		}
	};

}
