/*
 * Asks the user for an image captcha, a question answer, or both; each section is shown only when
 * its intent extra is non-empty. Results go through the static onvcode callback, which must be set
 * before the activity starts. Submit passes both trimmed inputs to VcodeSuceess, and the back key
 * calls VcodeError. Each load, including a tap on the image or the refresh text, first deletes the
 * locally stored file for the captcha URL and then fetches it through ImageLoader.
 */
package net.valvato.one.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.one.widget.CustomToast;
import net.ellabex.www.R;

/**
 * 验证码（图片验证码和验证问答）
 */
public class VscodeActivity extends BaseActivity {

    /**
     * Static, so it outlives any one activity and is shared by every instance; whoever set it last
     * receives the result.
     */
    public static onVcode onvcode;

    private ImageView mVcodeImage;
    private EditText mVcodeInput;
    private EditText mQuestionInput;
    private View mProgressBar;
    private String mSeccodeUrl;
    private String mSecqaa;

    public interface onVcode {
        void VcodeSuceess(String seccode, String secanswer);

        void VcodeError();
    }

    private View.OnClickListener mOnRefreshClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadVcode();
        }
    };

    private View.OnClickListener mOnSubmitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String seccode = mVcodeInput.getText().toString().trim();
            String secanswer = mQuestionInput.getText().toString().trim();
            // An input is required only when its section is shown: with no captcha URL an empty
            // code passes, and with no question an empty answer passes.
            if (!Tools.stringIsNullOrEmpty(mSeccodeUrl) && "".equals(seccode)) {
                CustomToast.getInstance(VscodeActivity.this).showToast("请输入验证码");
            } else if (!Tools.stringIsNullOrEmpty(mSecqaa) && "".equals(secanswer)) {
                CustomToast.getInstance(VscodeActivity.this).showToast("请输入验证问答的答案");
            } else {
                // finish runs before the callback, but the callback still executes within this
                // same click handler.
                finish();
                onvcode.VcodeSuceess(seccode, secanswer);
            }
        }
    };

    private ImageLoader.ImageLoaderListener mImageLoaderListener = new ImageLoader.ImageLoaderListener() {
        @Override
        public void onLoadingComplete(String imageUrl, View targetView, Bitmap loadedImage) {
            // The progress view is hidden even when loading failed; in that case the previous
            // image stays in place.
            mProgressBar.setVisibility(View.GONE);
            if (loadedImage != null) {
                mVcodeImage.setImageBitmap(loadedImage);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vcode);
        // These two extras decide the layout: a null or empty value hides the matching section and
        // skips its validation on submit.
        mSeccodeUrl = getIntent().getStringExtra("seccodeurl");
        mSecqaa = getIntent().getStringExtra("secqaa");
        mVcodeImage = (ImageView) findViewById(R.id.vcode_image);
        mVcodeInput = (EditText) findViewById(R.id.vcode_et);
        mQuestionInput = (EditText) findViewById(R.id.question_et);
        mProgressBar = findViewById(R.id.progressbar_vcode);

        if (Tools.stringIsNullOrEmpty(mSeccodeUrl)) {
            findViewById(R.id.vcode_layout).setVisibility(View.GONE);
        } else {
            mVcodeImage.setOnClickListener(mOnRefreshClick);
            findViewById(R.id.refreshvcode_tv).setOnClickListener(mOnRefreshClick);
            loadVcode();
        }
        if (Tools.stringIsNullOrEmpty(mSecqaa)) {
            findViewById(R.id.question_layout).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.question_tv)).setText(mSecqaa);
        }
        findViewById(R.id.submitvcode_btn).setOnClickListener(mOnSubmitClick);
    }

    /**
     * 加载验证码图片，每次都重新下载
     */
    private void loadVcode() {
        mProgressBar.setVisibility(View.VISIBLE);
        // The path that parseImageUrl gives for the URL is deleted before every load; the delete
        // result is ignored.
        new File(ImageLoader.parseImageUrl(this, mSeccodeUrl)).delete();
        ImageLoader.loadImageForce(this, mSeccodeUrl, mVcodeImage, 0, 0, mImageLoaderListener, false);
    }

    @Override
    protected boolean onBackKeyEvent() {
        // VcodeError is reported before the base back-key handling, and the base return value is
        // passed through unchanged.
        onvcode.VcodeError();
        return super.onBackKeyEvent();
    }

    @Override
    protected void onLoadData() {
    }

    @Override
    protected void onLoadCancelled() {
    }

}
