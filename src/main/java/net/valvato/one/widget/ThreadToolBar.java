/*
 * Builds a reply bar for a thread view, with a text input, a submit button and a favourite button.
 * It watches global layout changes to tell whether the soft keyboard looks open, and switches
 * which buttons show using that and the current mode. A submit first checks the login and the
 * text. If a post id is set, it fetches quote text (postQuoteReply, then onGetQuoteListener)
 * before postReply sends the reply. The send listener either reports success or, on an
 * invalid-verification reply, starts checkVcode, which may open VscodeActivity and post again with
 * the code fields. onFinishInflate and setOwnActivity must run before the other methods, because
 * they fill the views and mActivity that those methods use.
 */
package net.valvato.one.widget;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.one.Config;
import net.valvato.one.activity.VscodeActivity;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.api.dz.LoginSecureApi;
import net.valvato.one.api.dz.SendReplyApi;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.model.dz.GetQuoteModel;
import net.valvato.one.model.dz.LoginModel;
import net.valvato.one.model.dz.LoginSecureModel;
import net.valvato.one.model.dz.SendReplyModel;
import net.ellabex.www.R;

/**
 * a view contains reply button, reply input, fav button.<br>
 * that can display in two mode, normal mode and input mode, default is normal
 * mode
 */
public class ThreadToolBar extends FrameLayout implements
        ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Mode values compared against mMode; setMode changes visibility only for these two values,
     * and any other value just gets stored.
     */
    public static int MODE_NORMAL = 0;
    public static int MODE_INPUT = 1;

    private BaseActivity mActivity;
    private TextView mFavBtn;
    private OnReplyListener mOnReplyListener;
    private View.OnClickListener mOnReplyInputClickListener;
    private View mReplySubmitBtn;
    private EditText mReplyInput;

    private View mShieldView;
    /**
     * 如果通过点击某人回复，此值就是id which need to reply, if reply a thread
     * this value will be null
     **/
    private String mReplyPid;
    /**
     * 引用回复的内容
     */
    private String mQuoteStr;
    private String mTid;
    /**
     * Defaults to 0, which equals MODE_NORMAL, until setMode is called.
     */
    private int mMode;
    private SendReplyApi mSendReplyApi;
    /**
     * Guards the keyboard handlers so each runs once per show or hide change, and lets
     * showSoftInput skip opening the keyboard when it already looks open.
     */
    private boolean isSoftInputShown = false;
    // when input text, store the lines of text in order to restore on soft
    // input shown.
    private int mLines = 0;

    public ThreadToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ThreadToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThreadToolBar(Context context) {
        super(context);
    }

    /**
     * Enables submit for any non-empty text; whitespace-only text still enables it, and the click
     * handler then rejects it after trimming.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() <= 0) {
                mReplySubmitBtn.setEnabled(false);
            } else {
                mReplySubmitBtn.setEnabled(true);
            }
        }
    };

    private OnClickListener mOnReplySubmitBtnClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // 获取用户信息，判断用户是否登录
            Config.getInstance().addStat("board.op_reply");
            // A uid below 1 counts as not logged in, so only a toast is shown and nothing is sent.
            if (ValvatoApp.getLoginUser().getUid() < 1) {
                CustomToast.getInstance(mActivity).showToast("\u60a8\u5c1a\u672a\u767b\u5f55\uff0c\u8bf7\u767b\u5f55");
            } else if (mReplyInput.getText().toString().trim().equals("")) {
                CustomToast.getInstance(mActivity).showToast("\u56de\u590d\u4e0d\u80fd\u4e3a\u7a7a");
            } else {
                mActivity.showLoading("\u56de\u590d\u53d1\u8868\u4e2d\u2026");
                Tools.hideSoftInput(mActivity, mReplyInput);
                // A non-empty pid means replying to a specific post, so the quote is fetched first
                // and postReply runs from the quote listener; otherwise the plain reply goes out
                // at once.
                if (mReplyPid != null && !"".equals(mReplyPid)) {
                    postQuoteReply();
                } else {
                    postReply(null);
                }
            }
        }
    };

    /**
     * 获取引用回复的内容
     */
    private void postQuoteReply() {
        // Request asks for the quote of post repquote within thread tid; its result arrives in
        // onGetQuoteListener.
        HashMap<String, Object> post = new HashMap<String, Object>();
        post.put("tid", mTid);
        post.put("repquote", mReplyPid);
        post.put("version", 3);
        ApiFactory.getInstance().getQuoteApi(false, false).asyncRequest(post, null, onGetQuoteListener);
    }

    private AsyncListener<GetQuoteModel> onGetQuoteListener = new AsyncListener<GetQuoteModel>() {

        @Override
        public void onProgressUpdate(GetQuoteModel result, boolean isCache) {
        }

        @Override
        public void onFailed(String messageStr) {
            // A failed quote fetch still sends the reply, just without noticetrimstr, since
            // mQuoteStr is null.
            mQuoteStr = null;
            postReply(null);
        }

        @Override
        public void onSucceed(GetQuoteModel result, boolean isCache) {
            // Stored so postReply can attach it as noticetrimstr.
            mQuoteStr=result.getQuoteStr();
            postReply(null);
        }
    };

    /**
     * if user press reply button(,may show vcode if need verify while login) run
     * this
     *
     * @param vcodePost
     */
    private void postReply(HashMap<String, Object> vcodePost) {
        // Null on a first submit; on a retry it already holds the verification fields, and tid,
        // pid and replysubmit are merged into that same map.
        if (vcodePost == null) {
            vcodePost = new HashMap<String, Object>();
        }
        vcodePost.put("tid", mTid);
        if (mReplyPid != null && !"".equals(mReplyPid)) {
            vcodePost.put("pid", mReplyPid);
        }
        vcodePost.put("replysubmit", "yes");
        HashMap<String, Object> replyPost = new HashMap<String, Object>();

        // The quote is attached only when both a pid and fetched quote text are present.
        if (null != mReplyPid && mQuoteStr != null) {
            replyPost.put("noticetrimstr", mQuoteStr);
        }
        replyPost.put("message", mReplyInput.getText().toString().trim());
        replyPost.put("formhash", Config.getInstance().mUserInfo.mFormHash);
        replyPost.put("mobiletype", "2");
        Tools.hideSoftInput(mActivity, mReplyInput);
        // The API object is created on first use and reused for later replies.
        if (mSendReplyApi == null) {
            mSendReplyApi = ApiFactory.getInstance().getSendReplyApi(false,
                    false);
        }
        mSendReplyApi.asyncRequest(vcodePost, replyPost, onSendReplyListener);
    }

    /**
     * True while a verification round is in progress; the send listener reads it to decide whether
     * to show the server message toast.
     */
    private boolean checkVcode = false;

    /**
     * 检查验证码
     */
    public void checkVcode() {
        checkVcode = true;
        LoginSecureApi loginSecureApi = ApiFactory.getInstance()
                .getLoginSecureApi(false, false);
        HashMap<String, Object> post = new HashMap<String, Object>();
        post.put("type", "post");
        post.put("debug", "1");
        post.put("secversion", "3");
        post.put("force", "1");
        loginSecureApi.asyncRequest(post, checkVodeTaskListener, true);
    }

    private AsyncListener<LoginSecureModel> checkVodeTaskListener = new AsyncListener<LoginSecureModel>() {

        @Override
        public void onSucceed(final LoginSecureModel result, boolean isCache) {
            // With no result or no message, the reply is posted without any verification fields.
            if (result == null || result.getMsg() == null) {
                postReply(null);
                return;
            }
            try {
                // Refreshes the logged-in user's form hash and cookie prefix from this response
                // before any re-post.
                LoginModel loginUser = ValvatoApp.getLoginUser();
                loginUser.setFormHash(result.getFormhash());
                loginUser.setCookiepre(result.getCookiepre());

                // A non-empty code URL or question opens VscodeActivity. Its result comes back
                // through the static VscodeActivity.onvcode callback, which is assigned before
                // startActivity.
                if (!result.getSeccodeurl().equals("") || !result.getSecqaa().equals("")) {
                    Intent intent = new Intent();
                    intent.setClass(mActivity, VscodeActivity.class);
                    intent.putExtra("seccodeurl", result.getSeccodeurl());
                    intent.putExtra("secqaa", result.getSecqaa());

                    VscodeActivity.onvcode = new VscodeActivity.onVcode() {

                        @Override
                        public void VcodeSuceess(String code, String answer) {
                            HashMap<String, Object> vcode = new HashMap<String, Object>();

                            // The same sechash value is sent under three keys; empty code or
                            // answer values are left out.
                            if (!result.getSechash().equals("")) {
                                vcode.put("sechash", result.getSechash());
                                vcode.put("seccodehash", result.getSechash());
                                vcode.put("secqaahash", result.getSechash());
                            }

                            if (!code.equals("")) {
                                vcode.put("seccodeverify", code);
                            }
                            if (!answer.equals(""))
                                vcode.put("secanswer", answer);
                            DEBUG.d("===========seccodeverify=========" + code + "======secanswer=====" + answer);

                            // postReply adds tid, pid and replysubmit to this map and sends it as
                            // the first request map.
                            postReply(vcode);
                        }

                        @Override
                        public void VcodeError() {
                            // Only the flag is reset here; no reply is posted.
                            checkVcode = false;
                        }
                    };
                    mActivity.startActivity(intent);
                } else {
                    postReply(null);
                }
            } catch (Exception e) {}
        }

        @Override
        public void onFailed(String messageStr) {
            CustomToast.getInstance(mActivity).show("网络不给力!", CustomToast.TOAST_ICON_INFO, 3);
        }

        @Override
        public void onProgressUpdate(LoginSecureModel result, boolean isCache) {}
    };

    private final AsyncListener<SendReplyModel> onSendReplyListener = new AsyncListener<SendReplyModel>() {

        @Override
        public void onProgressUpdate(SendReplyModel result, boolean isCache) {}

        @Override
        public void onFailed(String messageStr) {
            // Clearing mReplyPid makes the next submit a plain thread reply unless a pid is set
            // again.
            mActivity.dismissLoading();
            mReplyPid = null;
            if (mOnReplyListener != null) {
                mOnReplyListener.onFailed(messageStr);
            }
        }

        @Override
        public void onSucceed(SendReplyModel result, boolean isCache) {
            mActivity.dismissLoading();
            // Success is detected by the substring "succeed" in messageval.
            if (result.getMessageval().contains("succeed")) {
                mReplyPid = null;
                checkVcode = false;
                Tools.hideSoftInput(mActivity, mReplyInput);
                doReplySucceed();
            } else {
                // The server message is shown only when this response follows a verification
                // round, and the flag is reset.
                if (checkVcode) {
                    CustomToast.getInstance(mActivity).show(result.getMessagestr(), CustomToast.TOAST_ICON_INFO, 3);
                    checkVcode = false;
                }
                // For example, a first post that returns submit_seccode_invalid leads to
                // checkVcode, then VscodeActivity, then postReply(vcode). If that also fails, the
                // message toast shows and the cycle starts again.
                if (result.getMessageval().equals("submit_secqaa_invalid") || result.getMessageval().equals("submit_seccode_invalid")) {
                    checkVcode();
                } else {
                    if (mOnReplyListener != null) {
                        mOnReplyListener.onFailed(result.getMessagestr());
                    }
                }
            }
        }
    };

    /**
     * while reply succeed do this
     */
    private void doReplySucceed() {
        // Emptying the input also disables submit through the text watchers.
        mReplyInput.setText("");
        if (mOnReplyListener != null) {
            mOnReplyListener.onSucceed("succeed");
        }
        CustomToast.getInstance(mActivity).showToast("\u56de\u590d\u6210\u529f");
    }

    private View.OnClickListener mOnShieldViewClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Hiding the keyboard here leads to a later layout pass, where onGlobalLayout calls
            // onSoftInputHide.
            mShieldView.setVisibility(View.GONE);
            mShieldView.setOnClickListener(null);
            hideSoftInput();
        }
    };

    /**
     * This may be called when reply input numble of lines greater than one and
     * soft input lost focus use to restore when it get focus
     */
    private void restoreReplyTextLines() {
        // Zero means no count was stored. Otherwise the height is capped at four lines; for
        // example, a stored 6 gives 4 lines.
        if (mLines != 0) {
            mReplyInput.setLines(mLines > 4 ? 4 : mLines);
            mReplyInput.setMaxLines(4);
        }
    }

    /**
     * This may called when reply input numble of lines greater than one and
     * soft input lost focus use to restore when it get focus this should not be
     * called two times in a row with out restoreReplyTextLines();
     */
    private void storeReplyTextLines() {
        // Saves the current line count and collapses the input to one line while the keyboard is
        // hidden; restoreReplyTextLines reads it back.
        mLines = mReplyInput.getLineCount();
        if (mLines != 1) {
            mReplyInput.setLines(1);
        }
    }

    private void onSoftInputShow() {
        isSoftInputShown = true;
        restoreReplyTextLines();
        // In input mode the favourite button stays as setMode left it.
        if (mMode == MODE_NORMAL) {
            mFavBtn.setVisibility(View.GONE);
        }
        mReplySubmitBtn.setVisibility(View.VISIBLE);

        if (mShieldView != null) {
            mShieldView.setVisibility(View.VISIBLE);
            mShieldView.setOnClickListener(mOnShieldViewClick);
        }
    }

    private void onSoftInputHide() {
        isSoftInputShown = false;
        if (mMode == MODE_NORMAL) {
            mFavBtn.setVisibility(View.VISIBLE);
        }
        // Resets to the default hint, which replaces any hint set through setReplyHint.
        mReplyInput.setHint(R.string.reply_hint);
        mReplySubmitBtn.setVisibility(View.GONE);

        if (mShieldView != null) {
            mShieldView.setVisibility(View.GONE);
            mShieldView.setOnClickListener(null);
        }
        storeReplyTextLines();
    }

    @Override
    protected void onFinishInflate() {
        // The inflated layout is added as a child of this frame, so the findViewById calls below
        // find views inside it.
        addView(LayoutInflater.from(getContext()).inflate(
                R.layout.thread_tool_bar, null));
        mReplyInput = (EditText) findViewById(R.id.reply_input);
        mFavBtn = (TextView) findViewById(R.id.fav_btn);
        mReplySubmitBtn = findViewById(R.id.reply_submit_btn);

        mReplyInput.addTextChangedListener(mTextWatcher);

        mReplySubmitBtn.setOnClickListener(mOnReplySubmitBtnClick);
        mReplyInput.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The first tap turns on focus in touch mode, focuses the input and opens the
                // keyboard; later taps skip this and only forward to the external listener.
                if (!mReplyInput.isFocusableInTouchMode()) {
                    mReplyInput.setFocusableInTouchMode(true);
                    mReplyInput.requestFocus();
                    Tools.showSoftInput(mActivity, mReplyInput);
                }
                if (mOnReplyInputClickListener != null) {
                    mOnReplyInputClickListener.onClick(v);
                }
            }
        });
        mReplyInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mReplySubmitBtn
                        .setEnabled(mReplyInput.getText().toString().length() > 0);
            }
        });
        // Starts disabled because the input is empty, and no text change has fired yet.
        mReplySubmitBtn.setEnabled(false);

        // Keyboard detection in onGlobalLayout runs on every layout pass of the tree.
        getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Puts the bar in its hidden-keyboard state: favourite shown in normal mode, submit gone,
        // and the line count stored.
        onSoftInputHide();
    }

    /**
     * 点击收藏按钮
     *
     * @param listener
     */
    public void setOnFavBtnClickListener(View.OnClickListener listener) {
        // A null listener clears the click handler but leaves visibility unchanged.
        if (listener != null) {
            mFavBtn.setVisibility(View.VISIBLE);
        }
        mFavBtn.setOnClickListener(listener);
    }

    /**
     * 点击输入框时进行回调
     * @param l
     */
    public void setOnReplyInputClick(View.OnClickListener l) {
        // A null argument is ignored, so an earlier listener stays in place.
        if (l != null) {
            mReplyInput.setVisibility(View.VISIBLE);
            mOnReplyInputClickListener = l;
        }
    }

    public void hideSoftInput() {
        Tools.hideSoftInput(mActivity, mReplyInput);
    }

    public void setOnReplyListener(OnReplyListener listener) {
        mOnReplyListener = listener;
    }

    /**
     * set reply hint
     *
     * @param replyHint
     * @param replyId   which need to reply, could be null, that means you are about to
     *                  reply a thread
     */
    public void setReplyHint(String replyHint, String replyId) {
        // A null or empty replyId makes the next submit a plain thread reply with no quote fetch.
        mReplyInput.setHint(replyHint);
        mReplyPid = replyId;
    }

    /**
     * 设置回复id.
     * 当没有点某个回复来回复主题时，本值要置为null
     * @param replyId
     */
    public void setReplyId(String replyId) {
        mReplyPid = replyId;
    }

    /**
     * 设置帖子id
     * @param tid
     */
    public void setTid(String tid) {
        mTid = tid;
    }

    public void showSoftInput(String pid, boolean showSoftInput) {
        // The pid is always replaced; the keyboard is opened only when asked and not already
        // shown.
        mReplyPid = pid;
        if (showSoftInput && !isSoftInputShown) {
            if (!mReplyInput.isFocusableInTouchMode()) {
                mReplyInput.setFocusableInTouchMode(true);
                mReplyInput.requestFocus();
            }
            Tools.showSoftInput(mActivity, mReplyInput);
        }
    }

    public void setOwnActivity(BaseActivity own) {
        mActivity = own;
    }

    /**
     * call on global layout while soft input show or hide
     */
    @Override
    public void onGlobalLayout() {
        // The gap is the root view height minus this bar's bottom. Above 150 while hidden triggers
        // the show handler, and below 150 while shown triggers the hide handler. Exactly 150
        // changes nothing.
        int heightDiff = getRootView().getHeight() - getBottom();
        if (heightDiff > 150 && !isSoftInputShown) {
            onSoftInputShow();
        } else if (heightDiff < 150 && isSoftInputShown) {
            onSoftInputHide();

        }
    }

    /**
     * ThreadToolBar有两种模式，交互方式有所不同
     *
     * @param mode
     */
    public void setMode(int mode) {
        // The mode is stored first, because the keyboard handlers read it on later transitions.
        mMode = mode;
        if (mode == MODE_NORMAL) {
            mFavBtn.setVisibility(View.VISIBLE);
            mReplySubmitBtn.setVisibility(View.GONE);
        } else if (mode == MODE_INPUT) {
            mFavBtn.setVisibility(View.GONE);
            mReplySubmitBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Optional; the keyboard handlers skip it when it is null. While shown, it becomes visible and
     * tapping it closes the keyboard.
     */
    public void setShieldView(View shield) {
        mShieldView = shield;
    }

    /**
     * 设置收藏按钮状态
     * @param isFav
     */
    public void setFavBtnState(boolean isFav) {
        // The finished drawable is used when the thread is a favourite, and the selected drawable
        // otherwise.
        if (isFav) {
            mFavBtn.setBackgroundResource(R.drawable.thread_tool_bar_fav_btn_finished);
        } else {
            mFavBtn.setBackgroundResource(R.drawable.thread_tool_bar_fav_btn_selected);
        }
    }

    /**
     * onSucceed receives the literal "succeed"; onFailed receives the API error text or the server
     * message.
     */
    public static interface OnReplyListener {
        /**
         * reply on succeed
         *
         * @param messageStr
         */
        public void onSucceed(String messageStr);

        public void onFailed(String messageStr);
    }

}
