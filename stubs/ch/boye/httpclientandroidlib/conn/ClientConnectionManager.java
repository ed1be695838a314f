// Stand-in for the HTTP client library's connection manager (ch.boye.httpclientandroidlib, not
// served): only what the project calls.
package ch.boye.httpclientandroidlib.conn;

public interface ClientConnectionManager {
    /** Closes every connection that the client opened. */
    void shutdown();
}
