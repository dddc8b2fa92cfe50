/*
 * Mirrors the current LoginModel as flat fields, filled on construction from the app's login user
 * and refreshed each time LoadUserInfo is called with a model.
 */
package net.valvato.one.app;

import net.valvato.one.model.dz.LoginModel;

public class UserInfo {
    public String mAuth;

    public boolean mIsLogin = false;

    public String mUid;

    public String mUsername = "";

    public String mSkey;

    public String mUin;

    public String mSaltkey;

    public int mGroupId;

    public String mFormHash = "";

    public String mCookiepre; //dz Cookie 前缀

    public String mAuthKey; //dz验证 Cookie

    public Boolean mIsModerator;

    public boolean mAcross;

    public int mNewpush;

    public int mNewpm;

    public int mNewprompt;

    public int mNewmypost;

    /**
     * getLoginUser builds, saves and returns a guest user when none is cached, so a new UserInfo
     * starts from a model.
     */
    public UserInfo() {
        LoadUserInfo(ValvatoApp.getLoginUser());
    }

    public void LoadUserInfo(LoginModel loginModel) {
        // Logged in means a positive uid. A guest's uid 0 gives false, and mUid becomes "0" rather
        // than null, so requests send "0".
        mIsLogin = loginModel.getUid() > 0;
        mUid = String.valueOf(loginModel.getUid());
        mUin = loginModel.getUin();
        mUsername = loginModel.getUsername();
        mUin = loginModel.getUin();
        mSaltkey = loginModel.getSaltkey();
        mGroupId = loginModel.getGroupid();
        mCookiepre = loginModel.getCookiepre();
        mSaltkey = loginModel.getSaltkey();
        mAuth = loginModel.getAuth();
        mAuthKey = loginModel.getAuthKey();
        mAcross = loginModel.getAcross();
        mNewpush = loginModel.getNewPush();
        mNewpm = loginModel.getNewPm();
        mNewprompt = loginModel.getNewPrompt();
        mNewmypost = loginModel.getNewMypost();
        // A missing moderator flag is stored as false, so mIsModerator is not null after loading.
        if (loginModel.getIsModerator() == null) {
            mIsModerator = false;
        } else {
            mIsModerator = loginModel.getIsModerator();
        }
    }
}
