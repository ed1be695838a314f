// Stand-in for the HTTP client library's string body (ch.boye.httpclientandroidlib, not served):
// the text as ISO-8859-1 bytes, with the content type and encoding to send beside it.
package ch.boye.httpclientandroidlib.entity;

import java.nio.charset.StandardCharsets;

public class StringEntity {
    private final byte[] content;
    private String contentType = "text/plain; charset=ISO-8859-1";
    private String contentEncoding;

    public StringEntity(String string) {
        this.content = string.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Returns the bytes, unlike the library's getContent, which returns an InputStream.
     */
    public byte[] getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }
}
