/*
 * An Activity that shows one or more pictures as swipeable full-screen pages, using a picture list
 * passed as JSON in the intent extras. onCreate parses the lists, builds one page view per picture
 * (or a single page for web, chat and avatar images) and wires the pager. showPicture then loads a
 * page's image: once for page 0 during setup, and again each time the pager selects a page. The
 * pages share the picViews, pictures and orignPictures lists by index, together with the
 * downloadPath and saveView fields. A long press opens a dialog that saves the pressed view to
 * storage, and the view-original button loads the full-size picture for the current page.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ListDialogAdapter;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.GetBitmapFromCacheTask;
import cn.teldebex.xiaoxin.dialog.FoxListViewDialog;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.utils.EmotionUtils;
import cn.teldebex.xiaoxin.widget.FoxToast;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.elrazo.multiselectalbum.Bimp;
import com.tencent.stat.StatService;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.HackyViewPager;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryView extends FoxIocActivity {
    public static final String TAG = "Clover-GalleryView";

    private AppContext appContext;

    /**
     * Parsed from the "key_picture" extra; its indexes line up with picViews and orignPictures, so
     * position N in any of them means the same picture.
     */
    private List<FoxBitmap> pictures;

    /**
     * Parallel to pictures by position; when the extra is not JSON this stays null and the
     * view-original button is hidden from the start.
     */
    private List<FoxBitmap> orignPictures;
    /**
     * One inflated page per picture, created up front; the pager adapter only hands out these same
     * instances, so this list is its whole data set.
     */
    private List<View> picViews;

    @ViewInject(id = R.id.view_picture_viewer_pager)
    private HackyViewPager pagerPictures;

    @ViewInject(id = R.id.view_picture_index_tip)
    private TextView indexTips;

    @ViewInject(id = R.id.view_picture_view_original)
    private TextView viewOrign;

    private GetBitmapFromCacheTask mTask;

    private PicturePagerAdapter adtPictures;

    private FoxListViewDialog dialog;
    /**
     * Holds a single save entry; the click handler ignores the clicked position, so any entry
     * triggers a save.
     */
    private List<TagItem> operationsList = new ArrayList<TagItem>();

    private String picCacheUrl;

    private ListDialogAdapter dialogAdapter;

    /**
     * Overwritten by every showPicture call, so it always holds the URL of the most recently shown
     * page rather than the current page.
     */
    private String downloadPath;

    @Inject
    private HttpUtils httpUtils;

    @ViewInject(id = R.anim.circle)
    private Animation animCircle;

    private BitmapManager bitmapManager;

    private SharedPreferenceUtils prefer;

    private String orginPicJson;

    /**
     * Source address for WEB_PIC and CHAT_PIC pages, taken from the "key_url" extra.
     */
    private String url;

    /**
     * Local file tried first for CHAT_PIC before falling back to url.
     */
    private String picPath;

    // 头像所属用户ID
    private String uid;

    /**
     * Matched against the "key_picture_download_type" extra to pick where a page's image comes
     * from.
     */
    public enum GalleryType {
        PICTURE, ATTACHEMENT, CHAT_PIC, WEB_PIC, AVATAR;

        /**
         * Lower-cased name, e.g. CHAT_PIC gives "chat_pic"; getByName compares against this form,
         * so the extra must be lower-case to match.
         */
        public String toString() {
            return name().toLowerCase();
        }

        /**
         * Returns null for an empty or unknown name; showPicture treats null the same as PICTURE.
         */
        public static GalleryType getByName(String name) {
            if (StringUtils.isEmpty(name)) {
                return null;
            }
            for (GalleryType type : GalleryType.values()) {
                if (type.toString().equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_picture_viewer);
        appContext = (AppContext) getApplication();

        prefer = AppContext.getSharedPreferenceUtils();

        bitmapManager = appContext.getBitmapManager();
        Intent intent = getIntent();
        String picJson = intent.getExtras().getString("key_picture");
        orginPicJson = intent.getStringExtra("key_orgin_picture");
        String type = intent.getExtras().getString("key_picture_download_type");
        url = intent.getStringExtra("key_url");
        picPath = intent.getStringExtra("key_picture_path");
        uid = intent.getStringExtra("key_uid");
        // pictures stays null when "key_picture" is absent or not JSON.
        if (StringUtils.isJson(picJson)) {
            pictures = appContext.expandGson().fromJson(picJson, new TypeToken<List<FoxBitmap>>() {
            }.getType());
        }

        if (StringUtils.isJson(orginPicJson)) {
            orignPictures = appContext.expandGson().fromJson(orginPicJson, new TypeToken<List<FoxBitmap>>() {
            }.getType());
        } else {
            viewOrign.setVisibility(View.GONE);
        }
        GalleryType viewType = GalleryType.getByName(type);
        // Only WEB_PIC, CHAT_PIC and AVATAR may open without a picture list, because they load
        // from url, picPath or uid instead.
        if (pictures == null && viewType != GalleryType.WEB_PIC && viewType != GalleryType.CHAT_PIC && viewType != GalleryType.AVATAR) {
            finish();
        } else {
            // A non-negative "key_picture_id" appends an emotion entry marked by obj "R.drawable",
            // with the id in what1; showPicture maps it to EMOTIONS_NORMAL[what1 -
            // NOTE_EMOTION_BASE_ID], so an id of base + 3 shows entry 3.
            int pictureId = getIntent().getExtras().getInt("key_picture_id", -1);
            if (pictureId > -1) {
                FoxBitmap emotionPic = new FoxBitmap();
                emotionPic.obj = "R.drawable";
                emotionPic.what1 = pictureId;
                if (CollectionUtils.isEmpty(pictures)) {
                    pictures = new ArrayList<FoxBitmap>();
                }
                pictures.add(emotionPic);
            }

            picViews = new ArrayList<View>();
            // These three types always show exactly one page, whatever pictures holds.
            if (viewType == GalleryType.WEB_PIC || viewType == GalleryType.CHAT_PIC || viewType == GalleryType.AVATAR) {
                View view = getLayoutInflater().inflate(R.layout.item_gallery_picture, null);
                picViews.add(view);
                showPicture(0, type);
            } else {
                for (int i = 0; i < pictures.size(); i++) {
                    View view = getLayoutInflater().inflate(R.layout.item_gallery_picture, null);
                    picViews.add(view);
                    // Only page 0 is loaded here; every other page is loaded when the pager
                    // selects it.
                    if (i == 0) {
                        showPicture(0, type);
                    }
                }
            }
            adtPictures = new PicturePagerAdapter();
            pagerPictures.setAdapter(adtPictures);
            // The listener is attached before setCurrentItem, so a non-zero start index reaches
            // onPageSelected, which loads that page and rewrites the tip.
            pagerPictures.setOnPageChangeListener(new GalleryPaperListenner(type));
            // getInt defaults to 0 when the extra is missing; an index outside the page range is
            // ignored and the tip is left unset. Example: index 2 of 5 pages shows "3/5".
            int startPicIndex = getIntent().getExtras().getInt("key_picture_index");
            if (startPicIndex >= 0 && startPicIndex < picViews.size()) {
                pagerPictures.setCurrentItem(startPicIndex);
                indexTips.setText(String.format("%d/%d", startPicIndex + 1, picViews.size()));
            }

            operationsList.add(new TagItem(getString(R.string.view_oper_dialog_item_save)));
            dialogAdapter = new ListDialogAdapter(operationsList, false, this, false);
            dialog = new FoxListViewDialog(this, R.string.view_oper_dialog_title, dialogAdapter);
            dialog.setOnItemClickListener(onItemClickListener);

            // The button always acts on whichever page the pager currently shows.
            viewOrign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performViewOrign(pagerPictures.getCurrentItem());
                }
            });
        }
    }

    /**
     * Returns null when there is no originals list or when position is past its end.
     */
    private FoxBitmap getOrignFoxBmp(int position) {
        FoxBitmap foxBitmap = null;
        if (orignPictures != null && orignPictures.size() > position) {
            foxBitmap = orignPictures.get(position);
        }
        return foxBitmap;
    }

    /**
     * Loads the full-size picture by the original's id into the page's PhotoView, using a snapshot
     * of what the view shows now as the placeholder. On completion it stores false under the
     * original's id, and showPicture then stops offering the button for that picture. It also
     * writes the full-size bitmap into the disk cache under the page's normal picture URL, so
     * later loads of that page return the full-size image.
     */
    private void performViewOrign(final int position) {
        View convertView = picViews.get(position);
        final PhotoView pvPicture = (PhotoView) convertView.findViewById(R.id.picture_view);
        final TextView progressIndictor = (TextView) convertView.findViewById(R.id.progress_indictor);
        final ProgressBar loading = (ProgressBar) convertView.findViewById(R.id.loading);
        Bitmap defaultBitmap = getDefaultBitmap(pvPicture);
        FoxBitmap foxBmp = getOrignFoxBmp(position);
        String url = Constants.buildOriginPictureUrl(httpUtils.getHost() + "xiaoxun/", foxBmp.getId());
        bitmapManager.display(pvPicture, url, new DefaultBitmapLoadCallBack<ImageView>() {

            @Override
            public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total,
                    long current) {
                loading.setVisibility(View.VISIBLE);
                // A total of -1 means the size is unknown, so the percentage is left unchanged;
                // e.g. 512 of 2048 bytes gives 512*100/2048 = 25, shown as "25%".
                if (total != -1) {
                    int progress = (int) (current * 100 / total);
                    progressIndictor.setText(String.format("%d%%", progress));
                }
            }

            @Override
            public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
                    BitmapLoadFrom from) {
                super.onLoadCompleted(container, uri, bitmap, config, from);
                FoxBitmap orginBitmap = getOrignFoxBmp(position);
                if (orginBitmap != null) {
                    // Cleared under the same key that showPicture reads with a default of true.
                    prefer.put(orginBitmap.getId(), false);
                    if (CollectionUtils.isEmpty(pictures)) {
                        return;
                    }
                    FoxBitmap foxBm = pictures.get(position);
                    if (foxBm == null) {
                        return;
                    }
                    // Same URL that showPicture builds for PICTURE pages, so the cached full-size
                    // bitmap replaces that page's normal image.
                    String midPicUrl = Constants.buildPictureUrl(httpUtils.getHost() + "xiaoxun/", pictures.get(position));
                    // 应该用bitmap缓存到磁盘
                    bitmapManager.addBitmapToDiskCache(midPicUrl, bitmap, 100);
                    viewOrign.setVisibility(View.INVISIBLE);
                }
                loading.setVisibility(View.GONE);
                progressIndictor.setVisibility(View.GONE);
            }

        }, defaultBitmap, null);
    }

    /**
     * Drawing caching has to be enabled before getDrawingCache returns a bitmap of what the view
     * currently renders.
     */
    private Bitmap getDefaultBitmap(View v) {
        v.setDrawingCacheEnabled(true);
        return v.getDrawingCache();
    }

    /**
     * Picks the image source by type. PICTURE (or null) and ATTACHEMENT set downloadPath and
     * continue to the original-button and cache logic below. WEB_PIC, CHAT_PIC and AVATAR start
     * their own load and return early. Every call also installs the tap-to-close and
     * long-press-to-save handlers on the page.
     */
    private void showPicture(final int position, String typeStr) {
        View convertView = picViews.get(position);
        final PhotoView pvPicture = (PhotoView) convertView.findViewById(R.id.picture_view);
        pvPicture.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

            @Override
            public void onViewTap(View view, float x, float y) {
                finish();
            }
        });
        pvPicture.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Records which page was long-pressed; the dialog's click handler saves this view,
                // not the pager's current page.
                saveView = v;
                dialog.show(false);
                return true;
            }
        });

        final TextView progressIndictor = (TextView) convertView.findViewById(R.id.progress_indictor);
        final ProgressBar loading = (ProgressBar) convertView.findViewById(R.id.loading);
        GalleryType type = GalleryType.getByName(typeStr);
        if (type == null || type == GalleryType.PICTURE) {
            downloadPath = Constants.buildPictureUrl(httpUtils.getHost() + "xiaoxun/", pictures.get(position));
        } else if (type == GalleryType.ATTACHEMENT) {
            downloadPath = Constants.buildFileUrl(httpUtils.getHost() + "xiaoxun/", pictures.get(position).getId());
        } else if (type == GalleryType.WEB_PIC || type == GalleryType.CHAT_PIC) {
            // A readable local file wins; a missing file is swallowed and leaves bm null, so the
            // code falls through to loading from url.
            if (type == GalleryType.CHAT_PIC && !StringUtils.isEmpty(picPath)) {
                Bitmap bm = null;
                try {
                    bm = BitmapUtils.loadBitmapFromSdCard(this, picPath);
                } catch (FileNotFoundException e) {
                }
                if (bm != null) {
                    pvPicture.setImageBitmap(bm);
                    return;
                }
            }
            bitmapManager.display(pvPicture, url, new DefaultBitmapLoadCallBack<ImageView>() {

                @Override
                public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total,
                        long current) {
                    loading.setVisibility(View.VISIBLE);
                    if (total != -1) {
                        int progress = (int) (current * 100 / total);
                        progressIndictor.setText(String.format("%d%%", progress));
                    }
                }

                @Override
                public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
                    super.onLoadFailed(container, uri, drawable);
                    loading.setVisibility(View.GONE);
                    progressIndictor.setVisibility(View.GONE);
                }

                @Override
                public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
                        BitmapLoadFrom from) {
                    super.onLoadCompleted(container, uri, bitmap, config, from);
                    loading.setVisibility(View.GONE);
                    progressIndictor.setVisibility(View.GONE);
                }
            }, null, null);
            // Returning here skips the view-original button update and the cache lookup, which
            // apply only to list-based pages.
            return;
        } else if (type == GalleryType.AVATAR) {
            // The avatar is looked up by the uid extra rather than by a picture entry.
            downloadPath = Constants.buildBigAvatarUrl(httpUtils.getHost() + "xiaoxun/", uid);

            bitmapManager.display(pvPicture, downloadPath, new DefaultBitmapLoadCallBack<ImageView>() {
                @Override
                public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total,
                        long current) {
                    loading.setVisibility(View.VISIBLE);
                    if (total != -1) {
                        int progress = (int) (current * 100 / total);
                        progressIndictor.setText(String.format("%d%%", progress));
                    }
                }

                @Override
                public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
                    super.onLoadFailed(container, uri, drawable);
                    loading.setVisibility(View.GONE);
                    progressIndictor.setVisibility(View.GONE);
                }

                @Override
                public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
                        BitmapLoadFrom from) {
                    super.onLoadCompleted(container, uri, bitmap, config, from);
                    loading.setVisibility(View.GONE);
                    progressIndictor.setVisibility(View.GONE);
                }
            }, null, null);
            return;
        }
        // The button is shown only while an original exists and its preference flag still holds
        // the default true; a positive size is formatted into the label, otherwise a plain label
        // is used.
        FoxBitmap foxBitmap = getOrignFoxBmp(position);
        if (foxBitmap != null && prefer.getBoolean(foxBitmap.getId(), true)) {
            viewOrign.setVisibility(View.VISIBLE);
            if (foxBitmap.getSize() > 0) {
                viewOrign.setText(getString(R.string.view_gallery_view_original, FileUtils.formatFileSize((long) foxBitmap.getSize())));
            } else {
                viewOrign.setText(getString(R.string.view_orginal));
            }
        } else {
            viewOrign.setVisibility(View.INVISIBLE);
        }
        FoxBitmap picture = pictures.get(position);
        // Emotion entries come from bundled resources and never touch the network.
        if (picture.obj != null && picture.obj.equals("R.drawable")) {
            pvPicture.setImageResource(EmotionUtils.EMOTIONS_NORMAL[picture.what1 - Constants.NOTE_EMOTION_BASE_ID]);
        } else {
            // Copied into a final local because the downloadPath field can be overwritten by
            // another page's showPicture before the task calls back.
            final String pagePath = downloadPath;
            // The task runs with a cache URL. Its Bitmap result, on success, is the placeholder
            // shown while pagePath downloads; on failure the same download runs with no
            // placeholder.
            mTask = new GetBitmapFromCacheTask(this);
            mTask.setTaskListener(new BaseTask.TaskListener<Bitmap>() {

                @Override
                public void onSucess(Bitmap defBitmap) {
                    bitmapManager.display(pvPicture, pagePath, new DefaultBitmapLoadCallBack<ImageView>() {

                        @Override
                        public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total,
                                long current) {
                            loading.setVisibility(View.VISIBLE);
                            if (total != -1) {
                                int progress = (int) (current * 100 / total);
                                progressIndictor.setText(String.format("%d%%", progress));
                            }
                        }

                        @Override
                        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
                                BitmapDisplayConfig config, BitmapLoadFrom from) {
                            super.onLoadCompleted(container, uri, bitmap, config, from);
                            loading.setVisibility(View.GONE);
                            progressIndictor.setVisibility(View.GONE);
                        }
                    }, defBitmap, null);
                }

                @Override
                public void onFailed(AlbumConnectException exception) {
                    bitmapManager.display(pvPicture, pagePath, new DefaultBitmapLoadCallBack<ImageView>() {

                        @Override
                        public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total,
                                long current) {
                            loading.setVisibility(View.VISIBLE);
                            if (total != -1) {
                                int progress = (int) (current * 100 / total);
                                progressIndictor.setText(String.format("%d%%", progress));
                            }
                        }

                        @Override
                        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
                                BitmapDisplayConfig config, BitmapLoadFrom from) {
                            super.onLoadCompleted(container, uri, bitmap, config, from);
                            loading.setVisibility(View.GONE);
                            progressIndictor.setVisibility(View.GONE);
                        }
                    }, null, null);
                }
            });
            if (type != null && type == GalleryType.CHAT_PIC) {
                mTask.execute(downloadPath);
            } else {
                // Passes the cache URL that getPictureCacheUrl picks for this page and type.
                mTask.execute(getPictureCacheUrl(position, type));
            }
        }
    }

    private View saveView;

    /**
     * Runs for any entry in the dialog, then closes it.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            saveViewToSd(saveView);
            dialog.dismiss();
        }
    };

    /**
     * Saves the view's drawing cache, i.e. the image as currently rendered at view size, not the
     * downloaded file. An empty path from buildSavePicturePath is reported as unmounted storage.
     * On success the new file is passed to a media scan so the system gallery lists it.
     */
    private void saveViewToSd(View v) {
        String filePath = Constants.buildSavePicturePath(); // 通过Constants中方法获取指定路径
        if (StringUtils.isEmpty(filePath)) {
            FoxToast.showWarning(this, R.string.sd_card_no_mound, 1000);
        } else {
            // Milliseconds since the epoch, so two saves in the same millisecond would share a
            // name.
            String fileName = System.currentTimeMillis() + ".jpg"; // 文件名是当前时间戳
            v.setDrawingCacheEnabled(true);
            Bitmap bitmap = v.getDrawingCache();
            boolean result = BitmapUtils.persistImageToSdCard(filePath, fileName, bitmap); // 通过BitmapUtils中方法将图片保存到sd卡
            if (result) {
                String success = getString(R.string.view_oper_result_success_tips);
                FoxToast.showToast(this, String.format(success, filePath, fileName), 1000);
                Bimp.scanPhoto(this, filePath + fileName);// 发送广播让图库刷新
            } else {
                FoxToast.showToast(this, R.string.view_oper_result_fail_tips, 1000);
            }
        }
    }

    /**
     * Holds the raw type string from the intent and passes it to showPicture on each selection,
     * then rewrites the tip, e.g. position 0 of 4 shows "1/4".
     */
    private class GalleryPaperListenner implements ViewPager.OnPageChangeListener {
        private String galleryType;

        public GalleryPaperListenner(String typeStr) {
            this.galleryType = typeStr;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            showPicture(position, galleryType);
            indexTips.setText(String.format("%d/%d", position + 1, picViews.size()));

        }

    }

    /**
     * Never creates views. destroyItem only detaches a page from the container while picViews
     * keeps it, so revisiting a page re-adds the same instance with its loaded image.
     */
    class PicturePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return picViews.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            View view = picViews.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops both lists when the Activity is destroyed.
        pictures = null;
        picViews = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Paired with trackBeginPage in onResume, so each visible stretch of this screen is
        // reported as one page visit.
        StatService.trackEndPage(this, getString(R.string.stat_galleryview));
        super.onPause();
    }

    @Override
    protected void onResume() {
        StatService.trackBeginPage(this, getString(R.string.stat_galleryview));
        super.onResume();
    }

    /**
     * Given to the base activity as the location of its bean definitions.
     */
    @Override
    public String getBeanLocation() {
        return "beans.xml";
    }

    @Override
    public Class<?> getViewClass() {
        return this.getClass();
    }

    /**
     * For CHAT_PIC it builds a thumbnail URL. Otherwise it uses the full picture URL when the list
     * holds exactly one entry and the thumbnail URL when it holds more. Example: 3 pictures at
     * position 1 give the thumbnail URL of entry 1. An empty list leaves the previous picCacheUrl
     * in place.
     */
    private String getPictureCacheUrl(int position, GalleryType type) {
        if (type != null && type == GalleryType.CHAT_PIC) {
            picCacheUrl = Constants.buildThumbPictureUrl(httpUtils.getHost() + "xiaoxun/", pictures.get(position));
        } else if (pictures.size() == 1) {
            picCacheUrl = Constants.buildPictureUrl(httpUtils.getHost() + "xiaoxun/", pictures.get(position));
        } else if (pictures.size() > 1) {
            picCacheUrl = Constants.buildThumbPictureUrl(httpUtils.getHost() + "xiaoxun/", pictures.get(position));
        }
        return picCacheUrl;
    }
}
