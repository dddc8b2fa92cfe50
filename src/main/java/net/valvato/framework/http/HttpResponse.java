/*
 * Plain holder for one HTTP exchange: the method and URL given at construction, then status,
 * headers, body text or downloaded file, and the failure, all left in public fields for the client
 * to set and callers to read.
 */
package net.valvato.framework.http;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * HTTP请求的结果，由HttpClient填写
 */
public class HttpResponse {

    public HttpClient.Method method;
    public String url;

    public Map<String, List<String>> requestProperties;

    public int responseCode;
    public String responseMessage;
    public String contentEncoding;
    public int contentLength;
    public String contentType;
    public long date;
    public long expiration;
    public long ifModifiedSince;
    public long lastModified;
    public Map<String, List<String>> headerFields;

    public String responseBody;
    public File responseFile;

    // 请求失败时的异常，成功时为null
    public Exception exception;

    public HttpResponse(HttpClient.Method method, String url) {
        this.method = method;
        this.url = url;
    }
}
