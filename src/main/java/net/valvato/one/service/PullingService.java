/*
 * Background service that polls the forum notice API and turns the results into system
 * notifications. onCreate builds the three API clients, fires an initial auth request and prepares
 * one notification template per kind. Each onStart, which the repeating alarm in PullingUtils can
 * trigger, starts a thread that sends one notice request when Config.NOTICE_CHECK is set. The
 * notice callback picks which notification to show and re-requests auth on code 1001, while the
 * auth callback stores the returned key in Config. A static counter gives every posted
 * notification its own id.
 */
package net.valvato.one.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.one.Config;
import net.valvato.one.activity.MyMessageActivity;
import net.valvato.one.activity.SyncActivity;
import net.valvato.one.activity.ThreadDetailActivity;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.api.dzplatrd.AuthApi;
import net.valvato.one.api.dzplatrd.NoticeApi;
import net.valvato.one.api.dzplatrd.UpgradeApi;
import net.valvato.one.item.ThreadItem;
import net.valvato.one.model.dzplatrd.AuthModel;
import net.valvato.one.model.dzplatrd.NoticeModel;
import net.valvato.one.model.dzplatrd.UpgradeModel;
import net.valvato.one.receiver.MyRemindReceiver;
import net.ellabex.www.R;

public class PullingService extends Service {

	public static final String ACTION = "net.ellabex.www.service.PullingService";
	// 用来区分不同的通知
	private static int mNotifyId = 0;
	
	private NotificationManager mPostManager;
	private Notification mPostNotification;
	private NotificationManager mSyncManager;
	private Notification mSyncNotification;
	private NotificationManager mThreadManager;
	private Notification mThreadNotification;
	
	private AuthApi mAuthApi;
	private UpgradeApi mUpgradeApi;
	private NoticeApi mNoticeApi;
	
	private AuthModel mAuthModel;
	private UpgradeModel mUpgradeModel;
	private NoticeModel mNoticeModel;
	
	private AsyncListener<AuthModel> mOnAuthRequest = new AsyncListener<AuthModel>() {
		
		@Override
		public void onFailed(String msg) {
			
		}
		
		@Override
		public void onProgressUpdate(AuthModel model, boolean islocaldata) {
		
		}
		
		@Override
		public void onSucceed(AuthModel model, boolean localdata) {
			// An empty key leaves the previous Config value in place.
			if (!model.mAuthKey.equals("")) {
				Config.PLATRD_PRIVATE_KEY = model.mAuthKey;
			}
		}
	};

	private AsyncListener<NoticeModel> mOnNoticeRequest = new AsyncListener<NoticeModel>() {

		@Override
		public void onFailed(String msg) {
		
		}
		
		@Override
		public void onProgressUpdate(NoticeModel model, boolean islocaldata) {
		
		}
		
		@Override
		public void onSucceed(NoticeModel model, boolean localdata) {
			// Only one kind is shown per poll, in priority order: with cross 2 and post 5, only
			// the cross notification appears and the post count is dropped.
			if (model.getCode() == 0) {
				if (model.mCross > 0) {
					showSyncNotification("您有" + model.mCross + "条从电脑穿越过来的帖子");
				} else if (model.mPost > 0) {
					showPostNotification("您有" + model.mPost + "条帖子的新回复");
				} else if (model.mThreads.size() > 0) {
					showThreadNotification(model.mThreads);
				}
			} else if (model.getCode() == 1001) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				mAuthApi.asyncRequest(params, mOnAuthRequest);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; it cannot be bound.
		return null;
	}

	@Override
	public void onCreate() {
		// The APIs must exist before onStart, since the polling thread uses mNoticeApi.
		initDzplatrd();
		initSyncNotifiManager();
		initPostNotifiManager();
		initThreadNotifiManager();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Each start spawns a new thread that issues one request and ends.
		if (Config.NOTICE_CHECK) {
			new PollingThread().start();
		}
	}
	
	class PollingThread extends Thread {
		public PollingThread() {
			
		}
		
		@Override
		public void run() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			mNoticeApi.asyncRequest(params, mOnNoticeRequest);
		}
	}

	private void initDzplatrd() {
		mAuthApi = ApiFactory.getInstance().getAuthApi(false, false);
		mUpgradeApi = ApiFactory.getInstance().getUpgradeApi(false, false);
		mNoticeApi = ApiFactory.getInstance().getNoticeApi(false, false);
		
		// The auth request goes out once per service creation, with null params, unlike the empty
		// map used on code 1001.
		mAuthApi.asyncRequest(null, mOnAuthRequest);
	}

	private void initPostNotifiManager() {
		mPostManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mPostNotification = new Notification();
		mPostNotification.icon = R.drawable.ic_launcher;
		mPostNotification.tickerText = "您有1条帖子的新回复";
		// This template is the starting point that showPostNotification rebuilds each time.
		mPostNotification.defaults |= Notification.DEFAULT_SOUND;
		mPostNotification.flags = Notification.FLAG_AUTO_CANCEL;
	}
	
	private void initSyncNotifiManager() {
		mSyncManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mSyncNotification = new Notification();
		mSyncNotification.icon = R.drawable.ic_launcher;
		mSyncNotification.tickerText = "您有1条从电脑穿越过来的帖子";
		mSyncNotification.defaults |= Notification.DEFAULT_SOUND;
		mSyncNotification.flags = Notification.FLAG_AUTO_CANCEL;
	}
	
	private void initThreadNotifiManager() {
		mThreadManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mThreadNotification = new Notification();
		mThreadNotification.icon = R.drawable.ic_launcher;
		mThreadNotification.tickerText = "您有1条主题";
		mThreadNotification.defaults |= Notification.DEFAULT_SOUND;
		mThreadNotification.flags = Notification.FLAG_AUTO_CANCEL;
	}

	private void showPostNotification(String content) {
		// 配置通知信息，传递进下一个Activity
		mPostNotification.when = System.currentTimeMillis();
		Intent intent = new Intent(this, MyMessageActivity.class);
		intent.putExtra("selectTab", 0);
		PendingIntent pending = PendingIntent.getActivity(this, mNotifyId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// recoverBuilder starts from the stored notification and the built result replaces the
		// field, so the next call builds on this one; the title is the site name from Config.
		mPostNotification = Notification.Builder.recoverBuilder(this, mPostNotification).setContentTitle(Config.getInstance().mSiteInfo.mSiteName).setContentText(content).setContentIntent(pending).build();
		
		// Post-increment: this notification takes the current id and the next gets one more, e.g.
		// 3 then 4.
		mPostManager.notify(mNotifyId++, mPostNotification);
		// Only reply notifications tell registered remind receivers to refresh.
		MyRemindReceiver.sendMyRemindBroadcast();
	}
	
	private void showSyncNotification(String content) {
		// 配置通知信息，传递进下一个Activity
		mSyncNotification.when = System.currentTimeMillis();
		Intent intent = new Intent(this, SyncActivity.class);
		// Opens SyncActivity without extras; the request code matches the notify id used below.
		PendingIntent pending = PendingIntent.getActivity(this, mNotifyId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		mSyncNotification = Notification.Builder.recoverBuilder(this, mSyncNotification).setContentTitle(Config.getInstance().mSiteInfo.mSiteName).setContentText(content).setContentIntent(pending).build();
		
		mSyncManager.notify(mNotifyId++, mSyncNotification);
	}
	
	private void showThreadNotification(ArrayList<ThreadItem> list) {
		// One notification per thread, each opening its detail screen by tid; three threads use
		// three consecutive ids.
		for (ThreadItem item : list) {
			// 配置通知信息，传递进下一个Activity
			mThreadNotification.when = System.currentTimeMillis();
			Intent intent = new Intent(this, ThreadDetailActivity.class);
			intent.putExtra("tid", item.mTid);
			PendingIntent pending = PendingIntent.getActivity(this, mNotifyId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			mThreadNotification = Notification.Builder.recoverBuilder(this, mThreadNotification).setContentTitle(Config.getInstance().mSiteInfo.mSiteName).setContentText(item.mSubject).setContentIntent(pending).build();
			
			mThreadManager.notify(mNotifyId++, mThreadNotification);
		}
	}
}
