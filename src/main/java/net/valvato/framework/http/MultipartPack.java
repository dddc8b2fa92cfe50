/*
 * Writes a multipart/form-data body straight into a caller's stream. Each addPart or addFile emits
 * a boundary line, its headers, a blank line and the content, and finish emits the closing
 * boundary. Writing must end with finish, and the boundary must match the one announced in the
 * request's Content-Type.
 */
package net.valvato.framework.http;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * multipart/form-data 请求体
 */
public class MultipartPack {

    private static final String LINE_END = "\r\n";

    private final DataOutputStream mContent;

    private final String mBoundary;

    public MultipartPack(OutputStream output, String boundary) {
        mContent = new DataOutputStream(output);
        mBoundary = boundary;
    }

    /**
     * Key and value are written as given in UTF-8, with no escaping of quotes or line breaks.
     */
    public void addPart(String key, String value) throws IOException {
        mContent.write(("--" + mBoundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + key + "\"" + LINE_END + LINE_END
                + value + LINE_END).getBytes("UTF-8"));
    }

    public void addFile(String key, File file, String contentType) throws IOException {
        mContent.write(("--" + mBoundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                + "Content-Type: " + contentType + LINE_END + LINE_END).getBytes("UTF-8"));
        // The file is copied in 8 KB chunks so it is never held whole in memory; the CRLF written
        // afterwards separates its data from the next boundary.
        InputStream input = new FileInputStream(file);
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            mContent.write(buffer, 0, count);
        }
        input.close();
        mContent.write(LINE_END.getBytes());
    }

    public void finish() throws IOException {
        mContent.write(("--" + mBoundary + "--" + LINE_END).getBytes());
    }

    public DataOutputStream getContent() {
        return mContent;
    }
}
