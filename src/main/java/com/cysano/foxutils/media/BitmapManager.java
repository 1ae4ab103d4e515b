/*
 * Loads images into Android views, mostly by handing each request to one BitmapXUtils instance
 * after setting its loading and failure placeholders, then finishing in a callback that rounds
 * avatar corners, sets the bitmap, or sets a LinearLayout background. Placeholder and maximum-size
 * settings are written to that shared instance before each display call and stay in force for
 * later calls that do not overwrite them, so every loader must configure before it displays. A
 * separate manual path downloads, scales, rounds, saves to SD card and stores bitmaps in a static
 * LRU cache, using a fixed thread pool or a new thread. The rest checks cache file age and wraps
 * disk and memory cache access.
 */
package com.cysano.foxutils.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.teldebex.mjju.R;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.SdCardUtils;
import com.lidroid.xutils.BitmapXUtils;
import com.lidroid.xutils.bitmap.BitmapCacheListener;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public class BitmapManager
{
	public static final String TAG = "FoxUtils-BitmapManager";
	
	/**
	 * Static, so it is shared by every instance; keyed by URL, filled only by downloadBitmap and
	 * read by getBitmapFromCache.
	 */
	private static LruCache<String, Bitmap> cache;

	private static ExecutorService pool;

	/**
	 * Maps each view to the URL it most recently asked for in queueJob, so late results for older
	 * URLs are dropped; weak keys let a collected view leave the map.
	 */
	private static Map<ImageView, String> imageViews = Collections
	        .synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * Per-instance placeholders; the role avatars below are decoded from resources on first use
	 * and then reused.
	 */
	private Bitmap defaultBmp;
	private Bitmap defaultTeacherBmp;
	private Bitmap defaultParentBmp;
	private Bitmap defaultStudentBm;
	private Bitmap defaultReceiverBm;
	private DefaultBitmapLoadCallBack<ImageView> avatarcallback;
	private DefaultBitmapLoadCallBack<ImageView> picCallback;
	private DefaultBitmapLoadCallBack<LinearLayout> llPicCallback;
	private BitmapXUtils bitmapUtils;
	/**
	 * Set only by the no-argument constructor, so it is null when another constructor built this
	 * instance.
	 */
	private BitmapDisplayConfig chatBitmapConfig;
	private Context mContext;
	/**
	 * Three days in milliseconds: 3,600,000 × 24 × 3 = 259,200,000, which fits in an int.
	 */
	private static final int CACHE_TIME = 60 * 60 * 1000 * 24 * 3;
	private String contactAvatarPath;
	
	static
	{
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// The limit is in bytes because sizeOf returns bytes; a 256 MB heap (268,435,456) gives a
		// 33,554,432-byte cache.
		int cacheSize = maxMemory / 8;

		cache = new LruCache<String, Bitmap>(cacheSize)
		{
			@Override
			protected int sizeOf(String key, Bitmap value)
			{
				// Counts the pixel memory, e.g. a 100×100 ARGB_8888 bitmap has 400 row bytes × 100
				// rows = 40,000.
				return value.getRowBytes() * value.getHeight();
			}
		};
		// At most eight queueJob downloads run at once; further jobs wait in the pool's queue.
		pool = Executors.newFixedThreadPool(8);
	}


	public BitmapManager()
	{
		this(AppContext.getInstance());

		chatBitmapConfig = new BitmapDisplayConfig();
		// Chat images are bounded to the size given by these dimension resources, passed to
		// display by the callback variant of loadBitmap.
		int maxPicWidth = mContext.getResources().getDimensionPixelSize(R.dimen.single_pic_max_width);
		int maxPicHeight = mContext.getResources().getDimensionPixelSize(R.dimen.single_pic_max_heigth);
		chatBitmapConfig.setBitmapMaxSize(new BitmapSize(maxPicWidth, maxPicHeight));
	}

	public BitmapManager(Context context)
	{
		this.mContext = context;
		bitmapUtils = new BitmapXUtils(context);
		avatarcallback = new DefaultBitmapLoadCallBack<ImageView>()
		{
			@Override
			public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
			        BitmapDisplayConfig config, BitmapLoadFrom from)
			{
				// Avatars are always drawn with corners rounded by 8 pixels.
				container.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(bitmap, 8));
			}
		};
		picCallback = new DefaultBitmapLoadCallBack<ImageView>()
		{
			@Override
			public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
			        BitmapDisplayConfig config, BitmapLoadFrom from)
			{
				container.setImageBitmap(bitmap);
			}
		};
		llPicCallback = new DefaultBitmapLoadCallBack<LinearLayout>()
		{
			@Override
			public void onLoadCompleted(LinearLayout container, String uri, Bitmap bitmap,
					BitmapDisplayConfig config, BitmapLoadFrom from)
			{
				BitmapDrawable bd = new BitmapDrawable(AppContext.getInstance().getResources(), bitmap);
				container.setBackground(bd);
			}
		};
	}
	
	public BitmapXUtils getBitmapTools(){
		return this.bitmapUtils;
	}

	public BitmapManager(Bitmap def)
	{
		this(AppContext.getInstance());
		defaultBmp = def;
	}

	public void setDefaultBmp(Bitmap bmp)
	{
		defaultBmp = bmp;
	}

	/**
	 * Empty fileName means load from url, and only if url is non-empty. Otherwise the local file
	 * is tried first: when it loads and a callback exists, the callback runs at once with null
	 * uri, config and source; if not, the url is displayed with the local bitmap, possibly null,
	 * as placeholder.
	 */
	public void loadBitmap(String url, String fileName,
			ImageView imageView, BitmapLoadCallBack<ImageView> callBack)
	{
		if (StringUtils.isEmpty(fileName)){
			if(!StringUtils.isEmpty(url))
				display(imageView,url,callBack,null,chatBitmapConfig);
		}
		else
		{
			Bitmap bm = null;
			try {
				bm = BitmapUtils.loadBitmapFromSdCard(imageView.getContext(), fileName);
			} catch (FileNotFoundException e) {
				LogUtils.e("Abnormal loading local image");
			}
			
			if(bm != null && callBack != null)
				callBack.onLoadCompleted(imageView, null, bm, null, null);
			else
				display(imageView,url,callBack,bm,chatBitmapConfig);
		}
	}

	public boolean loadBitmap(String url, String filePath, String fileName,
	        ImageView imageView)
	{
		// Uses this instance's defaultBmp and no target size.
		return loadBitmap(url, filePath, fileName, imageView, defaultBmp, 0, 0, true);
	}
	
	public boolean loadBitmap(String url, String filePath, String fileName,
	        ImageView imageView, boolean isFromServer)
	{
		return loadBitmap(url, filePath, fileName, imageView, defaultBmp, 0, 0, isFromServer);
	}
	

	public void display(ImageView container,String uri,BitmapLoadCallBack<ImageView> callBack,Bitmap defaultBm,BitmapDisplayConfig config){
		// The same bitmap serves as both loading and failure image; without one, resource
		// drawables are used.
		if(defaultBm != null){
			bitmapUtils.configDefaultLoadingImage(defaultBm);
			bitmapUtils.configDefaultLoadFailedImage(defaultBm);
		}
		else
		{
			bitmapUtils.configDefaultLoadingImage(R.drawable.half_rect_bg);
			bitmapUtils.configDefaultLoadFailedImage(R.drawable.pic_image_not_found_normal);
		}
		
		bitmapUtils.display(container, uri, config, callBack);
	}

	public boolean loadAvatarBitmap(Context ctx, String url, String fileName,
		    String role, ImageView imageView)
	{
		// Appends the query unless the URL already ends with it, e.g. "x/a.png" becomes
		// "x/a.png?default=false"; a null url throws NullPointerException here.
		if(!url.endsWith("?default=false")) 
			url = url + "?default=false"; //补全参数，已带该参数则不处理
		// Student is the fallback; teacher, parent and HWReceiver choose their own placeholder.
		Bitmap defAvatar = getDefaultStudentBm(ctx);
		if ("teacher".equals(role))
			defAvatar = getDefaultTeacherBmp(ctx);
		else if ("parent".equals(role))
			defAvatar = getDefaultParentBmp(ctx);
		else if ("HWReceiver".equals(role))
			defAvatar = getDefaultHWReceiverBm(ctx);
		return loadAvatarBmp(url, getContactAvatarPath(), fileName, imageView ,defAvatar);
	}
	
	public void loadAdBmp(ImageView imageView,String url,DefaultBitmapLoadCallBack<ImageView> callback){
		
		bitmapUtils.display(imageView, url, callback);
	}

	private boolean loadAvatarBmp(String url, String filePath, String fileName,
	        ImageView imageView, Bitmap defAvatar)
	{
		// With a null placeholder, whatever placeholders an earlier call configured stay in
		// effect.
		if(defAvatar != null){
			bitmapUtils.configDefaultLoadingImage(defAvatar);
			bitmapUtils.configDefaultLoadFailedImage(defAvatar);
		}
		bitmapUtils.display(imageView, url, avatarcallback);
		return true;
		
	}

	public boolean loadBitmap(String url, String filePath, String fileName,
	        ImageView imageView, Bitmap defaultBmp)
	{

		return loadBitmap(url, filePath, fileName, imageView, defaultBmp, 0, 0,
		        true);

	}

	public boolean loadBitmap(String url, String filePath, String fileName,
	        ImageView imageView, Bitmap defaultBmp, int width, int height,
	        boolean isLoadServer)
	{

		// Overrides any screen-size limit that getBmFromCache left on the shared instance.
		bitmapUtils.configDefaultBitmapMaxSize(BitmapSize.ZERO);
		if(defaultBmp != null){
			bitmapUtils.configDefaultLoadingImage(defaultBmp);
			bitmapUtils.configDefaultLoadFailedImage(defaultBmp);
		}
		else
		{
			bitmapUtils.configDefaultLoadFailedImage(R.drawable.half_rect_bg);
			bitmapUtils.configDefaultLoadingImage(R.drawable.half_rect_bg);
		}
		
		// Passes a null config and draws the plain bitmap through picCallback.
		bitmapUtils.display(imageView, url, null, picCallback);
		return true;
	}

	public boolean loadFrontCover(String url, String filePath, String fileName,
	        ImageView imageView)
	{
		bitmapUtils.configDefaultBitmapMaxSize(BitmapSize.ZERO);
		// When defaultBmp exists only the loading image changes, so the failure image is whatever
		// an earlier call set.
		if(defaultBmp != null){
			bitmapUtils.configDefaultLoadingImage(defaultBmp);
		}
		else
		{
			bitmapUtils.configDefaultLoadFailedImage(R.drawable.preview_backgroud_4);
			bitmapUtils.configDefaultLoadingImage(R.drawable.preview_backgroud_4);
		}
		bitmapUtils.display(imageView, url, null, picCallback);
		return true;
	}

	public boolean loadFrontCover(String url, String filePath, String fileName,
			LinearLayout llPic)
	{
		// Same setup as the ImageView version, but the result becomes the layout's background
		// through llPicCallback.
		bitmapUtils.configDefaultBitmapMaxSize(BitmapSize.ZERO);
		if(defaultBmp != null){
			bitmapUtils.configDefaultLoadingImage(defaultBmp);
		}
		else
		{
			bitmapUtils.configDefaultLoadFailedImage(R.drawable.preview_backgroud_4);
			bitmapUtils.configDefaultLoadingImage(R.drawable.preview_backgroud_4);
		}
		bitmapUtils.display(llPic, url, llPicCallback);
		return true;
	}

	/**
	 * 判断缓存文件是否失效
	 */
	public boolean isCacheFileFailure(String cachefile)
	{
		boolean failure = false;
		// Collapses doubled slashes before formatting, e.g. "a//b" becomes "a/b"; a run of three
		// slashes only shrinks to two.
		cachefile = SdCardUtils.foarmatSdCardPath(cachefile.replaceAll("//", "/"));
		File str_file = new File(cachefile);
		if (str_file.exists())
		{
			long old = str_file.lastModified();//文件最后一次被修改时的时间,毫秒
			long current = System.currentTimeMillis();
			long time = current - old;
			// Stale after three days: a file modified four days ago gives 345,600,000 ms, above
			// 259,200,000, so it counts as failed; a missing file also counts as failed.
			if (time > CACHE_TIME)
			{
				failure = true;
			}
		}
		else
		{
			failure = true;
		}
		return failure;
	}
	/**
	 * 判断缓存文件是否存在
	 */
	public boolean isCacheFileExists(String cachefile)
	{
		cachefile = SdCardUtils.foarmatSdCardPath(cachefile.replaceAll("//", "/"));
		return FileUtils.isFileExist(cachefile);
	}
	/**
	 * Sends one message with what 10002 carrying the url and resId. A hit in the static cache
	 * sends it at once and returns true; otherwise a new thread downloads without scaling or
	 * rounding, saving under filePath with resId as file name, then sends it whether or not the
	 * download worked, and the method returns false. handler must be non-null.
	 */
	public boolean loadBitmap(final Context context, final String url, final String filePath,
			final String resId,final Handler handler)
	{
		Bitmap bitmap = getBitmapFromCache(url);
		final Message msg=new Message();
		final Map<String , String> map=new HashMap<String, String>();
		map.put("url", url);
		map.put("resId", resId);
		msg.what=10002; 
		msg.obj=map;
		boolean returnBool = false;
		if (bitmap != null)
		{
			handler.sendMessage(msg);
			returnBool = true;
		} 
		else
		{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					downloadBitmap(url, 0, 0,
		                    filePath, resId, 0.0F);
					handler.sendMessage(msg);
				}
			}).start();

		}
		return returnBool;
	}
	@SuppressLint("NewApi")
    public Bitmap getBitmapFromCache(String url)
	{
		return cache.get(url);
	}

	public void queueJob(final String url, final String filePath, final String fileName,
	        final ImageView imageView, final int width, final int height,
	        final float roundPx)
	{
		// Must run before the job is queued so the handler sees this URL as the view's latest
		// request.
		imageViews.put(imageView, url);

		// Bound to the calling thread's Looper, so queueJob must be called from a thread that has
		// one, usually the main thread.
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				String tag = imageViews.get(imageView);
				// Sets the bitmap only when this URL is still the view's latest request and
				// matches the view's tag; a view with a null tag throws here.
				if (tag != null && tag.equals(url)
				        && url.equals(imageView.getTag().toString()))
				{
					if (msg.obj != null)
						imageView.setImageBitmap((Bitmap) msg.obj);
				}
			}
		};

		pool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Reuses a pooled Message; a null obj after a failed download leaves the view
				// unchanged.
				Message message = Message.obtain();
				message.obj = downloadBitmap(url, width, height, filePath, fileName,
				        roundPx);
				handler.sendMessage(message);
			}
		});
	}

	@SuppressLint("NewApi")
    public Bitmap downloadBitmap(String url, int width, int height, String filePath, String fileName, float roundPx)
	{
		Bitmap bitmap = BitmapUtils.download(url);
		// Scales only when both sizes are positive; with width 0 the downloaded size is kept.
		if (bitmap != null && width > 0 && height > 0)
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		
		if (bitmap != null)
		{
			// Rounding happens after scaling, so roundPx applies to the final size.
			if (roundPx > 0.0f)
				bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, roundPx);
			
			// The processed bitmap is saved and cached under the original URL, so later cache hits
			// return the scaled and rounded version.
			BitmapUtils.persistImageToSdCard(filePath, fileName, bitmap);
			cache.put(url, bitmap);
		}
		return bitmap;
	}

	/**
	 * 获取头像获取失败的默认教师图像资源
	 */
	public Bitmap getDefaultTeacherBmp(Context ctx) {
		if (defaultTeacherBmp == null)
			defaultTeacherBmp = BitmapFactory.decodeResource(
					ctx.getResources(),
					R.drawable.avatar_default_teacher);
		return defaultTeacherBmp;
	}

	public Bitmap getDefaultParentBmp(Context ctx){
		if (defaultParentBmp == null)
			defaultParentBmp = BitmapFactory.decodeResource(
					ctx.getResources(),
					R.drawable.avatar_default_parent);
		return defaultParentBmp;
	}
	
	public Bitmap getDefaultStudentBm(Context ctx){
		if (defaultStudentBm == null){
			defaultStudentBm =BitmapFactory.decodeResource(
					ctx.getResources(),
					R.drawable.avatar_default_student);
		}
		return defaultStudentBm;
	}
	
	public Bitmap getDefaultHWReceiverBm(Context ctx){
		if (defaultReceiverBm == null){
			defaultReceiverBm =BitmapFactory.decodeResource(
					ctx.getResources(),
					R.drawable.avatar_group_default);
		}
		return defaultReceiverBm;
	}
	
	public String getContactAvatarPath() {
		// Built once and reused until it becomes empty again.
		if (StringUtils.isEmpty(contactAvatarPath))
			contactAvatarPath = Constants.buildContactPhotoPath();
		
		return contactAvatarPath;
	}
	
	/**
	 * get the path of Image in cache
	 * @return null when not found
	 */
	public String getBitmapFilePathFromDiskCache(String uri){
		// Returns null both when the library finds no entry and when the entry's file no longer
		// exists.
		File file = bitmapUtils.getBitmapFileFromDiskCache(uri);
		return (file != null && file.exists()) ? file.getAbsolutePath() : null;
	}

	/**
	 * get the Image in cache
	 * @return null when not found
	 */
	public File getBitmapFileFromDisk(String uri){
		File file = bitmapUtils.getBitmapFileFromDiskCache(uri);
		return (file != null && file.exists()) ? file : null;
	}

	public void clearAvatarCache(String uri){
		bitmapUtils.clearCache(uri);
	}
	
	public void clearDiskCache(String uri){
		bitmapUtils.clearDiskCache(uri);
	}
	
	public void clearMemoryCache(String uri){
		bitmapUtils.clearMemoryCache(uri);
	}

	/**
	 * Unlike getBitmapFileFromDisk, returns the library's File even if nothing exists on disk.
	 */
	public File getBitmapFileFromDiskCache(String uri){
		return bitmapUtils.getBitmapFileFromDiskCache(uri);
	}


	public Bitmap getBmFromCache(String uri){
		// Leaves the screen size as the shared instance's default limit until a loader resets it
		// to zero.
		bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(AppContext.getInstance()));
		Bitmap bitmap = bitmapUtils.getBitmapFromMemCache(uri,null);
		if (bitmap == null){
			// Reads the disk cache only after a memory miss; both misses return null.
			bitmap = bitmapUtils.getBitmapFromDiskCache(uri,null);
		}
		return bitmap;
	}

	public boolean addBitmapToDiskCache(String uri, Bitmap bitmap,int quality){
		return bitmapUtils.addBitmapToDiskCache(uri,bitmap,quality);
	}
	public boolean addImageFileToDiskCache(String uri,String fileName,int quality){
		return bitmapUtils.addImageFileToDiskCache(uri,fileName,quality);
	}
	
	//设置BitmapXUtils的缓存监听接口

	public void setBitmapCacheListener(BitmapCacheListener bitmapCacheListener){
		// Set on the library's global config, so it reaches every load made through that config.
		bitmapUtils.getGlobalConfig().setBitmapCacheListener(bitmapCacheListener);
	}

}
