/*
 * Starts a gallery pick or a camera capture through startActivityForResult, using request codes
 * ALBUM_MODE and CAMERA_MODE. getImagePath then turns the returned Intent into a file path, and
 * compress shrinks that file. The camera writes to a name under Tools.getCaremaPath that the
 * caller supplies, for example from getCameraTmpFilename.
 */
package net.valvato.framework.tools;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.one.Config;

public class ImageSelector {

  public static final int ALBUM_MODE = 1;
  public static final int CAMERA_MODE = 0;

  private static final String MIME_TYPE_IMAGE = "image/*";
  private final SimpleDateFormat mDateFormat = new SimpleDateFormat(
      "'IMG'_yyyyMMdd_HHmmss", Locale.CHINA);

  // 基实现类
  private BaseActivity mActivity = null;

  public ImageSelector(BaseActivity mActivity) {
    this.mActivity = mActivity;
  }

  /** 将位图文件进行压缩 */
  public Bitmap compress(String imageFile, String compressFile) {
    int screenSize = Math.max(Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
    // The screen's longer side, capped at 500, is the size passed on. For example, 1920x1080 gives
    // 500 and 480x320 gives 480.
    screenSize = (screenSize > 500) ? 500 : screenSize;

    return Tools.compressIamge(imageFile, screenSize, compressFile);
  }

  public String getCameraTmpFilename() {
    // The pattern yields "IMG_", then date and time digits, then ".jpg".
    return mDateFormat.format(new Date(System.currentTimeMillis())) + ".jpg";
  }

  public String getImagePath(Intent data) {
    String picFilename = null;
    String[] filePathColum = { MediaStore.Images.Media.DATA };

    if (null != data) {
      if (!data.getData().toString().contains("file:///")) {
        Cursor c = mActivity.managedQuery(data.getData(), filePathColum, null,
            null, null);
        int columnIndex = c.getColumnIndexOrThrow(filePathColum[0]);
        c.moveToFirst();
        picFilename = c.getString(columnIndex);
      } else {
        picFilename = data.getData().toString().replace("file://", "");
      }
      DEBUG.i("selectPicture>>>" + picFilename);
    }
    return picFilename;
  }

  public void useAlbum() {

    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType(MIME_TYPE_IMAGE);
    mActivity.startActivityForResult(intent, ALBUM_MODE);
  }

  /** 调用相机 */
  public void useCamera(String imageFilePath) {
    try {
      String newCaremaPath = Tools.getCaremaPath(mActivity);
      File file = new File(newCaremaPath);
      if (!file.exists()) {
        file.mkdirs();
      }
      File imageFile = new File(newCaremaPath + File.separator + imageFilePath);
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
      // EXTRA_OUTPUT makes the camera write the full image to this file. If anything throws, the
      // error is logged and no activity starts.
      intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
      mActivity.startActivityForResult(intent, CAMERA_MODE);
    } catch (Exception ex) {
      DEBUG.i("#######调用相机异常########");
      ex.printStackTrace();
    }
  }
}
