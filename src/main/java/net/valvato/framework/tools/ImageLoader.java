/*
 * Gets bitmaps for views in three steps, each tried only when the one before finds nothing: an
 * in-memory soft-reference cache, then a cache file named after the URL, then an HTTP download
 * into that file. Results go to ImageLoaderListener. loadImage checks the network setting in
 * Config. loadImageForce looks in the shared mBitmapList map and, on a miss, starts
 * AsyncImageTask, which decodes the file, downloads if needed and puts good bitmaps back in the
 * map. computeSampleSize keeps decodes near a requested pixel count. compressImage re-encodes
 * large pictures into temp.jpg in the images directory.
 */
package net.valvato.framework.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncRunnable;
import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpResponse;
import net.valvato.one.Config;

/**
 * Image loader
 */
public class ImageLoader {
	
	public interface ImageLoaderListener {
		void onLoadingComplete(String imageUrl, View targetView, Bitmap loadedImage);
	}
	
	/**
	 * The background step decodes the cache file and downloads only on a miss. The post-execute
	 * step caches the bitmap and notifies the listener.
	 */
	public static class AsyncImageTask extends AsyncRunnable<Void, Bitmap> {
		
		protected ImageLoaderListener mListener;
		protected String mImageUrl;
		protected String mCacheFilename;
		protected View mTargetView;
		protected int mImageWidth;
		protected int mImageHeigth;
		protected boolean isCacheable;
		
		public AsyncImageTask(String imageUrl, String cacheFilename, View targetView, int imageWidth,
				int imageHeight, ImageLoaderListener listener, boolean isCacheable) {
			super();
			this.mImageUrl = imageUrl;
			this.mListener = listener;
			this.mCacheFilename = cacheFilename;
			this.mTargetView = targetView;
			this.mImageWidth = imageWidth;
			this.mImageHeigth = imageHeight;
			this.isCacheable = isCacheable;
		}
		
		@Override
		protected Bitmap doInBackground() {
			// A null here means the file is missing or can't be decoded, or decoding ran out of
			// memory, and each of these leads to a download.
			Bitmap imageBitmap = loadImageFromFile(mCacheFilename, mImageWidth, mImageHeigth);
			if (imageBitmap == null) {
				//本地没有缓存时下载到缓存文件
				HttpResponse response = HttpClient.getInstance().downloadFile(mImageUrl, null, null, mCacheFilename);
				// The file is decoded again only when the download reports a response file.
				// Otherwise the listener receives null.
				if (response != null && response.responseFile != null) {
					imageBitmap = loadImageFromFile(mCacheFilename, mImageWidth, mImageHeigth);
				}
			}
			return imageBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap imageBitmap) {
			// Bitmaps are stored in memory only when a listener exists. A listener-less task still
			// leaves the downloaded file behind.
			if (mListener != null) {
				//将图片缓存到内存
				if (isCacheable && imageBitmap != null) {
					// The key is the URL, the same key that loadImageForce looks up. A null result
					// is never cached, so the next call tries again.
					mBitmapList.put(mImageUrl, new SoftReference<Bitmap>(imageBitmap));
				}
				mListener.onLoadingComplete(mImageUrl, mTargetView, imageBitmap);
			}
			
			super.onPostExecute(imageBitmap);
		}
		
		@Override
		protected void onProgressUpdate(Void value) {

			super.onProgressUpdate(value);
		}
		
	}
	
	/**
	 * Images at least this many pixels high are downsampled by compressImage, not only
	 * recompressed.
	 */
	public static final int MAX_PIC_HEIGHT   = 800;
	/**
	 * Limit of 1 MiB (1048576 bytes). Shorter images at or under this size are returned unchanged.
	 */
	public static final int MAX_PIC_SIZE     = 1024 * 1024;
	public static final int MAX_PIC_COUNT    = 1;
	
	/**
	 * Shared by all loads. Keys are image URLs, or a resource ID as a decimal string. Under memory
	 * pressure the collector may clear a soft reference, get() then returns null, and the image is
	 * loaded again.
	 */
	private static HashMap<String, SoftReference<Bitmap>> mBitmapList = new HashMap<String, SoftReference<Bitmap>>();
	
	/** 清除图片缓存 */
	public static void cleanImageCache(Context context) {
		// Deletes the whole images directory through a shell "rm -r". The next getImageCachePath
		// call creates it again, empty. mBitmapList is not touched.
		try {
			Runtime.getRuntime().exec(new String[] { "sh", "-c", "rm -r " + getImageCachePath(context).getAbsolutePath() });
		} catch (IOException e) {
			DEBUG.e(e.getMessage(), e.fillInStackTrace());
		}
	}
	
	/**
	 * Returns the original file when the image is under 800 pixels high and at most 1 MiB.
	 * Otherwise it re-encodes the image as JPEG into temp.jpg. All calls share that temp.jpg, so a
	 * later re-encode overwrites the file returned earlier.
	 */
	public static File compressImage(Context context, String filename) {
		File result = new File(filename);
		File resultTemp = new File(getImageCachePath(context), "temp.jpg");
		BitmapFactory.Options imageOptions = new BitmapFactory.Options();
		imageOptions.inTempStorage = new byte[16 * 1024];
		// A bounds-only decode fills outHeight without allocating pixels, so the branch can be
		// chosen cheaply.
		imageOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, imageOptions);
		//根据缩放比例决定压缩
		if (imageOptions.outHeight < MAX_PIC_HEIGHT) {
			//通过后缀压缩
			if (result.length() > MAX_PIC_SIZE) {
				try {
					imageOptions.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeFile(filename, imageOptions);
					FileOutputStream fos = new FileOutputStream(resultTemp);
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)) {
						fos.flush();
					}
					fos.close();
					bitmap.recycle();
				} catch (Exception e) {
					DEBUG.e(e.getMessage(), e.fillInStackTrace());
				}
			} else {
				resultTemp = result;
			}
		} else {
			// Integer division gives the factor. For example, 2000 pixels high gives 2000 / 800 =
			// 2 and a decode about 1000 high, while 1500 gives 1 and keeps full size.
			int sampleSize = imageOptions.outHeight / MAX_PIC_HEIGHT;
			imageOptions.inSampleSize = sampleSize > 0? sampleSize : 1;
			imageOptions.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(filename, imageOptions);
			
			try {
				FileOutputStream fos = new FileOutputStream(resultTemp);
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
					fos.flush();
				}
				fos.close();
			} catch (Exception e) {
				DEBUG.e(e.getMessage(), e.fillInStackTrace());
			}
			bitmap.recycle();
		}
		return resultTemp;
	}
	
	/**
	 * 计算初始图片的采样比
	 * the initial sample size is computed by the targetted size (the
	 * approximate size of the image). The default minSideLength is 128, so the
	 * initial sample size is at least [width/128, height/128](take smaller one).
	 * If maxNumOfPixels is provided, the initial sample size is at least [
	 * sqrt((width*height)/maxNumOfPixels)]
	 */
	private static int computeInitialSampleSize(
			BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		// lowerBound is the smallest factor that brings w*h within maxNumOfPixels. For example,
		// 2000x1500 with a 30000-pixel target gives ceil(sqrt(100)) = 10. When minSideLength is
		// -1, upperBound is the constant 128, so lowerBound is returned whenever a pixel limit is
		// given.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
				.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound)
			return lowerBound;

		if ((maxNumOfPixels == -1) && (minSideLength == -1))
			return 1;
		else if (minSideLength == -1)
			return lowerBound;
		else
			return upperBound;
	}

	/**
	 * 计算采样比
	 */
	public static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);
		int roundedSize;
		// Factors up to 8 round up to a power of two, so 5 becomes 8 and 3 becomes 4. Larger
		// factors round up to a multiple of 8, so 10 becomes (10 + 7) / 8 * 8 = 16.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	/** 获取文件字节流 */
	private static byte[] getBytesFromFile(File file) {
		byte[] bytes = null;
		if (file != null) {
			// Reads in 1000-byte chunks. Returns null for a null file or on any IOException, never
			// partial data.
			int bytesize = 1000;
			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream(bytesize);
				byte[] b = new byte[bytesize];
				int n;
				while ((n = fis.read(b)) != -1) {
					bos.write(b, 0, n);
				}
				fis.close();
				bos.close();
				b = null;
				bytes = bos.toByteArray();
			} catch (IOException ex) {
			}
		}
		return bytes;
	}
	
	/**
	 * Get image cache directory path
	 * @param context
	 */
	public static File getImageCachePath(Context context) {
		// Each path helper creates its directory on demand, so callers can write into the result
		// at once.
		File imageCacheDir = new File(Tools.getCachePath(context) + File.separator + "images");
		if (!imageCacheDir.exists()) {
			imageCacheDir.mkdirs();
		}
		return imageCacheDir;
	}
	
	/**
	 * Get logo image cache directory path
	 * @param context
	 */
	public static File getLogoCachePath(Context context) {
		File imageCacheDir = new File(Tools.getCachePath(context) + File.separator + "logos");
		if (!imageCacheDir.exists()) {
			imageCacheDir.mkdirs();
		}
		return imageCacheDir;
	}
	
	public static String getSplashPath(Context context) {
		File imageCacheDir = new File(Tools.getCachePath(context) + File.separator + "splash");
		if (!imageCacheDir.exists()) {
			imageCacheDir.mkdirs();
		}
		// Unlike the other helpers, this returns a String that ends with the separator, ready for
		// a filename to be appended.
		return imageCacheDir.getPath() + File.separator;
	}
	
	/**
	 * Load image from url
	 * @param context
	 * @param imageUrl URL to restore image
	 * @param targetView target view to implements setImageBitmap(Bitmap imageBitmap)
	 * @param imageWidth target image width you need
	 * @param imageHeight target image height you need
	 * @param listener a listener to execute when finish load image
	 */
	public static void loadImage(Context context, String imageUrl, View targetView, 
			int imageWidth, int imageHeight, ImageLoaderListener listener) {
		// Loads unless Config's m2g3gNoImage flag is set and is2g3g() is true at the same time. In
		// that case nothing runs and the listener is never called.
		if (!Config.getInstance().mAppInfo.m2g3gNoImage || !Config.getInstance().mAppInfo.is2g3g()) {
			//如果用户未设置无图, 或设置了无图但当前是WIFI
			loadImageForce(context, imageUrl, targetView, imageWidth, imageHeight, listener, true);
		}
	}

	public static void loadImage(Context context, String imageUrl, View targetView, ImageLoaderListener listener) {
		loadImage(context, imageUrl, targetView, 0, 0, listener);
	}
	
	/**
	 * 根据资源ID加载, 并缓存到内存
	 * @param context
	 * @param resId 资源ID
	 * @return
	 */
	public static Bitmap loadImageByResId(Context context, int resId) {
		Bitmap bitmap = null;
		// Resource keys share mBitmapList with URL keys. A cleared soft reference yields null,
		// which leads to a fresh decode.
		String imagekey= "" + resId;
		if (mBitmapList.containsKey(imagekey)) {
			bitmap = mBitmapList.get(imagekey).get();
		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			mBitmapList.put(imagekey, new SoftReference<Bitmap>(bitmap));
		}
		return bitmap;
	}
	
	/** 加载图片字节流 */
	public static byte[] loadImageBytes(String filename) {
		// Returns null for a missing file, because loadImageFile gives null and getBytesFromFile
		// passes it through.
		return getBytesFromFile(loadImageFile(filename));
	}
	
	/** 加载缓存 */
	public static File loadImageFile(String filename) {
		File imageFile = new File(filename);
		if (!imageFile.exists()) {
			imageFile = null;
		}
		return imageFile;
	}

	public static void loadImageForce(Context context, String imageUrl, View targetView, int imageWidth,
			int imageHeight, ImageLoaderListener listener, boolean isCacheable) {
		
		Bitmap bitmap = null;
		// With isCacheable false, the memory cache is not read here and the task does not write to
		// it.
		if (isCacheable && mBitmapList.containsKey(imageUrl)) {
			bitmap = mBitmapList.get(imageUrl).get();
		}
		
		if (bitmap == null) {
			// The file name depends only on the URL, so a file downloaded once is reused after a
			// memory-cache miss.
			String filename = parseImageUrl(context, imageUrl);
			new AsyncImageTask(imageUrl, filename, targetView, imageWidth, imageHeight, listener, isCacheable).execute();
		} else {
			// A memory hit calls the listener synchronously on the caller's thread. On this path
			// the listener must be non-null, while the task path accepts null.
			listener.onLoadingComplete(imageUrl, targetView, bitmap);
		}
	}
	

	public static void loadImageForce(Context context, String imageUrl, View targetView, ImageLoaderListener listener) {
		loadImageForce(context, imageUrl, targetView, 0, 0, listener, true);
	}
	
	/**
	 * Load image from file path
	 * @param filename the image file path
	 * @param imageWidth target image width you need
	 * @param imageHeight target image height you need
	 * @return Bitmap
	 */
	public static Bitmap loadImageFromFile(String filename, int imageWidth, int imageHeight) {
		Bitmap imageBitmap = null;
		boolean isFileExist = new File(filename).exists();
		try {
			if (isFileExist) {
				// Both sizes must be positive for scaling, and their product is the pixel budget.
				// For example, 200x150 allows about 30000 pixels. Zero sizes decode at full size.
				if (imageWidth > 0 && imageHeight > 0) {
					//生存缩略图时指定size
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filename, options);
					options.inSampleSize = computeSampleSize(options, -1, imageWidth * imageHeight);
					options.inJustDecodeBounds = false;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					options.inPurgeable = true;
					options.inInputShareable = true;
					imageBitmap = BitmapFactory.decodeFile(filename, options);
				} else {
					imageBitmap = BitmapFactory.decodeFile(filename);
				}
			}
		} catch (OutOfMemoryError e) {
			// Out of memory is logged and followed by a garbage-collection request. The method
			// then returns null rather than throwing.
			DEBUG.e("Out of memory in load image: " + filename);
			System.gc();
		}
		return imageBitmap;
	}
	
	public static String parseImageUrl(Context context, String imageUrl) {
		// The file name is Tools.md5 of the URL, so one URL always maps to one file in the images
		// directory.
		return getImageCachePath(context).getPath() + File.separator + Tools.md5(imageUrl);
	}
	
	public static String parseLogoUrl(Context context, String imageUrl) {
		return getLogoCachePath(context).getPath() + File.separator + Tools.md5(imageUrl);
	}

}
