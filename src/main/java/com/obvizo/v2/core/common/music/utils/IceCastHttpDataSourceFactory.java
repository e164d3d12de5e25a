/*
 * ExoPlayer asks this factory for HTTP data sources, and each one it creates is an
 * IceCastHttpDataSource. Every source gets the same user agent, timeouts, redirect setting,
 * transfer listener, metadata listener and last-seen metadata. The Builder fills a single factory
 * instance, and createDataSourceInternal copies those fields into a fresh data source on every
 * call.
 */
package com.obvizo.v2.core.common.music.utils;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public class IceCastHttpDataSourceFactory extends HttpDataSource.BaseFactory{

    public static final class Builder {
        /**
         * Setters write straight into this instance and build returns it, so the builder and the
         * factory share state.
         */
        private final IceCastHttpDataSourceFactory factory = new IceCastHttpDataSourceFactory();
        public Builder(String userAgent){
            factory.userAgent = userAgent;
            factory.listener = null;
            // Defaults are 8000 ms connect and read timeouts, redirects between http and https
            // allowed, and no transfer listener.
            factory.connectTimeoutMillis = 8 * 1000;
            factory.readTimeoutMillis = 8 * 1000;
            factory.allowCrossProtocolRedirects = true;
        }
        public Builder setIcyMetadataChangeListener(IMetadataListener metadataListener){
            factory.metadataListener = metadataListener;
            return this;
        }

        public Builder setLastMetadataInstance(IceCastMetadata instance) {
            factory.lastInstance = instance;
            return this;
        }

        public IceCastHttpDataSourceFactory build(){return factory;}
    }

    private IMetadataListener metadataListener;
    private String userAgent;
    private TransferListener<? super DataSource> listener;
    private int connectTimeoutMillis;
    private int readTimeoutMillis;
    private boolean allowCrossProtocolRedirects;
    private IceCastMetadata lastInstance;

    private IceCastHttpDataSourceFactory(){}


    @Override
    protected IceCastHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties requestProperties) {
        return new IceCastHttpDataSource.Builder(userAgent).setTransferListener(this.listener).setConnectTimeoutMillis(connectTimeoutMillis).
                setReadTimeoutMillis(readTimeoutMillis).
                setAllowCrossProtocolRedirects(allowCrossProtocolRedirects).
                setDefaultRequestProperties(requestProperties).
                setIcyMetadataListener(this.metadataListener).
                setLastMetadataInstance(lastInstance).
                build();
    }
}
