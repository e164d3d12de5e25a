// Stand-in for ExoPlayer 2, which no registry here serves: only what this project calls.
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.util.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Reads a URL with {@link HttpURLConnection}. */
public class DefaultHttpDataSource implements HttpDataSource {

    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private final RequestProperties defaultRequestProperties;
    private HttpURLConnection connection;
    private InputStream inputStream;

    /**
     * This stub ignores contentTypePredicate and listener, whereas ExoPlayer's
     * DefaultHttpDataSource checks the response content type with the predicate and reports
     * transfers to the listener.
     */
    public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate,
            TransferListener<? super DefaultHttpDataSource> listener, int connectTimeoutMillis,
            int readTimeoutMillis, boolean allowCrossProtocolRedirects,
            RequestProperties defaultRequestProperties) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        this.defaultRequestProperties = defaultRequestProperties;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        try {
            URL url = new URL(dataSpec.uri.toString());
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(connectTimeoutMillis);
                connection.setReadTimeout(readTimeoutMillis);
                // HttpURLConnection itself only follows redirects that keep the protocol.
                connection.setInstanceFollowRedirects(!allowCrossProtocolRedirects);
                connection.setRequestProperty("User-Agent", userAgent);
                for (Map.Entry<String, String> property : defaultRequestProperties.getSnapshot().entrySet()) {
                    connection.setRequestProperty(property.getKey(), property.getValue());
                }
                int responseCode = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (!allowCrossProtocolRedirects || responseCode < 300 || responseCode > 399
                        || location == null || redirects == MAX_REDIRECTS) {
                    if (responseCode < 200 || responseCode > 299) {
                        throw new HttpDataSourceException("Response code: " + responseCode);
                    }
                    inputStream = connection.getInputStream();
                    return connection.getContentLengthLong();
                }
                connection.disconnect();
                url = new URL(url, location);
            }
        } catch (IOException e) {
            close();
            throw e instanceof HttpDataSourceException ? (HttpDataSourceException) e
                    : new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        if (readLength == 0) {
            return 0;
        }
        try {
            return inputStream.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to read", e);
        }
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        if (connection == null) {
            return null;
        }
        // As on Android, names match whatever their case; the status line is not a header.
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null) {
                headers.put(header.getKey(), header.getValue());
            }
        }
        // Unlike ExoPlayer, which returns the connection's header fields as they are, this stub
        // drops the null-keyed status line and gives null when nothing else is left.
        return headers.isEmpty() ? null : headers;
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
        connection = null;
        inputStream = null;
    }
}
