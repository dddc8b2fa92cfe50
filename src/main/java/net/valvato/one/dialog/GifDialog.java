/*
 * Keeps a GIF source string and, in its constructor, builds an inner view that can read an input
 * stream fully into memory, decode it as a Movie and allocate a bitmap and canvas of the movie's
 * size. Showing the dialog runs init before the base show.
 */
package net.valvato.one.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.valvato.framework.tools.ImageLoader;

/** 
 * 显示GIF图片的Dialog.
 */  
public class GifDialog extends Dialog {
	
	private ImageView mLoadingIconView; // 加载图标
	
	private String mGirSrc = null; // 资源
	
	private Bitmap mBitmap = null;
	
	private int mWidth = 0;
	private int mHeight = 0;
	
	private Context mContext = null;
	
	GifView mGifView = null;
	
	public GifDialog(Context context,String src) {
		super(context, android.R.style.Theme_NoTitleBar);
		mContext = context;
		mGirSrc = src;
		
		// The view is built in the constructor, so it exists before show is first called.
		mGifView = new GifView(mContext);
	}  
	
	/**   
	 * Gif图片显示view
	 */  
	public class GifView extends View {  
		private Movie mMovie;  
		private long mMovieStart;  
		private Bitmap mBitmap;  
		private Canvas mCanvas;  
		
		public GifView(Context context) {  
			super(context);  
		}  
		
		/**  
		 * 字节流转字节数组  
		 */  
		private byte[] streamToBytes(InputStream is) {  
			// Reads the stream in 1024-byte chunks until read returns -1. An IOException ends the
			// loop without being reported, and the bytes read so far are returned, so a failing
			// stream can give a short or empty array.
			ByteArrayOutputStream os = new ByteArrayOutputStream(1024);  
			byte[] buffer = new byte[1024];  
			int len;  
			try {  
				while ((len = is.read(buffer)) >= 0) {  
					os.write(buffer, 0, len);  
				}  
			} catch (IOException e) {  
			}  
			return os.toByteArray();  
		}  
		
		@Override  
		protected void onDraw(Canvas canvas) {
		}  
		
		/**  
		 * 设置Gif图片源  
		 */  
		public void setGif(InputStream is) {  
			setFocusable(true);  
			byte[] array = streamToBytes(is);  
			mMovie = Movie.decodeByteArray(array, 0, array.length);  
			// ARGB_8888 takes four bytes per pixel; a 200x100 GIF needs 4 * 200 * 100 = 80,000
			// bytes.
			mBitmap = Bitmap.createBitmap(mMovie.width(), mMovie.height(), Bitmap.Config.ARGB_8888);  
			mCanvas = new Canvas(mBitmap);  
		}  
		
	}  
	
	ImageLoader.ImageLoaderListener mImageLoaderListener = new ImageLoader.ImageLoaderListener() {
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			
		}
	};
	
	private void init() {
	}
	
	@Override  
	public void show() {
		init();
		super.show();
	}
	
}
