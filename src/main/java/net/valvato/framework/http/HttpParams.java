/*
 * Collects request parameters as ordered string pairs plus files to upload. It renders them either
 * as a URL-encoded form string or, through MultipartPack, as a multipart body. The boundary is
 * fixed when the object is built and is shared by getContentType and getMultipart, so the header
 * and body must come from the same instance. hasMultipartParams turns true only once a file has
 * been added with put.
 */
package net.valvato.framework.http;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数：查询串、表单以及multipart上传的文件
 */
public class HttpParams {

    private static final String ENCODING = "UTF-8";

    /**
     * Derived from the construction time in milliseconds, so instances created at different
     * moments get different boundaries.
     */
    private final String mBoundary = "----ValvatoBoundary" + System.currentTimeMillis();

    /**
     * Insertion order is kept, so pairs are encoded in the order added; putting a repeated key
     * replaces the value but keeps its original position.
     */
    public final Map<String, String> urlParams = new LinkedHashMap<String, String>();

    public final Map<String, FileWrapper> fileParams = new LinkedHashMap<String, FileWrapper>();

    public HttpParams() {
    }

    public HttpParams(Map<String, ?> source) {
        if (source != null) {
            for (Map.Entry<String, ?> entry : source.entrySet()) {
                // Null values become empty strings, so a key "a" with a null value renders as "a="
                // and the encoder never receives null.
                urlParams.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
            }
        }
    }

    public void put(String key, File file, String contentType) {
        fileParams.put(key, new FileWrapper(file, contentType));
    }

    public boolean hasMultipartParams() {
        return !fileParams.isEmpty();
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    /** 表单编码的参数串，a=1&b=2 */
    public String getParamString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : urlParams.entrySet()) {
                // The separator goes before every pair except the first, e.g. {a:1, b:2} yields
                // "a=1&b=2".
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(entry.getKey(), ENCODING)).append("=")
                        .append(URLEncoder.encode(entry.getValue(), ENCODING));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /** URL中使用的参数串，空格转为%20 */
    public String getEscapeParamString() {
        // URLEncoder turns a space into "+", so "a b" becomes "a+b" and then "a%20b" here; a
        // literal plus was already encoded as %2B and is untouched.
        return getParamString().replace("+", "%20");
    }

    /** 把参数和文件按multipart格式写入输出流 */
    public MultipartPack getMultipart(OutputStream output) throws IOException {
        // Text fields are written before files, and finish appends the closing boundary, so the
        // stream holds a complete body once this returns.
        MultipartPack pack = new MultipartPack(output, mBoundary);
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            pack.addPart(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, FileWrapper> entry : fileParams.entrySet()) {
            pack.addFile(entry.getKey(), entry.getValue().file, entry.getValue().contentType);
        }
        pack.finish();
        return pack;
    }

    public static class FileWrapper {
        public File file;
        public String contentType;

        public FileWrapper(File file, String contentType) {
            this.file = file;
            this.contentType = contentType;
        }
    }
}
