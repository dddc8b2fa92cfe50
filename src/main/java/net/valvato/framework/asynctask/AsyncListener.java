package net.valvato.framework.asynctask;

/**
 * 描述：异步请求的回调，均在主线程中调用
 */
public interface AsyncListener<T> {

    /** 请求成功，isFromCache为true时表示是缓存数据 */
    public void onSucceed(T data, boolean isFromCache);

    /** 请求失败 */
    public void onFailed(String msg);

    /** 请求过程中的数据更新 */
    public void onProgressUpdate(T data, boolean isFromCache);
}
