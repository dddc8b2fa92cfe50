/*
 * Callbacks for connection failure, finished downloads and finished requests, registered on
 * HttpClient.
 */
package net.valvato.framework.http;

public interface HttpConnStateListener {

    /**
     * 连接失败时调用
     * */
    void onConnectionFailed();


    /**
     * 文件下载完成
     * */
    void onDownloadFinish(String path, long ContentLength);

    /**
     * 请求完成
     * */
    void onRequestFinish();
}
