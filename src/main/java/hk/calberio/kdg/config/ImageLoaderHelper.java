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
import com.nostra13.universalimageloader.core.assist.a_2;
import com.nostra13.universalimageloader.core.assist.h_2;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import download.AppImageDownloader;
import hk.calberio.kdg.R;
import hk.welrolor.FileHelper;

/**
 * 图片加载类
 */
public class ImageLoaderHelper {

	/**
	 * Type codes for displayByType; TYPE_NONE and any unlisted value fall back to defaultOptions.
	 */
	public final static int TYPE_NONE = 0;
	public final static int TYPE_ONE = 1;
	public final static int TYPE_TWO = 2;
	public final static int TYPE_THREE = 3;
	public final static int TYPE_FOUR = 4;
	public final static int TYPE_FIVE = 5;
	
	private static DisplayImageOptions defaultOptions;
	private static DisplayImageOptions roundedOptions;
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
		// Each option set is built once and then reused; every display method that reads these
		// fields calls this first. RGB_565 uses half the memory per pixel of ARGB_8888 but has no
		// alpha.
		if(defaultOptions==null)
			defaultOptions = new DisplayImageOptions.Builder()
			.P(R.drawable.bg_default)
			.L(R.drawable.bg_default)
			.N(R.drawable.bg_default)
			.w(true)
			.y(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		
		if(noBackgroundOptions==null)
			noBackgroundOptions = new DisplayImageOptions.Builder()
			.P(R.drawable.nobg)
			.L(R.drawable.nobg)
			.N(R.drawable.nobg)
			.w(true)
			.y(true)
			.build();
		
		// A radius of 15000 exceeds half the side of any normal bitmap, so the rounding spans the
		// whole image and gives a round shape.
		if(headOptions==null)
			headOptions = new DisplayImageOptions.Builder()
			.P(R.drawable.bg_head_default)
			.L(R.drawable.bg_head_default)
			.N(R.drawable.bg_head_default)
			.K(true)
			.displayer(new RoundedBitmapDisplayer(15000)) //圆角
			.w(true)
			.y(true)
			.build();
		
		if(smallOptions==null)
			smallOptions = new DisplayImageOptions.Builder()
			.K(true)
			.displayer(new RoundedBitmapDisplayer(150)) //圆角
			.w(true)
			.y(true)
			.build();
		
		if(teacherArgbOptions==null)
			teacherArgbOptions = new DisplayImageOptions.Builder()
			.displayer(new RoundedBitmapDisplayer(15000))
			.P(R.drawable.avatardef_teacher_r)
			.L(R.drawable.avatardef_teacher_r)
			.N(R.drawable.avatardef_teacher_r)
			.K(true)
			.w(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.y(true)
			.build();
		
		
		if(noCacheOptions==null)
			noCacheOptions = new DisplayImageOptions.Builder()
			.P(R.drawable.bg_default)
			.L(R.drawable.bg_default)
			.N(R.drawable.bg_default)
			.w(false)
			.y(false)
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
		
		if(roundedOptions==null){
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			// A rounds of 0 or less keeps the default displayer, so the image is shown unrounded.
			if(rounds>0){
				builder.displayer(new RoundedBitmapDisplayer(rounds));
			}
			builder.P(loadRes)
			.L(failRes)
			.N(failRes)
			.K(true)
			.w(true)
			.y(true)
			.build();
			
			roundedOptions = builder.build();
		}

		// Exceptions from displayImage are printed and swallowed, so a failed call leaves the view
		// as it was; the other display methods do the same.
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
		
		if(ImageLoaderHelper.timeoutOptions==null){
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			// Same large radius as headOptions: the image is drawn round, as the javadoc says.
			builder.displayer(new RoundedBitmapDisplayer(15000));
			builder.P(loadRes)
			.L(failRes)
			.N(failRes)
			.K(true)
			.w(true)
			.y(true)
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
		
		// A null options falls back to a fresh option set with no placeholders, built on every
		// call.
		if(options==null){
			try{
				ImageLoader.getInstance().displayImage(url, imageView, 
						new DisplayImageOptions.Builder()
						.w(true)
						.y(true)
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
		a_2.b(url, ImageLoader.getInstance().p());
		h_2.e(url, ImageLoader.getInstance().t());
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
		
		if(teacherOptions==null){
			teacherOptions = new DisplayImageOptions.Builder()
			.displayer(new RoundedBitmapDisplayer(rounds))
			.P(R.drawable.avatardef_teacher_r)
			.L(R.drawable.avatardef_teacher_r)
			.N(R.drawable.avatardef_teacher_r)
			.K(true)
			.w(true)
			.y(true)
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
		// Both branches differ only in the loading placeholder: a square one when rounds is 0, a
		// rounded one otherwise. rounds is in pixels.
		if(rounds==0){
			DisplayImageOptions options = new DisplayImageOptions.Builder()
            .P(R.drawable.bg_default)
            .L(failRes)
			.N(failRes)
			.K(true)
			.w(true)
			.y(true)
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
            .P(R.drawable.bg_default_rounds5)
            .L(failRes)
			.N(failRes)
			.K(true)
			.w(true)
			.y(true)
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
	
	public static void displayWithRadius(String url, ImageView imageView, int radius, int loadRes, int failRes){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.P(loadRes)
		.L(failRes)
		.N(failRes)
		.K(true)
		.w(true)
		.y(true)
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
		return ImageLoader.getInstance().p().get(url).getPath();
	}

	
	public static void initImageLoader(Context context){
		// LIFO loads the most recently requested image first, so views just scrolled into sight
		// take priority over ones already gone. WeakMemoryCache lets the garbage collector reclaim
		// cached bitmaps; UnlimitedDiscCache puts no size cap on the image directory, which
		// GlideHelper also uses.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.O(5)
		.x()
		.y(new UnlimitedDiscCache(FileHelper.getImageDir(context)))
		.imageDownloader(new AppImageDownloader())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
        .memoryCache(new WeakMemoryCache())
		.P()
		.build();
		
		// The display methods also build these on demand, so this only prepares them before the
		// first request.
		initOptions();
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
        // The output is ARGB_8888 so the cut corners can be transparent; it has the same size as
        // the source.
        Canvas canvas = new Canvas(output);  
        final Paint paint = new Paint();  
  
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());  
        final RectF rectF = new RectF(rect);  
        final float roundPx = radius;  
  
        // 开始绘制   
        paint.setAntiAlias(true);// 设置抗锯齿  
  
        // Clears to fully transparent so everything outside the rounded rect stays see-through.
        canvas.drawARGB(0, 0, 0, 0); // 透明区域   
  
        // Only the alpha of this colour matters: the rect acts as a mask, and its colour is
        // replaced by the bitmap.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);// 画圆角  
  
        // Must be set after the mask is drawn. SRC_IN keeps the bitmap's pixels only where the
        // mask is opaque, so the two draws cannot swap order.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
  
        canvas.drawBitmap(bitmap, rect, rect, paint); 
        // The input bitmap is left untouched and not recycled; the caller owns both bitmaps.
        return output;

	}
	
}
