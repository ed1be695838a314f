// Stand-in for the HTTP client library's response (ch.boye.httpclientandroidlib, not served):
// only what the project calls.
package ch.boye.httpclientandroidlib;

public interface HttpResponse {
    StatusLine getStatusLine();
}
