/*
 * Creates request objects for each remote command through one lazily created, shared factory.
 * Every getter builds a new instance and passes both flags through unchanged. For the classes
 * built on BaseApi, the first flag makes a successful reply get stored in the cache database, and
 * the second, honoured only together with the first, makes a stored copy reach the listener before
 * the network reply. Callers get the factory with getInstance, pick a getter, then start the call
 * on the returned object.
 */
package net.valvato.one.api;

import net.valvato.one.api.dz.CheckApi;
import net.valvato.one.api.dz.FavForumApi;
import net.valvato.one.api.dz.FavThreadApi;
import net.valvato.one.api.dz.ForumAllApi;
import net.valvato.one.api.dz.ForumDetailApi;
import net.valvato.one.api.dz.ForumHotApi;
import net.valvato.one.api.dz.ForumNavApi;
import net.valvato.one.api.dz.ForumToplistApi;
import net.valvato.one.api.dz.ForumUploadApi;
import net.valvato.one.api.dz.GetQuoteApi;
import net.valvato.one.api.dz.LoginApi;
import net.valvato.one.api.dz.LoginSecureApi;
import net.valvato.one.api.dz.MyFavForumApi;
import net.valvato.one.api.dz.MyFavThreadApi;
import net.valvato.one.api.dz.MyMsgViewApi;
import net.valvato.one.api.dz.MyPrivateMsgApi;
import net.valvato.one.api.dz.MyRemindApi;
import net.valvato.one.api.dz.MyThreadApi;
import net.valvato.one.api.dz.NewThreadApi;
import net.valvato.one.api.dz.ProfileApi;
import net.valvato.one.api.dz.PublicMsgApi;
import net.valvato.one.api.dz.SendMsgApi;
import net.valvato.one.api.dz.SendReplyApi;
import net.valvato.one.api.dz.SyncListApi;
import net.valvato.one.api.dz.SyncRegisterApi;
import net.valvato.one.api.dz.SyncSendTopicApi;
import net.valvato.one.api.dz.ThreadDetailApi;
import net.valvato.one.api.dz.ThreadHotApi;
import net.valvato.one.api.dz.TopicAdminApi;
import net.valvato.one.api.dzplatrd.AuthApi;
import net.valvato.one.api.dzplatrd.FeedbackApi;
import net.valvato.one.api.dzplatrd.NoticeApi;
import net.valvato.one.api.dzplatrd.TopicApi;
import net.valvato.one.api.dzplatrd.UpgradeApi;

/**
 * 描述：API接口工厂<br>
 */
public class ApiFactory {
	
	/**
	 * Holds the one shared factory; it stays null until the first getInstance call and is never
	 * reset.
	 */
	private static ApiFactory mInstance;
	
	/**
	 * Synchronized so that two threads arriving before the instance exists cannot each construct
	 * one; every call after the first simply returns the stored object.
	 */
	public static synchronized ApiFactory getInstance() {
		if (mInstance == null) {
			mInstance = new ApiFactory();
		}
		return mInstance;
	}
	
	/**
	 * Each getter builds a new request object on every call instead of handing back a kept one.
	 */
	public SyncSendTopicApi getSyncSendTopicApi(boolean cacheable, boolean readable) {
		return new SyncSendTopicApi(cacheable, readable);
	}

	public AuthApi getAuthApi(boolean cacheable, boolean readable){
		return new AuthApi(cacheable, readable);
	}
	
	/**
	 * A fresh object per call matters for BaseApi subclasses such as this one: each holds its own
	 * listener and last GET URL, so cancelAysncRequest on one caller's object cannot silence
	 * another caller's request.
	 */
	public CheckApi getCheckApi(boolean cacheable, boolean readable){
		return new CheckApi(cacheable, readable);
	}
	
	/**
	 * The returned object sends with POST because its constructor switches the method;
	 * FavThreadApi does the same, while CheckApi and the forum all, detail, hot and nav objects
	 * keep the default GET.
	 */
	public FavForumApi getFavForumApi(boolean cacheable, boolean readable){
		return new FavForumApi(cacheable, readable);
	}

	public FavThreadApi getFavThreadApi(boolean cacheable, boolean readable){
		return new FavThreadApi(cacheable, readable);
	}

	public FeedbackApi getFeedbackApi(boolean cacheable, boolean readable){
		return new FeedbackApi(cacheable, readable);
	}

	/**
	 * With both flags true a caller may get onSucceed twice, first from the cache flagged true,
	 * then from the network flagged false.
	 */
	public ForumAllApi getForumAllApi(boolean cacheable, boolean readable){
		return new ForumAllApi(cacheable, readable);
	}

	/**
	 * Cache entries are keyed by command plus GET parameters, so forum detail results for
	 * different parameter values are stored separately.
	 */
	public ForumDetailApi getForumDetailApi(boolean cacheable, boolean readable){
		return new ForumDetailApi(cacheable, readable);
	}
	
	public ForumHotApi getForumHotApi(boolean cacheable, boolean readable){
		return new ForumHotApi(cacheable, readable);
	}

	public ForumNavApi getForumNavApi(boolean cacheable, boolean readable){
		return new ForumNavApi(cacheable, readable);
	}

	public ForumToplistApi getForumToplistApi(boolean cacheable, boolean readable){
		return new ForumToplistApi(cacheable, readable);
	}

	public ForumUploadApi getForumUploadApi(boolean cacheable, boolean readable){
		return new ForumUploadApi(cacheable, readable);
	}

	public LoginApi getLoginApi(boolean cacheable, boolean readable){
		return new LoginApi(cacheable, readable);
	}

	public LoginSecureApi getLoginSecureApi(boolean cacheable, boolean readable){
		return new LoginSecureApi(cacheable, readable);
	}

	public MyFavForumApi getMyFavForumApi(boolean cacheable, boolean readable){
		return new MyFavForumApi(cacheable, readable);
	}

	public MyFavThreadApi getMyFavThreadApi(boolean cacheable, boolean readable){
		return new MyFavThreadApi(cacheable, readable);
	}

	public MyMsgViewApi getMyMsgViewApi(boolean cacheable, boolean readable){
		return new MyMsgViewApi(cacheable, readable);
	}

	public MyPrivateMsgApi getMyPrivateMsgApi(boolean cacheable, boolean readable){
		return new MyPrivateMsgApi(cacheable, readable);
	}

	public MyRemindApi getMyRemindApi(boolean cacheable, boolean readable){
		return new MyRemindApi(cacheable, readable);
	}

	public MyThreadApi getMyThreadApi(boolean cacheable, boolean readable){
		return new MyThreadApi(cacheable, readable);
	}

	public NewThreadApi getNewThreadApi(boolean cacheable, boolean readable){
		return new NewThreadApi(cacheable, readable);
	}

	public NoticeApi getNoticeApi(boolean cacheable, boolean readable){
		return new NoticeApi(cacheable, readable);
	}

	public ProfileApi getProfileApi(boolean cacheable, boolean readable){
		return new ProfileApi(cacheable, readable);
	}

	public PublicMsgApi getPublicMsgApi(boolean cacheable, boolean readable){
		return new PublicMsgApi(cacheable, readable);
	}
	
	public GetQuoteApi getQuoteApi(boolean cacheable, boolean readable){
		return new GetQuoteApi(cacheable, readable);
	}
	
	public SendMsgApi getSendMsgApi(boolean cacheable, boolean readable){
		return new SendMsgApi(cacheable, readable);
	}

	public SendReplyApi getSendReplyApi(boolean cacheable, boolean readable){
		return new SendReplyApi(cacheable, readable);
	}

	public SyncListApi getSyncListApi(boolean cacheable, boolean readable){
		return new SyncListApi(cacheable, readable);
	}

	public SyncRegisterApi getSyncRegisterApi(boolean cacheable, boolean readable){
		return new SyncRegisterApi(cacheable, readable);
	}

	public ThreadDetailApi getThreadDetailApi(boolean cacheable, boolean readable){
		return new ThreadDetailApi(cacheable, readable);
	}

	public ThreadHotApi getThreadHotApi(boolean cacheable, boolean readable){
		return new ThreadHotApi(cacheable, readable);
	}

	public TopicAdminApi getTopicAdminApi(boolean cacheable, boolean readable){
		return new TopicAdminApi(cacheable, readable);
	}

	public TopicApi getTopicApi(boolean cacheable, boolean readable){
		return new TopicApi(cacheable, readable);
	}

	public UpgradeApi getUpgradeApi(boolean cacheable, boolean readable){
		return new UpgradeApi(cacheable, readable);
	}

}
