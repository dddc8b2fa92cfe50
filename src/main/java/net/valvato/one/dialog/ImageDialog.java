/*
 * Shows a full-screen pager of images given as a URL list, opening on the page whose URL matches
 * the one passed in. Each show runs init, which rebuilds the layout, pager and title bar. Each
 * page's ScaleImageView is filled by an asynchronous ImageLoader call, and the listener caches
 * every loaded bitmap in mBitmaps. The download button reads the current page's bitmap from that
 * cache, writes it to external storage and asks the media scanner to index it. Tapping an image or
 * the back button dismisses the dialog.
 */
package net.valvato.one.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.widget.ScaleImageView;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.one.activity.MainActivity;
import net.valvato.one.widget.CustomToast;
import net.ellabex.www.R;

/**
 * 查看大图（滑动）
 */
public class ImageDialog extends Dialog {

	private ViewPager mViewPager;	// 分页视图
	private ImagePager mPagerAdapter;	// 分页适配器
	private int mCurrentIndex = 0;	// 当前页数
	private int mImageCount = 0;	// 图片总数
	private ImageView mLoadingIconView;	// 刷新图标
	private ArrayList<String> mImageArray;	// 图片URL列表
	/**
	 * Filled only by the loader callback, keyed by the reported image URI. The save button reads
	 * it by the current page's URL, so a page that has not finished loading has nothing to save.
	 */
	private HashMap<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();	// 已载入的图片
	
	private Context mContext = null;
	
	private TitleBar mTitleBar;
	
	public ImageDialog(Context context, ArrayList<String> imageArray, String imageUrl) {
		super(context, android.R.style.Theme_NoTitleBar);
		mContext = context;
		mImageArray = imageArray;
		mImageCount = mImageArray.size();
		
		// Finds the first URL equal to imageUrl; with no match mCurrentIndex stays 0. For the list
		// [a, b, c] and "b", the pager opens on page 1. imageUrl must not be null, because equals
		// is called on it.
		for (int i = 0; i < imageArray.size(); i++) {
			if (imageUrl.equals(imageArray.get(i))) {
				mCurrentIndex = i;
				break;
			}
		}
	}
	
	private void init() {
		getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
		// 载入界面
		setContentView(R.layout.dialog_image);
		
		mViewPager = (ViewPager)findViewById(R.id.image_pager);
		mPagerAdapter = new ImagePager();
		mViewPager.setAdapter(mPagerAdapter);
		// Passing false jumps straight to the starting page instead of animating through the
		// earlier ones.
		mViewPager.setCurrentItem(mCurrentIndex, false);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		
		// 加载loading图标
		mLoadingIconView = (ImageView)findViewById(R.id.loading_icon);
		mLoadingIconView.setVisibility(View.GONE);
		// The icon ends up visible and stays so until the first load callback hides it.
		mLoadingIconView.setVisibility(View.VISIBLE);
		
		// 获取TitleBar
		mTitleBar = (TitleBar)findViewById(R.id.title_bar);
		// 设置页数
		setTitleText(mCurrentIndex); 
		// 设置背景
		mTitleBar.setBackgroundResource(R.drawable.pic_preview_bg); 
		// 设置返回
		mTitleBar.setLeftBtn(R.drawable.back_btn_selector, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// 设置下载按钮
		mTitleBar.setRightBtn(R.drawable.bottom_download_btn_selector, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getCurrentItem can index mImageArray because each page position is the same as
				// its index in the list.
				Bitmap bitmap = mBitmaps.get(mImageArray.get(mViewPager.getCurrentItem()));
				if (bitmap != null && Tools.haveExternalStorage()) {
					// The path is the save directory from Tools plus a generated jpg file name.
					// The scan call then registers the file as image/jpeg so that the media store
					// lists it.
					String path = Tools.getAutoSaveFileName("jpg");
					path = Tools.getSavePath(mContext) + path;
					try {
						Tools.saveBmpFile(bitmap, path);
						MediaScannerConnection.scanFile(mContext, new String[] { path }, new String[] { "image/jpeg" }, null);
						CustomToast.getInstance(MainActivity.getInstance()).showToast("成功保存至相册");
					}
					catch (UnsupportedOperationException e) {
						e.printStackTrace();
						CustomToast.getInstance(MainActivity.getInstance()).showToast("图像保存失败");
					}
					catch (IOException e) {
						e.printStackTrace();
						CustomToast.getInstance(MainActivity.getInstance()).showToast("图像保存失败");
					}
				}
				else {
					// Reached when the current image is not cached yet or when no external storage
					// is reported.
					CustomToast.getInstance(MainActivity.getInstance()).showToast("图像保存失败");
				}
			}
		});
	}
	
	private void setTitleText(int index) {
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	@Override
	public void show() {
		init();
		super.show();
	}
	
	public class ImagePager extends PagerAdapter {
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			// The count was taken from the list size in the constructor, so later changes to the
			// list do not change the page count.
			return mImageCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its own image view, so the key that instantiateItem returns is
			// compared by identity.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// 生成图片视图
			ScaleImageView imageView = new ScaleImageView(mContext);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			imageView.setBackgroundResource(android.R.color.black);
			imageView.setContentDescription("");
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			
			// 加载图片
			ImageLoader.loadImage(mContext, mImageArray.get(position), imageView, mImageLoaderListener);
			ViewPager vPager = ((ViewPager) container);
			// The view is attached to the container before it is returned, as instantiateItem must
			// do.
			vPager.addView(imageView, 0);
			
			// 设置监听器
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss(); // 触摸后退出
				}
			});
			return imageView;
		}
	}
	
	ImageLoader.ImageLoaderListener mImageLoaderListener = new ImageLoader.ImageLoaderListener() {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Any completed load hides the single loading icon, even while other pages are still
			// loading.
			mLoadingIconView.setVisibility(View.GONE);
			// A null bitmap means the load failed. The page then shows the default picture and
			// nothing is cached, so saving that page shows the failure toast.
			if (loadedImage != null) {
				mBitmaps.put(imageUri, loadedImage);
				ScaleImageView imageView = ((ScaleImageView)view);
				imageView.setImageBitmap(loadedImage);				
			}
			else {
				((ScaleImageView)view).setImageResource(R.drawable.article_top_default_pic);
			}
			view.invalidate();
		}
	};
	
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			setTitleText(position);
		}
	};
	
}
