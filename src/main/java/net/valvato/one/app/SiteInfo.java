/*
 * Holds the forum site's settings as plain public fields, and its getters return them as stored,
 * possibly null.
 */
package net.valvato.one.app;

public class SiteInfo {

    public String mPtlogin;// QQ登录authstr

    public String mUcenterurl;// 短代登录authstr

    public String mQQConnect = "0";// QQ登陆宏开关：0关闭，1开启。

    public String mSiteName; // 自定义站名

    public String mSiteNameUrl; // 自定义站名地址

    public String mDiscuzversion;// Valvato! X版本

    public String mSiteUrl; // 论坛地址（dz原址）

    public String mSiteCharset; // 论坛字符集（UTF-8或GBK）

    public boolean mIsSync;// 帐户是否同步

    public String mSiteAppId; // 标识ID

    public String getPtlogin() {
        return mPtlogin;
    }

    public String getUCenterUrl() {
        return mUcenterurl;
    }

    /**
     * True only when the switch field is exactly "1"; the default "0" and any other text give
     * false.
     */
    public boolean isQQConnect() {
        return mQQConnect.equals("1");
    }
}
