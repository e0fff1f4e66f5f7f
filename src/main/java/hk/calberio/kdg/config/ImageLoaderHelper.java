/*
 * Wraps Universal Image Loader with app-wide option sets and display helpers. initImageLoader
 * configures the loader singleton and must run before any display call. Display calls made earlier
 * fail inside their try blocks and only print a stack trace. initOptions lazily fills the shared
 * static option sets once. displayRounded, displayWithTimeout and displayAvatarTeacher rebuild a
 * static field on every call. Because displayAvatarTeacher replaces teacherOptions, its last
 * radius also applies to TYPE_FOUR loads in displayByType.
 */
package hk.calberio.kdg.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import hk.calberio.kdg.config.AppImageDownloader;
import hk.calberio.kdg.R;
import hk.welrolor.FileHelper;

/**
 * 图片加载类
 */
public class ImageLoaderHelper {

	/**
	 * These codes pick the option set in displayByType. TYPE_NONE and any unlisted value fall
	 * through to defaultOptions.
	 */
	public final static int TYPE_NONE = 0;
	public final static int TYPE_ONE = 1;
	public final static int TYPE_TWO = 2;
	public final static int TYPE_THREE = 3;
	public final static int TYPE_FOUR = 4;
	public final static int TYPE_FIVE = 5;
	
	private static DisplayImageOptions defaultOptions;
	/**
	 * This field holds only the options from the most recent displayRounded call.
	 */
	private static DisplayImageOptions roundedOptions;
	/**
	 * This field holds only the options from the most recent displayWithTimeout call.
	 */
	private static DisplayImageOptions timeoutOptions;
	private static DisplayImageOptions noBackgroundOptions;
	private static DisplayImageOptions headOptions;
	private static DisplayImageOptions smallOptions;
	private static DisplayImageOptions teacherOptions;
	private static DisplayImageOptions teacherArgbOptions;
	private static DisplayImageOptions noCacheOptions;
	
	
	/**
	 * 初始化默认的图片加载选项
	 */
	private static void initOptions(){
		// Each null check makes repeated calls cheap, because a set is built only once. The
		// default set decodes as RGB_565, which uses half the memory of ARGB_8888 but has no
		// alpha.
		if(defaultOptions==null)
			defaultOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.bg_default)
			.showImageForEmptyUri(R.drawable.bg_default)
			.showImageOnFail(R.drawable.bg_default)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		
		if(noBackgroundOptions==null)
			noBackgroundOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.nobg)
			.showImageForEmptyUri(R.drawable.nobg)
			.showImageOnFail(R.drawable.nobg)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();
		
		// Head avatars use radius 15000, the same value the teacher sets use for their round look.
		// The view is cleared before loading, so a recycled row never shows a stale face.
		if(headOptions==null)
			headOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.bg_head_default)
			.showImageForEmptyUri(R.drawable.bg_head_default)
			.showImageOnFail(R.drawable.bg_head_default)
			.resetViewBeforeLoading(true)
			.displayer(new RoundedBitmapDisplayer(15000)) //圆角
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();
		
		// This set has no placeholders, so the cleared view stays empty while loading and after a
		// failure.
		if(smallOptions==null)
			smallOptions = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.displayer(new RoundedBitmapDisplayer(150)) //圆角
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();
		
		// This set is the same as the initial teacherOptions except that it names ARGB_8888 as the
		// decode config. Unlike teacherOptions, nothing here replaces it later.
		if(teacherArgbOptions==null)
			teacherArgbOptions = new DisplayImageOptions.Builder()
			.displayer(new RoundedBitmapDisplayer(15000))
			.showImageOnLoading(R.drawable.avatardef_teacher_r)
			.showImageForEmptyUri(R.drawable.avatardef_teacher_r)
			.showImageOnFail(R.drawable.avatardef_teacher_r)
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.cacheOnDisc(true)
			.build();
		
		// displayAvatarTeacher rebuilds these with its own radius. Until then, type four gets a
		// round teacher avatar.
		if(teacherOptions==null)
			teacherOptions = new DisplayImageOptions.Builder()
			.displayer(new RoundedBitmapDisplayer(15000))
			.showImageOnLoading(R.drawable.avatardef_teacher_r)
			.showImageForEmptyUri(R.drawable.avatardef_teacher_r)
			.showImageOnFail(R.drawable.avatardef_teacher_r)
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();
		
		if(noCacheOptions==null)
			noCacheOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.bg_default)
			.showImageForEmptyUri(R.drawable.bg_default)
			.showImageOnFail(R.drawable.bg_default)
			.cacheInMemory(false)
			.cacheOnDisc(false)
			.build();
		
	}
	
	/**
	 * 带圆角的图片加载
	 * @param url
	 * @param imageView
	 * @param loadRes
	 * @param failRes
	 * @param rounds
	 */
	public static void displayRounded(String url, ImageView imageView, int loadRes, int failRes, int rounds){
		
		{
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			// With rounds of 0 or below no displayer is set, so the image is shown with square
			// corners.
			if(rounds>0){
				builder.displayer(new RoundedBitmapDisplayer(rounds));
			}
			builder.showImageOnLoading(loadRes)
			.showImageForEmptyUri(failRes)
			.showImageOnFail(failRes)
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();
			
			// The options are stored statically and replaced on the next call, so each call in
			// effect uses its own settings.
			roundedOptions = builder.build();
		}

		try{
			ImageLoader.getInstance().displayImage(url, imageView, roundedOptions);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
	/**
	 * 圆形图片加载
	 * @param url
	 * @param imageView
	 * @param loadRes
	 * @param failRes
	 */
	public static void displayWithTimeout(String url, ImageView imageView, int loadRes, int failRes){
		
		{
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			// This method sets no timeout. It always applies the 15000 radius and the caller's
			// placeholders, and the options are rebuilt on every call.
			builder.displayer(new RoundedBitmapDisplayer(15000));
			builder.showImageOnLoading(loadRes)
			.showImageForEmptyUri(failRes)
			.showImageOnFail(failRes)
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();
			
			ImageLoaderHelper.timeoutOptions = builder.build();
		}

		try{
			ImageLoader.getInstance().displayImage(url, imageView, ImageLoaderHelper.timeoutOptions);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 默认方式加载
	 * @param url
	 * @param imageView
	 */
	public static void displayDefault(String url, ImageView imageView){
		// initOptions runs here so defaultOptions is never null, even when this runs before
		// initImageLoader.
		initOptions();
		try{
			ImageLoader.getInstance().displayImage(url, imageView, defaultOptions);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void displayByType(String url, ImageView imageView, int type){
		
		initOptions();
		
		DisplayImageOptions options;
		// For example, type 2 selects headOptions, giving a round avatar with the head
		// placeholder; type 7 selects defaultOptions.
		switch(type){
		case TYPE_ONE:
			options = noBackgroundOptions;
			break;
		case TYPE_TWO:
			options = headOptions;
			break;
		case TYPE_THREE:
			options = teacherArgbOptions;
			break;
		case TYPE_FOUR:
			// This reads teacherOptions as currently stored. After displayAvatarTeacher(url, v,
			// 10), TYPE_FOUR loads also round with radius 10.
			options = teacherOptions;
			break;
		case TYPE_FIVE:
			options = smallOptions;
			break;
		default:
			options = defaultOptions;
			break;
		}
		
		try{
			ImageLoader.getInstance().displayImage(url, imageView, options);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * 根据选项加载图片
	 * @param url
	 * @param imageView
	 * @param options 为空时使用默认选项
	 * @param listener 监听
	 */
	public static void displayWithOptions(String url, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener){
		
		// Null options are replaced by a fresh caching set without placeholders; the listener is
		// passed in both branches.
		if(options==null){
			try{
				ImageLoader.getInstance().displayImage(url, imageView, 
						new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisc(true)
						.build(), listener);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			try{
				ImageLoader.getInstance().displayImage(url, imageView, options, listener);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 带监听方式加载
	 * @param url
	 * @param imageView
	 * @param listener 监听
	 */
	public static void displayWithListener(String url, ImageView imageView, ImageLoadingListener listener){
		// This is the same as displayDefault but reports load progress and results to the
		// listener.
		initOptions();
		try{
			ImageLoader.getInstance().displayImage(url, imageView, defaultOptions, listener);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

	
	/**
	 * 先处理缓存再加载
	 * @param url
	 * @param imageView
	 */
	public static void displayAndPreload(String url, ImageView imageView){
		initOptions();
		// The URL is removed from the disc cache and then from the memory cache before displaying,
		// so neither can serve the old copy and the image is downloaded again.
		DiscCacheUtil.removeFromCache(url, ImageLoader.getInstance().getDiscCache());
		MemoryCacheUtil.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
		try{
			ImageLoader.getInstance().displayImage(url, imageView, defaultOptions);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载图片
	 * @param url
	 * @param imageView
	 * @param rounds
	 */
	public static void displayAvatarTeacher(String url, ImageView imageView, int rounds){
		
		{
			// This overwrites the shared teacherOptions, so the radius passed here carries over to
			// later TYPE_FOUR loads.
			teacherOptions = new DisplayImageOptions.Builder()
			.displayer(new RoundedBitmapDisplayer(rounds))
			.showImageOnLoading(R.drawable.avatardef_teacher_r)
			.showImageForEmptyUri(R.drawable.avatardef_teacher_r)
			.showImageOnFail(R.drawable.avatardef_teacher_r)
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();
		}

		try{
			ImageLoader.getInstance().displayImage(url, imageView, teacherOptions);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载圆角图片，只能用于4个角在同一个圆角角度下
	 * @param url
	 * @param imageView
	 * @param rounds
	 */
	public static void displayRoundedCorner(String url, ImageView imageView, int rounds, int failRes){
		// The two branches differ only in the loading drawable. With rounds 0 the radius is 0,
		// which gives square corners. The sponsor grid passes 3 dp in pixels, which is non-zero,
		// so it gets bg_default_rounds5.
		if(rounds==0){
			DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.bg_default)
            .showImageForEmptyUri(failRes)
			.showImageOnFail(failRes)
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisc(true)
            .displayer(new RoundedBitmapDisplayer(rounds))
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

			try{
				ImageLoader.getInstance().displayImage(url, imageView, options);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.bg_default_rounds5)
            .showImageForEmptyUri(failRes)
			.showImageOnFail(failRes)
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisc(true)
            .displayer(new RoundedBitmapDisplayer(rounds))
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
			
			try{
			ImageLoader.getInstance().displayImage(url, imageView, options);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * This works like displayRoundedCorner, but the caller picks the loading drawable and there is
	 * no special case for a zero radius.
	 */
	public static void displayWithRadius(String url, ImageView imageView, int radius, int loadRes, int failRes){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(loadRes)
		.showImageForEmptyUri(failRes)
		.showImageOnFail(failRes)
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
        .displayer(new RoundedBitmapDisplayer(radius))
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();

		try{
			ImageLoader.getInstance().displayImage(url, imageView, options);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取缓存图片文件路径
	 * @param url
	 * @return
	 */
	public static String getCachedFilePath(String url){
		// Returns the disc-cache path computed for the URL. This method does not check that the
		// file has been downloaded.
		return ImageLoader.getInstance().getDiscCache().get(url).getPath();
	}

	
	/**
	 * Downloads use app-specific handling through AppImageDownloader. LIFO order loads the newest
	 * requests (for example rows just scrolled into view) first. The weak memory cache lets the
	 * garbage collector reclaim bitmaps. Only one decoded size per URL is kept in memory, and the
	 * disc cache has no size limit.
	 */
	public static void initImageLoader(Context context){
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.threadPriority(5)
		.denyCacheImageMultipleSizesInMemory()
		.discCache(new UnlimitedDiscCache(FileHelper.getImageDir(context)))
		.imageDownloader(new AppImageDownloader(context))
		.tasksProcessingOrder(QueueProcessingType.LIFO)
        .memoryCache(new WeakMemoryCache())
		.writeDebugLogs()
		.build();
		
		initOptions();
		// Until this runs, every display call fails inside its try block and prints a stack trace.
		ImageLoader.getInstance().init(config);//全局配置初始的上面的参数
	}
	
	/**
	 * 图片设置一个radius
	 * @param bitmap
	 * @param radius
	 * @return
	 */
	public static Bitmap roundBitmap(Bitmap bitmap, int radius){
		// 这里需要准备2个bitmap，bitmap用来显示，output表示处理后的圆角bitmap  
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),  
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);  
        // The output is always ARGB_8888, so the cut-away corners can be transparent whatever the
        // input's config.
        Canvas canvas = new Canvas(output);  
        final Paint paint = new Paint();  
  
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());  
        final RectF rectF = new RectF(rect);  
        final float roundPx = radius;  
  
        // 开始绘制   
        paint.setAntiAlias(true);// 设置抗锯齿  
  
        // Clears the output to fully transparent, so pixels outside the rounded rectangle stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0); // 透明区域   
  
        // The colour only needs to be opaque, because the shape serves as an alpha mask for the
        // next draw.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);// 画圆角  
  
        // SRC_IN keeps bitmap pixels only where the rounded rectangle was painted.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
  
        // The same source and destination rectangle copies the bitmap unscaled. For example, a
        // 200×100 input with radius 20 returns 200×100 with 20-pixel corner arcs.
        canvas.drawBitmap(bitmap, rect, rect, paint); 
        return output;

	}
	
}
