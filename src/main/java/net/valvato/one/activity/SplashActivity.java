/*
 * Checks for an app upgrade on the splash screen, then moves on to the main screen. onCreate sends
 * the upgrade request. Code 1001 triggers an auth request whose key goes into
 * Config.PLATRD_PRIVATE_KEY before the upgrade request is sent again. Other replies go to
 * checkUpdate, which may show an upgrade dialog. Failures, an empty key, repeated 1001 replies,
 * declining the upgrade or having no upgrade all reach endSplash, which opens MainActivity after a
 * delay.
 */
package net.valvato.one.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.dialog.ConfirmDialog;
import net.valvato.one.Config;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.api.dzplatrd.UpgradeApi;
import net.valvato.one.model.dzplatrd.AuthModel;
import net.valvato.one.model.dzplatrd.UpgradeModel;
import net.ellabex.www.R;

public class SplashActivity extends BaseActivity {
    private UpgradeApi mUpgradeApi;
    /**
     * Counts 1001 replies so that re-authorising cannot loop forever.
     */
    private int mUpgradeCount;
    private UpgradeModel mUpgradeModel;
    
    private AsyncListener<UpgradeModel> mOnUpgradeRequest = new AsyncListener<UpgradeModel>() {

        @Override
        public void onProgressUpdate(UpgradeModel data, boolean isCache) {
        }

        @Override
        public void onFailed(String msg) {
            endSplash();
        }

        @Override
        public void onSucceed(UpgradeModel data, boolean isCache) {
            // 1001: 私钥无效，重新获取授权后再检查升级
            if (data.getCode() == 1001){
                mUpgradeCount++;
                // Replies 1 through 4 each trigger another auth request; the 5th ends the splash.
                // That allows at most 5 upgrade requests and 4 auth requests.
                if (mUpgradeCount < 5) {
                	ApiFactory.getInstance().getAuthApi(false, false)
                			.asyncRequest(new HashMap<String, Object>(), mOnAuthRequest);
                } else {
                    endSplash();
                }
            } else {
            	// Kept in a field because the dialog click handlers read the download URL later.
            	mUpgradeModel = data;
                checkUpdate();
            }
        }
    };
    
    private AsyncListener<AuthModel> mOnAuthRequest = new AsyncListener<AuthModel>() {

        @Override
        public void onProgressUpdate(AuthModel data, boolean isCache) {

        }

        @Override
        public void onFailed(String msg) {
            endSplash();
        }

        @Override
        public void onSucceed(AuthModel data, boolean isCache) {
            // An empty key ends the splash with no retry.
            if (!data.mAuthKey.equals("")) {
            	Config.PLATRD_PRIVATE_KEY = data.mAuthKey;
                // The same listener handles the resent request, so another 1001 reply increments
                // the counter again.
                mUpgradeApi.asyncRequest(null, mOnUpgradeRequest);
            } else {
                endSplash();
            }
        }
    };
    
    private void checkUpdate() {
        if(mUpgradeModel.getNeed()) {
            final ConfirmDialog confirmDialog = ConfirmDialog.newInstance();
            confirmDialog.setMessage("升级到最新版，享受新功能，新体验！");
            confirmDialog.setTitle("升级提示");
            // Forced upgrades get only the upgrade button; there is no negative button wired to
            // endSplash.
            if (mUpgradeModel.getForce()) {
                confirmDialog.setPositiveBtn("升级", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    	confirmDialog.dismiss();
                    	// Finishes the splash after opening the download page, so MainActivity is
                    	// not started on this path.
                    	Tools.gotoUrlByWebView(SplashActivity.this, mUpgradeModel.getDownloadUrl());
                        finish();
                    }
                    
                });
                confirmDialog.show(getSupportFragmentManager(), "confirm_dialog");
            } else {
                confirmDialog.setPositiveBtn("升级", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    	confirmDialog.dismiss();
                    	Tools.gotoUrlByWebView(SplashActivity.this, mUpgradeModel.getDownloadUrl());
                        finish();
                    }
                    
                });
                confirmDialog.setNegativeBtn(null, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                        
                        // Declining a non-forced upgrade continues to the main screen.
                        endSplash();
                    }
                    
                });
                confirmDialog.show(getSupportFragmentManager(), "confirm_dialog");
            }
        } else {
            endSplash();
        }
    }

    private void endSplash() {
    	// postDelayed on the splash image keeps the splash visible for 2000 ms after the decision.
    	// Finishing afterwards removes the splash from the back stack.
    	findViewById(R.id.splash_image).postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
		        intent.setClass(SplashActivity.this, MainActivity.class);
		        startActivity(intent);
		        finish();
			}
    	}, 2000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mUpgradeApi = ApiFactory.getInstance().getUpgradeApi(false, false);
    	// Reset before the first request so the retry limit counts from zero.
    	mUpgradeCount = 0;
        mUpgradeApi.asyncRequest(null, mOnUpgradeRequest);
    }

    @Override
    protected void onLoadData() {
        
    }

	@Override
	protected void onLoadCancelled() {
		
	}

}
