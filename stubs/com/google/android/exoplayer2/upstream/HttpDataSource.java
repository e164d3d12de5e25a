// Stand-in for ExoPlayer 2, which no registry here serves: only what this project calls.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A data source that reads over HTTP. */
public interface HttpDataSource extends DataSource {

    /** The headers of the open response; null when none is open or it has no header at all. */
    Map<String, List<String>> getResponseHeaders();

    /** Request headers, read each time a source opens. */
    final class RequestProperties {

        private final Map<String, String> properties = new HashMap<>();

        public synchronized void set(String name, String value) {
            properties.put(name, value);
        }

        synchronized Map<String, String> getSnapshot() {
            return new HashMap<>(properties);
        }
    }

    /** Makes sources that share one set of request properties. */
    abstract class BaseFactory {

        private final RequestProperties defaultRequestProperties = new RequestProperties();

        public final HttpDataSource createDataSource() {
            return createDataSourceInternal(defaultRequestProperties);
        }

        protected abstract HttpDataSource createDataSourceInternal(RequestProperties defaultRequestProperties);
    }

    /** A failure to open, read or close. */
    class HttpDataSourceException extends IOException {

        /**
         * ExoPlayer's exception also holds the DataSpec and whether it failed on open, read or
         * close.
         */
        public HttpDataSourceException(String message) {
            super(message);
        }

        public HttpDataSourceException(String message, IOException cause) {
            super(message, cause);
        }
    }
}
