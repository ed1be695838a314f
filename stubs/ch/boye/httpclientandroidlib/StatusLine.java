// Stand-in for the HTTP client library's status line (ch.boye.httpclientandroidlib, not served):
// only what the project calls.
package ch.boye.httpclientandroidlib;

public interface StatusLine {
    int getStatusCode();
}
