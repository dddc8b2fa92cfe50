/*
 * Static helpers used across the app: MD5 hashing and URL encoding for request strings, device and
 * version lookups, soft-keyboard control, relative-time text, Base64 object serialisation, storage
 * paths, and bitmap saving, downsampling and corner or circle cropping. The methods keep no state
 * of their own. Several read the application instance or the Config and CacheDBHelper singletons,
 * so those must exist before the call. getCircleBitmap builds on roundCorner, and compressIamge
 * decodes its file twice, first for the size only.
 */
package net.valvato.framework.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.valvato.one.Config;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.storage.CacheDBHelper;

public class Tools {

	/** dz 接口签名密钥 */
	public static class s {
		/**
		 * Returns Config.PRIVATE_KEY, or an empty string when it is null, so callers always get a
		 * non-null string.
		 */
		public String as() {
			return Config.PRIVATE_KEY == null ? "" : Config.PRIVATE_KEY;
		}
	}

	/** 32位小写 md5 */
	public static String md5(String str) {
		try {
			// Hashes the UTF-8 bytes of str; any exception, a null str included, is caught and
			// gives an empty string.
			byte[] bytes = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking with 0xff stops sign extension of negative bytes, and %02x pads to two
				// digits, so the 16 digest bytes give 32 lowercase hex characters; byte 0x0a
				// becomes "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getEnCode(String str) throws UnsupportedEncodingException {
		return URLEncoder.encode(str, "UTF-8");
	}

	/** 去掉字符串首尾的 c */
	public static String trim(String str, String c) {
		// Strips every repeated copy, not just one: trim("--a--", "-") returns "a".
		while (str.startsWith(c)) {
			str = str.substring(c.length());
		}
		while (str.endsWith(c)) {
			str = str.substring(0, str.length() - c.length());
		}
		return str;
	}

	public static boolean stringIsNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static String getIMEI() {
		Context context = ValvatoApp.getInstance();
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId may throw, for example without the needed permission, or return null;
			// both cases fall through to the ANDROID_ID lookup.
			imei = tm.getDeviceId();
		} catch (Exception e) {
		}
		if (imei == null) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Never returns null: the result is an empty string when neither identifier is available.
		return imei == null ? "" : imei;
	}

	public static String getBuild() {
		return Build.MODEL;
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// A version code of 0 means the package info could not be read.
			return 0;
		}
	}

	/** 读取 2G/3G 下是否显示图片的设置 */
	public static void setConfigIsShowPic() {
		// m2g3gNoImage becomes true only when the stored picture mode is 0.
		Config.getInstance().mAppInfo.m2g3gNoImage = CacheDBHelper.getInstance().getPicMod() == 0;
	}

	public static String getStringByName(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		// getIdentifier returns 0 for an unknown name, which is mapped to an empty string instead
		// of a resource lookup that would throw.
		return id == 0 ? "" : context.getString(id);
	}

	/** 用浏览器打开网址 */
	public static void gotoUrlByWebView(Activity activity, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(intent);
	}

	public static void hideSoftInput(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			hideSoftInput(activity, view);
		}
	}

	public static void hideSoftInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showSoftInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/** 将 dateline(秒) 转为 "N分钟前" 之类 */
	public static String calculateLastTime(long dateline) {
		// Seconds elapsed picks the band: diff 90 gives "1分钟前", and diff 7200 is at least 3600 and
		// under 86400, so it gives 7200/3600 = "2小时前". A dateline in the future gives a negative
		// diff and so "刚刚".
		long diff = System.currentTimeMillis() / 1000 - dateline;
		if (diff < 60) {
			return "刚刚";
		} else if (diff < 3600) {
			return diff / 60 + "分钟前";
		} else if (diff < 86400) {
			return diff / 3600 + "小时前";
		} else if (diff < 86400 * 7) {
			return diff / 86400 + "天前";
		}
		// Seven days or more shows the absolute date; dateline is multiplied by 1000 because Date
		// takes milliseconds.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(dateline * 1000));
	}

	/** 对象序列化为 Base64 字符串 */
	public static String Serialize(Object obj) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.close();
			// NO_WRAP keeps the text on one line, and Deserialize decodes with the same flag.
			// Serialisation failures return null.
			return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Object Deserialize(String str) {
		try {
			// A bad Base64 string, a stream error or an unknown class all return null instead of
			// throwing.
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
			Object obj = ois.readObject();
			ois.close();
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean haveExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getCachePath(Context context) {
		return context.getCacheDir().getAbsolutePath();
	}

	/** 拍照临时目录 */
	public static String getCaremaPath(Context context) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
		// getExternalFilesDir gives null when external storage is unavailable, so the internal
		// cache directory is used instead.
		if (dir == null) {
			dir = context.getCacheDir();
		}
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** 图片保存目录，以 / 结尾 */
	public static String getSavePath(Context context) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// The trailing separator lets callers append a file name directly, such as one from
		// getAutoSaveFileName.
		return dir.getAbsolutePath() + File.separator;
	}

	public static String getAutoSaveFileName(String ext) {
		// The quoted 'IMG' stays literal, so the name is IMG_, then date and time digits, then the
		// extension. Two calls within the same second give the same name.
		return new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + "." + ext;
	}

	public static void saveBmpFile(Bitmap bitmap, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
	}

	/** 按最大边长 size 压缩图片并存为 compressFile */
	public static Bitmap compressIamge(String imageFile, int size, String compressFile) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// The first pass only fills outWidth and outHeight and allocates no pixels.
		BitmapFactory.decodeFile(imageFile, opts);
		int max = Math.max(opts.outWidth, opts.outHeight);
		opts.inJustDecodeBounds = false;
		// Uses the integer ratio of the longer side to size. A 4000x3000 image with size 1000
		// gives 4, which decodes to about 1000x750. An image already within size keeps factor 1.
		opts.inSampleSize = max > size ? max / size : 1;
		Bitmap bitmap = BitmapFactory.decodeFile(imageFile, opts);
		// A null bitmap, as from an unreadable file, skips the write and is returned as null. A
		// failed write still returns the decoded bitmap.
		if (bitmap != null) {
			try {
				FileOutputStream out = new FileOutputStream(compressFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/** 圆角图片 */
	public static Bitmap roundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Draws the rounded mask first. SRC_IN then keeps the source only where the mask is
		// opaque, so the corners of the ARGB_8888 output stay transparent.
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** 圆形图片 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// Crops the centred square whose side is min(width, height) and rounds it with half that
		// side as radius. A 300x100 input crops x 100 to 199 with radius 50, which gives a full
		// circle.
		return roundCorner(Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size), size / 2);
	}
}
