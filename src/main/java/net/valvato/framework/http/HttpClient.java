/*
 * Sends GET and POST requests over HttpURLConnection through one shared instance and reports each
 * outcome as an HttpResponse instead of throwing. Every public get, post, downloadFile and
 * uploadFile overload funnels into doRequest. doRequest appends query parameters to the URL, adds
 * POST content headers, writes the body, then copies status and header data into the response.
 * Responses under status 400 are read into a string or, for downloads, streamed to a local file;
 * other statuses read the error stream and record an exception. Timeouts, encoding and the
 * redirect flag are shared fields read on each request, and a registered listener is told when a
 * request or download finishes.
 */
package net.valvato.framework.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import net.valvato.framework.tools.DEBUG;

public class HttpClient {

    /**
     * Lazily created on the first getInstance call; every caller then shares its options, redirect
     * flag and listener.
     */
    private static HttpClient instance;

    public enum Method{GET, POST};

    // 这个类是Discuz 客户端 HTTP通信的封装类

    private HttpConnStateListener mHttpConnStateListener;

    private final int DEFAULT_READ_TIMEOUT = 10 * 1000; // milliseconds
    private final int DEFAULT_CONNECT_TIMEOUT = 15 * 1000; // milliseconds
    private final int DEFAULT_MAX_RETRIES = 5;
    private final String DEFAULT_ENCODING = "UTF-8";
    /**
     * Holds the timeouts, retries and encoding that doRequest reads on each call; getInstance
     * resets it to the defaults above.
     */
    private final RequestOptions requestOptions = new RequestOptions();

    /**
     * getInstance never resets this flag, so a value set here persists across later getInstance
     * calls, unlike the fields in requestOptions.
     */
    private boolean mAllowRedirect = true;


    private HttpClient() {

    }


    /**
     * Each call, not just the first, overwrites all four options with the defaults. For example,
     * setReadTimeout(30000) followed by another getInstance() puts readTimeout back to 10000, so
     * setters must run after the last getInstance call.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }

        instance.requestOptions.readTimeout = instance.DEFAULT_READ_TIMEOUT;
        instance.requestOptions.connectTimeout = instance.DEFAULT_CONNECT_TIMEOUT;
        instance.requestOptions.maxRetries = instance.DEFAULT_MAX_RETRIES;
        instance.requestOptions.encoding = instance.DEFAULT_ENCODING;

        return instance;
    }


    public int getConnectTimeout() {
        return requestOptions.connectTimeout;
    }

    public int getMaxRetries() {
        return requestOptions.maxRetries;
    }

    public int getReadTimeout() {
        return requestOptions.readTimeout;
    }

    /**
     * Milliseconds, applied to the next connection opened by doRequest.
     */
    public void setConnectTimeout(int connectTimeout)   {
        requestOptions.connectTimeout = connectTimeout;
    }


    public void setMaxRetries(int maxRetries) {
        requestOptions.maxRetries = maxRetries;
    }

    public void setReadTimeout(int readTimeout) {
        requestOptions.readTimeout = readTimeout;
    }

    public void setInstanceFollowRedirects(boolean allowRedirect)  {
        this.mAllowRedirect = allowRedirect;
    }

    /**
     * Same as the overload below, with no custom headers.
     */
    public HttpResponse downloadFile(String url, HttpParams query, HttpParams data, String filePath) {
        return downloadFile(url, null, query, data, filePath);
    }


    /**
     * Always a GET; a body under status 400 is written to filePath and the resulting File is put
     * in responseFile.
     */
    public HttpResponse downloadFile(String url,HttpHeaders headers,HttpParams query,HttpParams data, String filePath) {
        return doRequest(Method.GET, url, headers, query, data, true, filePath);
    }


    public HttpResponse get(String url) {
        return get(url, null, null);
    }

    public HttpResponse get(String url, HttpHeaders headers) {
        return get(url, headers, null);
    }

    public HttpResponse get(String url, HttpParams query) {
        return get(url, null, query);
    }
    /**
     * Null headers or query are replaced with empty sets inside doRequest, so every shorter
     * overload can pass null.
     */
    public HttpResponse get(String url, HttpHeaders headers,HttpParams query) {
        return doRequest(Method.GET,url, headers, query, null, false, null);
    }


    /**
     * No data is given, so the body written is the parameter string of an empty HttpParams.
     */
    public HttpResponse post(String url, HttpHeaders headers) {
        return post(url, headers, null, null);
    }

    public HttpResponse post(String url, HttpParams query, HttpParams data) {
        return post(url, null, query, data);
    }


    public HttpResponse post(String url, HttpHeaders headers, HttpParams query, HttpParams data) {
        return doRequest(Method.POST, url, headers, query, data, false, null);
    }


    /**
     * Takes the same path as post without headers; the multipart body is chosen only when data
     * holds multipart params.
     */
    public HttpResponse uploadFile(String url,HttpParams query,HttpParams data) {
        return doRequest(Method.POST, url, null, query, data, false, null);
    }



    /**
     * Never throws: any Exception is caught and stored in the response together with its message.
     * When is_download is set, localFilePath must name a writable file, because success bodies are
     * written there.
     */
    private HttpResponse doRequest(Method method,String url, HttpHeaders headers, HttpParams query, HttpParams data,
                           boolean is_download, String localFilePath) {

        HttpHeaders mHeaders;
        HttpParams mQuery;
        HttpParams mData;

        HttpURLConnection connection = null;

        // A caller's headers object is used directly, not copied, so the POST headers added below
        // land in it; reusing one HttpHeaders for two POSTs leaves two Content-Type values.
        if (headers == null) {
            mHeaders = new HttpHeaders();
        } else {
            mHeaders = headers;
        }

        if (query == null) {
            mQuery = new HttpParams();
        } else {
            mQuery = query;
        }

        if (data == null) {
            mData = new HttpParams();
        } else {
            mData = data;
        }


        // Built before the try block so that both the catch block and the final return can fill
        // and return it.
        HttpResponse response = new HttpResponse(method, url);




        try {

            if (!mQuery.urlParams.isEmpty()) {
                if (url.contains("?")) {
                    url += "&" + mQuery.getEscapeParamString();
                } else {
                    url += "?" + mQuery.getEscapeParamString();
                }
            }


            // These headers must be added before the header loop below copies mHeaders onto the
            // connection.
            if (method == Method.POST) {
                mHeaders.addHeader("Accept-Charset", requestOptions.encoding);

                if (mData.hasMultipartParams()) {
                    mHeaders.addHeader("Content-Type", mData.getContentType());
                } else {
                    mHeaders.addHeader("Content-Type", "application/x-www-form-urlencoded;charset="
                            + requestOptions.encoding);
                }
            }



            // openConnection does not connect yet, which lets the method, timeouts and request
            // properties below still be set.
            connection = (HttpURLConnection) new URL(url).openConnection();
            DEBUG.i("======HTTP URL====="+url);

            if (method == Method.GET) {
                connection.setRequestMethod("GET");
            } else if (method == Method.POST) {
                connection.setRequestMethod("POST");
                // Without setDoOutput(true), getOutputStream would refuse to give a stream for the
                // request body.
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
            }

            connection.setInstanceFollowRedirects(mAllowRedirect);
            connection.setAllowUserInteraction(false);
            connection.setReadTimeout(requestOptions.readTimeout);
            connection.setConnectTimeout(requestOptions.connectTimeout);


            // addRequestProperty adds rather than replaces, so each stored value of a name is
            // sent.
            for (Map.Entry<String, List<String>> header : mHeaders.getHeaders().entrySet()) {
                for (String value : header.getValue()) {
                    connection.addRequestProperty(header.getKey(), value);
                }
            }

            // Taken here because HttpURLConnection refuses getRequestProperties once the
            // connection is open, and writing the body opens it.
            response.requestProperties = connection.getRequestProperties();




            // For POST, getOutputStream opens the connection implicitly; GET has no body, so it
            // connects explicitly.
            if (method == Method.POST) {
                if (mData.hasMultipartParams()) {
                    MultipartPack multiPackage = mData.getMultipart(connection.getOutputStream());

                    // Closing this stream finishes the multipart body before any response data is
                    // read.
                    DataOutputStream outputStream = multiPackage.getContent();

                    outputStream.flush();
                    outputStream.close();
                } else {
                    ByteArrayInputStream bais = new ByteArrayInputStream(mData.getParamString()
                            .getBytes());
                    writeStream(connection.getOutputStream(), bais);
                }
            } else {
                connection.connect();
            }

            // These getters make the connection send the request and read the response headers, so
            // they must come after the body is fully written.
            response.contentEncoding = connection.getContentEncoding();
            response.contentLength = connection.getContentLength();
            response.contentType = connection.getContentType();
            response.date = connection.getDate();
            response.expiration = connection.getExpiration();
            response.headerFields = connection.getHeaderFields();
            response.ifModifiedSince = connection.getIfModifiedSince();
            response.lastModified = connection.getLastModified();
            response.responseCode = connection.getResponseCode();
            response.responseMessage = connection.getResponseMessage();

            // With redirects disabled, 3xx codes also fall in this branch and their body is read
            // as a success.
            if (connection.getResponseCode() < 400) {
                if (is_download) {
                    // Download completion is reported through onDownloadFinish inside readFile;
                    // onRequestFinish below fires only for plain string responses.
                    response.responseFile = readFile(localFilePath, connection.getInputStream());
                } else {
                    response.responseBody = readStream(connection.getInputStream());
                    if (mHttpConnStateListener != null) {
                        mHttpConnStateListener.onRequestFinish();
                    }
                }
            } else {

                response.responseBody = readStream(connection.getErrorStream());
                // The exception carries only the status message; the server's error body stays in
                // responseBody.
                response.exception = new Exception(response.responseMessage);
            }

        } catch (Exception e) {
            // On failure, responseBody holds the exception message instead of any server text,
            // overwriting anything read so far.
            response.responseBody = e.getMessage();
            response.exception = e;
        } finally {
            // Runs on success and failure alike, so the connection is released however the request
            // ends.
            if (connection != null) {
                connection.disconnect();
            }
        }
        DEBUG.i("======HTTP RESULT====="+response.responseBody);

        return response;
    }




    private class RequestOptions{

        public int readTimeout;
        public int connectTimeout;
        public int maxRetries;
        public String encoding;

    }




    /**
     * Overwrites the file at filePath, copying in 1 KB chunks until end of stream. The listener
     * receives the length of the written file, not the Content-Length header.
     */
    private File readFile(String filePath, InputStream input) throws IOException {
        File httpFile = new File(filePath);
        OutputStream outStream = new FileOutputStream(httpFile);

        byte[] buffer = new byte[1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
            outStream.write(buffer, 0, count);
        }
        input.close();
        outStream.close();

        if(mHttpConnStateListener != null){
            mHttpConnStateListener.onDownloadFinish(filePath, httpFile.length());
        }

        return httpFile;
    }

    /**
     * Collects the stream in 1 KB chunks; toString() decodes the bytes with the platform default
     * charset, not requestOptions.encoding.
     */
    private String readStream(InputStream input) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, count);
        }
        byteArrayOutputStream.close();
        input.close();
        return byteArrayOutputStream.toString();
    }



    /**
     * Only one listener is kept; a later call replaces the earlier one, and null stops all
     * notifications.
     */
    public void setHttpConnStateListener(HttpConnStateListener l) {
        mHttpConnStateListener = l;
    }

    /**
     * Copies in 8 KB chunks and flushes before closing; closing the connection's output stream
     * ends the request body. Close failures are ignored because the data has already been flushed.
     */
    private void writeStream(OutputStream output, InputStream input) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(input);
        byte[] buffer = new byte[8192];
        int count;
        while ((count = bis.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        output.flush();
        try {
            output.close();
        } catch (IOException e) {
        }
        try {
            bis.close();
        } catch (IOException e) {
        }
        try {
            input.close();
        } catch (IOException e) {
        }

    }


}
