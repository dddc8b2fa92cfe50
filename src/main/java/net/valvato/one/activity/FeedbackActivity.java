/*
 * Lets the user type feedback and send it through the feedback API from the navigation bar's
 * right-hand text button, while the left button closes the screen. The send listener checks that
 * the trimmed text is non-empty, posts it as the content parameter, shows a loading message and
 * hides the keyboard. The request listener then dismisses the loading message and toasts a
 * failure, a server message or success, clearing the input only on success.
 */
package net.valvato.one.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.model.dzplatrd.FeedbackModel;
import net.valvato.one.widget.CustomToast;
import net.valvato.one.widget.NavigationBar;
import net.ellabex.www.R;

public class FeedbackActivity extends BaseActivity {

    private EditText mContentInput;
    @Override
    protected void onLoadCancelled() {
    }

    @Override
    protected void onLoadData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        mNavigationBar = (NavigationBar) findViewById(R.id.navigationbar);
        mNavigationBar.setTitle("反馈");
        mNavigationBar.setOnLeftBtnClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, 0, "返回");
        // Field initializers run before onCreate, so mOnSendBtnClicked is already assigned here.
        mNavigationBar.setOnRightTextClicked(mOnSendBtnClicked, "发送");
        mContentInput = (EditText) findViewById(R.id.content_input);
    }

    
    /**
     * 发送反馈
     */
    private final View.OnClickListener mOnSendBtnClicked = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            String errMessage = null;
            String content = mContentInput.getText().toString().trim();
            // Whitespace-only input trims to "" and is rejected, for example "   " becomes "".
            if (content == null || "".equals(content)) {
                errMessage = "内容不能为空";
            }
            // errMessage is only ever set to a non-empty string, so this branch runs exactly when
            // the content is non-empty.
            if (errMessage == null || "".equals(errMessage)) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("content", mContentInput.getText().toString()
                        .trim());
                // The result comes back through mRequestListener; both of its completion callbacks
                // dismiss the loading message shown next.
                ApiFactory.getInstance().getFeedbackApi(false, false)
                        .asyncRequest(null, params, mRequestListener);
                showLoading("反馈上传中…");
                Tools.hideSoftInput(FeedbackActivity.this);
            } else {
                CustomToast.getInstance(FeedbackActivity.this).showToast(errMessage);
            }
            
        }
    };
    
    /**
     * 反馈请求回调
     */
    private final AsyncListener<FeedbackModel> mRequestListener = new AsyncListener<FeedbackModel>() {

        @Override
        public void onFailed(String message) {

            dismissLoading();
            // The failure message is not shown; a fixed network-error toast with the info icon
            // appears instead.
            CustomToast.getInstance(FeedbackActivity.this).show("网络不给力!", CustomToast.TOAST_ICON_INFO, 3);
        }

        @Override
        public void onProgressUpdate(FeedbackModel progress, boolean isCache) {

        }

        @Override
        public void onSucceed(FeedbackModel result, boolean isCache) {
            dismissLoading();
            // A null result only dismisses the loading message and shows no toast.
            if (result != null) {
                // A non-zero code counts as a rejection, and the server's message is shown with
                // the input kept for another try.
                if (result.getCode() != 0) {
                    CustomToast.getInstance(FeedbackActivity.this).show(result.getMsg(), 1, 3);
                } else {

                    CustomToast.getInstance(FeedbackActivity.this).show("反馈发送成功！", 3, 3);
                    // Clearing only on success keeps the text after any failure so it can be
                    // resent.
                    mContentInput.setText("");

                }
            }

        }

    };

}
