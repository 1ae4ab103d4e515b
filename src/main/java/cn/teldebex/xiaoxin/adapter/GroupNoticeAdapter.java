/*
 * Binds a list of group notices to list rows, each showing the date, the name, the title and the
 * content with emoticons, plus an optional delete button, a picture gallery and a stack of file or
 * link rows. getView splits each notice's attachments by type into pictures and other attachments.
 * It loads picture bitmaps through BitmapManager from URLs built on httpUtils' host, and it
 * inflates one row per other attachment. Taps are passed outward: delete taps go to
 * OnItemDeleteClickedListener with the row position, and gallery, link and file taps go to the
 * OnActionListener given to the constructor. getCount reads the list passed in, so the adapter
 * shows whatever that same list object holds.
 */
package cn.teldebex.xiaoxin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorrolor.foxui.menu.gallery.GoogleGallery;
import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.model.GroupNoticeListModel;
import cn.teldebex.xiaoxin.manager.dto.AttachmentDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.TweetItem;
import cn.teldebex.xiaoxin.utils.EmotionUtils;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class GroupNoticeAdapter extends BaseAdapter{
	private Context context;
	private BitmapManager bitmapManager;
	private List<GroupNoticeListModel> list;
	private HttpUtils httpUtils;
    private ImageSpanUtils imageSpanUtils;
    /**
     * Applied to every row's delete button on each bind, so all rows either show it or hide it
     * together.
     */
    private boolean canDeleteItem;
    private OnItemDeleteClickedListener onDeleteListener;

	public GroupNoticeAdapter(Context context,
			BitmapManager bitmapManager, List<GroupNoticeListModel> list,
			HttpUtils httpUtils, OnActionListener actionListener, boolean canDelete,
            OnItemDeleteClickedListener deleteListener) {
		this.context = context;
		this.bitmapManager = bitmapManager;
		this.list = list;
		this.httpUtils = httpUtils;
		this.actionListener = actionListener;
        // Built once and reused for every row; both size arguments come from the same medium
        // emoticon dimension.
        imageSpanUtils = new ImageSpanUtils(context, EmotionUtils.getEmotionTags(),
                EmotionUtils.getEmotionNames(),
                context.getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_medium),
                context.getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_medium));
        this.canDeleteItem = canDelete;
        this.onDeleteListener = deleteListener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return 0;
	}

	@Override
	public long getItemId(final int position) {
		// The position doubles as the id, so an id follows the slot rather than the notice when
		// the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ContentHolder holder = null;
		// View-holder pattern: a row is inflated and its views looked up only once, then the
		// holder rides in the tag. A recycled row keeps its old content, so every view below must
		// be reset on each bind or stale data from another notice shows.
		if(convertView == null){
			convertView = View.inflate(context, R.layout.group_notice_item, null);
			holder = new ContentHolder();
			holder.ggPictures = (GoogleGallery) convertView
					.findViewById(R.id.pictures);
			holder.llAttachments = (LinearLayout) convertView
					.findViewById(R.id.attachments);
			holder.rlPictureGallery = (RelativeLayout) convertView
					.findViewById(R.id.gallery_ll);
			holder.content = (TextView) convertView
					.findViewById(R.id.content);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.btnDelete = (TextView) convertView.findViewById(R.id.btn_group_item_delete);
			convertView.setTag(holder);
		}else{
			holder = (ContentHolder) convertView.getTag();
		}
        // Set on every bind because a recycled row may come from a time when the flag was read
        // differently.
        holder.btnDelete.setVisibility(canDeleteItem ? View.VISIBLE : View.GONE);
        // A fresh listener is attached on each bind so the captured position is this row's; a
        // recycled row keeping its old listener would report the wrong notice.
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onDeleteListener != null) {
                    onDeleteListener.OnItemDeleteClicked(position);
                }
            }
        });
		
		GroupNoticeListModel notice = list.get(position);

        // The dateline is scaled by 1000 to milliseconds. The long literal keeps the product from
        // overflowing: 1,500,000,000 × 1000 is far past the int maximum of about 2.1 billion.
        String dateStr = DateUtils.getDateToStr(notice.getDateline() * 1000L);
		holder.date.setText(dateStr);
        holder.content.setText(notice.getContent());
		holder.name.setText(notice.getName());
        holder.title.setText(notice.getTitle());

        // setImgTextView replaces the plain text with emoticon spans. Empty or null content is
        // cleared explicitly so a recycled row shows nothing.
        if(!StringUtils.isEmpty(notice.getContent())) {
            imageSpanUtils.setImgTextView(holder.content, notice.getContent());
        } else {
            holder.content.setText("");
        }

		List<AttachmentDTO> picturesModels = new ArrayList<AttachmentDTO>();
		List<AttachmentDTO> attachModels = new ArrayList<AttachmentDTO>();
		// removeAllViews drops attachment rows left over from the notice this recycled view showed
		// before.
		if (CollectionUtils.isEmpty(notice.getAttachmentList())) {
			holder.rlPictureGallery.setVisibility(View.GONE);
			holder.llAttachments.setVisibility(View.VISIBLE);
			holder.llAttachments.removeAllViews();
		}else{
			for (int i = 0; i < notice.getAttachmentList().size(); i++) {
				// Only the exact type "image" goes to the gallery. Every other type, null
				// included, becomes an attachment row, and both lists keep the server's order.
				if("image".equals(notice.getAttachmentList().get(i).getType())){
					picturesModels.add(notice.getAttachmentList().get(i));
				}else{
					attachModels.add(notice.getAttachmentList().get(i));
				}
			}
		}
		
		if (CollectionUtils.isEmpty(picturesModels)) {
			holder.rlPictureGallery.setVisibility(View.GONE);
		}else{
			holder.rlPictureGallery.setVisibility(View.VISIBLE);
			// The loop walks the gallery's fixed child slots, not the pictures. With six slots and
			// two pictures, slots 0 and 1 show images and slots 2 to 5 are hidden.
			for (int i = 0; i < holder.ggPictures.getChildCount(); i++) {
				ImageView view = (ImageView) holder.ggPictures.getChildAt(i);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);

				// A final copy of i for the listener. The slot index equals the picture's index in
				// picturesModels, so the receiver can select the tapped image.
				final int pictureIndex = i;
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (actionListener == null) {
							return;
						}
						// The descriptor lists are rebuilt at tap time. With
						// excludeFieldsWithoutExposeAnnotation, Gson writes only fields marked
						// @Expose. The second JSON uses the original-image descriptors, so the
						// receiver gets a middle-size list and an original list in the same order.
						Gson gson = new GsonBuilder()
								.excludeFieldsWithoutExposeAnnotation().create();
						actionListener.onGalleryItemClicked(pictureIndex,
								gson.toJson(toFoxBitmap(picturesModels)),
								gson.toJson(toOrigFoxBitmap(picturesModels)));
					}
				});

				// A lone picture is loaded at middle size with isThumb false. Several pictures use
				// the smaller thumbnail URLs instead.
				if (picturesModels.size() == 1) {
					if (i == 0) {
						view.setVisibility(View.VISIBLE);
						setCacheImage(view,
								toFoxBitmap(picturesModels).get(i), false);
					} else {
						view.setVisibility(View.GONE);
					}
				} else {
					if (i < picturesModels.size()) {
						view.setVisibility(View.VISIBLE);
						setCacheImage(view,
								toThumbFoxBitmap(picturesModels).get(i), true);
					} else {
						view.setVisibility(View.GONE);
					}
				}

			}
		}
		
		if (CollectionUtils.isEmpty(attachModels)) {
			holder.llAttachments.setVisibility(View.GONE);
		}else{
			holder.llAttachments.setVisibility(View.VISIBLE);
			holder.llAttachments.removeAllViews();
			// isLast sets the row's bottom margin in createAttachmentView, so only the gaps
			// between rows get spacing.
			for (int i = 0; i < attachModels.size(); i++) {
				boolean isLast;
				if (i == attachModels.size() - 1) {
					// 最后一个
					isLast = true;
				} else {
					isLast = false;
				}
				holder.llAttachments.addView(createAttachmentView(attachModels
						.get(i).toAttachment(), isLast));
			}
		}
		return convertView;
	}
	
	/**
	 * Matches the suffix case-insensitively. A null or unlisted suffix falls through to ZIP,
	 * because equalsIgnoreCase returns false for null.
	 */
	private Attachment.Type getFileType(String suffix) {
        if ("pdf".equalsIgnoreCase(suffix)) {
            return Attachment.Type.PDF;
        } else if ("ppt".equalsIgnoreCase(suffix) || "pptx".equalsIgnoreCase(suffix)) {
            return Attachment.Type.PPT;
        } else if ("xls".equalsIgnoreCase(suffix) || "xlsx".equalsIgnoreCase(suffix)) {
            return Attachment.Type.XLS;
        } else if ("doc".equalsIgnoreCase(suffix) || "docx".equalsIgnoreCase(suffix)) {
            return Attachment.Type.DOC;
        } else if ("txt".equalsIgnoreCase(suffix)) {
            return Attachment.Type.TXT;
        } else if ("rar".equalsIgnoreCase(suffix) || "zip".equalsIgnoreCase(suffix)) {
            return Attachment.Type.ZIP;
        } else if ("png".equalsIgnoreCase(suffix) || "gif".equalsIgnoreCase(suffix) || "bmp".equalsIgnoreCase(suffix)
                || "jpg".equalsIgnoreCase(suffix) || "jpeg".equalsIgnoreCase(suffix)) {
            return Attachment.Type.PNG;
        } else if ("mp3".equalsIgnoreCase(suffix) || "mp4".equalsIgnoreCase(suffix) || "wav".equalsIgnoreCase(suffix)
                || "avi".equalsIgnoreCase(suffix) || "mov".equalsIgnoreCase(suffix) || "amv".equalsIgnoreCase(suffix)
                || "dmv".equalsIgnoreCase(suffix) || "wmv".equalsIgnoreCase(suffix) || "rmvb".equalsIgnoreCase(suffix)
                || "rm".equalsIgnoreCase(suffix) || "3gp".equalsIgnoreCase(suffix)) {
            return Attachment.Type.VIDEO;
        } else {
            return Attachment.Type.ZIP;
        }
    }
	
	/**
	 * Inflates one attachment row: the title is the attachment's text and the icon depends on its
	 * kind. Link or file taps go to actionListener.
	 */
	private View createAttachmentView(final Attachment attachment, boolean isLast) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.item_attachment, null);
        ImageView icon = (ImageView) convertView.findViewById(R.id.item_tweet_attachment_icon);
        TextView tvTitle = (TextView) convertView.findViewById(R.id.item_tweet_attachment_title);
        tvTitle.setText(attachment.getText());
        
        // A link is recognised by the attachment's own type and checked before the suffix. A
        // suffix that maps to PNG or VIDEO sets no icon here, so the layout's own background for
        // the icon stays.
        if (attachment.getType() == Attachment.Type.LINK) {
            icon.setBackgroundResource(R.drawable.icon_link_green);
        }else if(getFileType(attachment.getSuffix()) == Attachment.Type.DOC){
        	icon.setBackgroundResource(R.drawable.icon_file_doc);
        }else if(getFileType(attachment.getSuffix()) == Attachment.Type.PPT){
        	icon.setBackgroundResource(R.drawable.icon_file_ppt);
        }else if(getFileType(attachment.getSuffix()) == Attachment.Type.XLS){
        	icon.setBackgroundResource(R.drawable.icon_file_xls);
        }else if(getFileType(attachment.getSuffix()) == Attachment.Type.TXT){
        	icon.setBackgroundResource(R.drawable.icon_file_txt);
        }else if(getFileType(attachment.getSuffix()) == Attachment.Type.ZIP){
        	icon.setBackgroundResource(R.drawable.icon_file_rar);
        }
        if (attachment.getType() == Attachment.Type.LINK) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onLinkButtonClicked(attachment);
                    }
                }
            });
        }else{
        	convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onFileButtonClicked(attachment);
                    }
				}
			});
        }
        // Inflating with a null parent normally leaves the view without layout params. In that
        // case, full-width, wrap-height LinearLayout params are created, since the row goes into a
        // LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) convertView.getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        // Adds the small padding under every row except the last, so the stack ends flush.
        if (!isLast) {
            params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.padding_small);
        } else {
            params.bottomMargin = 0;
        }

        convertView.setLayoutParams(params);
        return convertView;
    }
	
    /**
     * Thumbnail descriptors for multi-picture galleries: the URL is img_thumb/<id> under the host.
     * Each keeps the thumbnail file path and thumbSuffix, and the download state is reset to 0.
     */
    private List<FoxBitmap> toThumbFoxBitmap(List<AttachmentDTO> list) {
        List<FoxBitmap> bitmaps = new ArrayList<FoxBitmap>();

        for (AttachmentDTO attachment : list) {
            FoxBitmap foxBitmap = new FoxBitmap();
            foxBitmap.setDownloadState(0);
            foxBitmap.setId(attachment.getId());
            foxBitmap.setFilePath(Constants.buildThumbPicturePath());
            foxBitmap.setUrl(httpUtils.getHost() + "xiaoxun/resource/view/img_thumb/"
                    + attachment.getId());
            foxBitmap.setResName(attachment.getResName());
            foxBitmap.setResPath(attachment.getResPath());
            foxBitmap.setThumbSuffix(attachment.getThumbSuffix());
            bitmaps.add(foxBitmap);
        }

        return bitmaps;
    }

    /**
     * Same img_thumb endpoint as the thumbnails, but with size=middle and the regular picture
     * path. Used for single pictures and for the first JSON list on gallery taps.
     */
    private List<FoxBitmap> toFoxBitmap(List<AttachmentDTO> list) {
        List<FoxBitmap> bitmaps = new ArrayList<FoxBitmap>();

        for (AttachmentDTO attachment : list) {
            FoxBitmap foxBitmap = new FoxBitmap();
            foxBitmap.setDownloadState(0);
            foxBitmap.setId(attachment.getId());
            foxBitmap.setFilePath(Constants.buildPicturePath());
            foxBitmap.setUrl(httpUtils.getHost() + "xiaoxun/resource/view/img_thumb/"
                    + attachment.getId() + "?size=middle");
            foxBitmap.setResName(attachment.getResName());
            foxBitmap.setResPath(attachment.getResPath());
            foxBitmap.setThumbSuffix(attachment.getThumbSuffix());
            bitmaps.add(foxBitmap);
        }

        return bitmaps;
    }

    /**
     * Full-size descriptors use the img_src endpoint and the origin picture path. They carry
     * resSuffix where the other two builders carry thumbSuffix.
     */
    private List<FoxBitmap> toOrigFoxBitmap(List<AttachmentDTO> list) {
        List<FoxBitmap> bitmaps = new ArrayList<FoxBitmap>();

        for (AttachmentDTO attachment : list) {
            FoxBitmap foxBitmap = new FoxBitmap();
            foxBitmap.setDownloadState(0);
            foxBitmap.setId(attachment.getId());
            foxBitmap.setFilePath(Constants.buildOriginPicturePath());
            foxBitmap.setUrl(httpUtils.getHost() + "xiaoxun/resource/view/img_src/"
                    + attachment.getId());
            foxBitmap.setResName(attachment.getResName());
            foxBitmap.setResPath(attachment.getResPath());
            foxBitmap.setResSuffix(attachment.getResSuffix());
            bitmaps.add(foxBitmap);
        }

        return bitmaps;
    }
    
    /**
     * isThumb picks which Constants URL builder runs against the host plus "xiaoxun/". The file
     * path and id from the descriptor go to loadBitmap along with the target view.
     */
    public void setCacheImage(ImageView view, FoxBitmap foxBitmap,
            boolean isThumb) {
        // 设置缓存图片
        if (isThumb) {
            bitmapManager.loadBitmap(Constants.buildThumbPictureUrl(
                    httpUtils.getHost() + "xiaoxun/", foxBitmap),
                    foxBitmap.getFilePath(), foxBitmap.getId(), view);
        } else {
            bitmapManager.loadBitmap(Constants.buildPictureUrl(
                    httpUtils.getHost() + "xiaoxun/", foxBitmap),
                    foxBitmap.getFilePath(), foxBitmap.getId(), view);
        }
    }

    /**
     * Set only through the constructor; may be null, which the attachment and gallery clicks check for.
     */
    OnActionListener actionListener;

    /**
     * Callbacks for row actions. Within this adapter, only onLinkButtonClicked,
     * onFileButtonClicked and onGalleryItemClicked are ever invoked.
     */
    public interface OnActionListener {
        void onTweetClicked(TweetItem tweetItem, int position);

        void onOperationsShow(TweetItem tweetItem, int position);

        void onVoteButtonClicked(String voteId, String optionId, TweetItem tweetItem, int position);

        void onPlayButtonClicked(TweetItem tweetItem, int position);

        void onStartPlayButtonClicked(TweetItem tweetItem, int position);

        void onPauseButtonClicked(TweetItem tweetItem, int position);

        void onLinkButtonClicked(Attachment attachment);

        void onFileButtonClicked(Attachment attachment);

        void onGalleryItemClicked(int index, String pictures, String origPictures);
    }

    public void setOnActionListener(OnActionListener onActionListener) {}

    public interface OnItemShowListener {
        void onItemShow(ContentHolder holder, TweetItem tweetItem, int position);
    }

    public void setOnItemShowListener(OnItemShowListener onItemShowListener) {}

    /**
     * Per-row cache of the views getView fills. It is stored as the row view's tag and reused when
     * Android recycles the row.
     */
    public static class ContentHolder {
        public GoogleGallery ggPictures;
        public LinearLayout llAttachments;
        public RelativeLayout rlPictureGallery;
        public TextView content;
        public TextView name;
        public TextView date;
        public TextView title;
        public TextView btnDelete;
    }

    /**
     * Receives the position of the row whose delete button was tapped. The callback only fires
     * when a listener was passed to the constructor.
     */
    public interface OnItemDeleteClickedListener {
        public void OnItemDeleteClicked(int postion);
    }
}
