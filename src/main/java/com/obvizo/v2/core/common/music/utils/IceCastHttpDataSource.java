/*
 * Wraps ExoPlayer's default HTTP source for streams that interleave ICY metadata blocks with
 * audio. The constructor adds the Icy-MetaData request header, and open reads the icy-metaint
 * response header to learn how many audio bytes lie between blocks. read then caps each request so
 * it stops exactly at a block boundary. There parseIceCastMetadata consumes the length byte and
 * the block straight from the stream, so callers receive only audio bytes, and it passes changed
 * track info to the listener. The countdown and interval fields are the state shared by read and
 * the parser.
 */
package com.obvizo.v2.core.common.music.utils;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Predicate;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class IceCastHttpDataSource extends DefaultHttpDataSource {

    /**
     * Collects settings for one data source. build is package-visible and is called by the factory
     * in this package. The metadata listener is assigned after construction because the
     * constructor does not take it.
     */
    public static final class Builder {
        private String userAgent;
        private Predicate<String> contentTypePredicate;
        private TransferListener<? super DefaultHttpDataSource> listener;
        private IMetadataListener iceCastMetadataListener;
        private int connectTimeoutMillis;
        private int readTimeoutMillis;
        private boolean allowCrossProtocolRedirects;
        private RequestProperties defaultRequestProperties;
        /**
         * Metadata already announced, passed on so that a new data source does not report the same
         * track again.
         */
        private IceCastMetadata lastInstance = null;

        public Builder(String userAgent){
            this.userAgent = userAgent;
        }

        public Builder setTransferListener(
                TransferListener<? super DataSource> l) {
            this.listener = l;
            return this;
        }

        public Builder setConnectTimeoutMillis(int time){
            this.connectTimeoutMillis = time;
            return this;
        }

        public Builder setReadTimeoutMillis(int time){
            this.readTimeoutMillis = time;
            return this;
        }

        public Builder setAllowCrossProtocolRedirects(boolean crossProtocolRedirects){
            this.allowCrossProtocolRedirects = crossProtocolRedirects;
            return this;
        }

        public Builder setDefaultRequestProperties(RequestProperties defaultRequestProperties){
            this.defaultRequestProperties = defaultRequestProperties;
            return this;
        }

        public Builder setIcyMetadataListener(IMetadataListener iceCastMetadataListener){
            this.iceCastMetadataListener = iceCastMetadataListener;
            return this;
        }

        public Builder setLastMetadataInstance(IceCastMetadata instance) {
            this.lastInstance = instance;
            return this;
        }

        IceCastHttpDataSource build(){
            IceCastHttpDataSource ds = new IceCastHttpDataSource(userAgent, contentTypePredicate,
                    listener, connectTimeoutMillis, readTimeoutMillis, allowCrossProtocolRedirects,
                    defaultRequestProperties, lastInstance);
            ds.metadataListener = iceCastMetadataListener;
            return ds;
        }
    }

    /**
     * Audio bytes left before the next metadata block, or -1 until a valid interval is known.
     */
    private int remainingBytesUntilMetaDataBlock = -1;
    /**
     * Audio bytes between metadata blocks, taken from icy-metaint. A value of -1 means the stream
     * has no usable interval, and read then passes data through unchanged.
     */
    private int metadataOffsetInBytes = -1;
    private IMetadataListener metadataListener = null;
    private IceCastMetadata lastInstance;

    private IceCastHttpDataSource(String userAgent, Predicate<String> contentTypePredicate,
                                 TransferListener<? super DefaultHttpDataSource> listener, int connectTimeoutMillis,
                                 int readTimeoutMillis, boolean allowCrossProtocolRedirects, RequestProperties defaultRequestProperties,
                                 IceCastMetadata previousInstance){
        super(userAgent,contentTypePredicate,listener,connectTimeoutMillis,readTimeoutMillis,
                allowCrossProtocolRedirects,defaultRequestProperties);
        // Asks the server to interleave metadata. This modifies the properties object passed in,
        // and it must happen before open sends the request.
        defaultRequestProperties.set("Icy-MetaData", "1");
        lastInstance = previousInstance;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        long bytesRemaining = super.open(dataSpec);
        Map<String, List<String>> headers = getResponseHeaders();
        if(headers != null) {
            List<String> metaDataOffsets = headers.get("icy-metaint");
            // Only a single header value is accepted. When the header is absent or repeated, the
            // interval fields keep their current values.
            if (metaDataOffsets != null && metaDataOffsets.size() == 1) {
                try {
                    metadataOffsetInBytes = Integer.parseInt(metaDataOffsets.get(0).trim());
                    remainingBytesUntilMetaDataBlock = metadataOffsetInBytes;
                } catch (NumberFormatException e) {
                    metadataOffsetInBytes = -1;
                    remainingBytesUntilMetaDataBlock = -1;
                }
            }
        }
        else{
            metadataListener.onError("IceCastHttpDataSource cannot get headers !", true);
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        int bytesReadTotal = 0;

        if(metadataOffsetInBytes < 0) {
            bytesReadTotal = super.read(buffer, offset, readLength);
        }
        else {
            // Never reads past the block boundary. Example with icy-metaint 16000 and 4096-byte
            // requests: the countdown goes 16000, 11904, 7808, 3712. The next call then asks for
            // only 3712 bytes, which matches the countdown and triggers parsing.
            int bytesRead  = super.read(buffer, offset, Math.min(remainingBytesUntilMetaDataBlock,readLength));
            bytesReadTotal += bytesRead;
            // A short read leaves the countdown above zero, so parsing waits until the boundary is
            // reached exactly.
            if(remainingBytesUntilMetaDataBlock == bytesRead){
                parseIceCastMetadata();
            }
            else{
                remainingBytesUntilMetaDataBlock -= bytesRead;
            }

        }
        return bytesReadTotal;
    }


    private void parseIceCastMetadata() {
        // Resets the countdown first, so the audio after this block is counted from a full
        // interval.
        remainingBytesUntilMetaDataBlock = metadataOffsetInBytes;
        int bytesRead = 0;
        byte[] data = new byte[1];//char - size 1 byte

        try {
            bytesRead = super.read(data, 0, 1);
        } catch (HttpDataSourceException e) {
            metadataListener.onError(e.getMessage(), true);
        }

        if (bytesRead != 1) {
            metadataListener.onError("parseIcyMetadata: Unable to read metadata length!", true);
        }

        // The length byte is unsigned and counts blocks of 16 bytes
        int metaDataLength = (data[0] & 0xFF) * 16;

        if (metaDataLength > 0) {//if 0, we are on a metadata free block(no new metadata)
            // The one-byte buffer is replaced by one large enough for the block, which is at most
            // 255 × 16 = 4080 bytes.
            if(data.length < metaDataLength){
                data = new byte[metaDataLength];
            }

            int totalBytesToRead = metaDataLength;
            int bytesReadTotal = 0;
            boolean readFailed = false;

            // Loops because a single read may return fewer bytes than asked for; -1 means the
            // stream ended.
            while(totalBytesToRead > 0){
                int nextBytesRead;
                try {
                    nextBytesRead = super.read(data, bytesReadTotal, totalBytesToRead);
                }
                catch (HttpDataSourceException e){
                    metadataListener.onError("IceCastHttpDataSource cannot read from buffer !", true);
                    readFailed = true;
                    break;
                }

                if(nextBytesRead == -1){
                    break;
                }
                bytesReadTotal += nextBytesRead;
                totalBytesToRead -= nextBytesRead;
            }

            if(!readFailed){
                // Uses the bytes actually received, which is fewer than the announced length if
                // the stream ended mid-block.
                metaDataLength = bytesReadTotal;
            }

            if(metadataListener != null){
                int actualTrimmedLength = metaDataLength;
                // Blocks are padded with zero bytes to a multiple of 16, so the text ends at the
                // first zero. For example, StreamTitle='A - B'; is 20 bytes, arrives in a 32-byte
                // block and is cut to 20.
                for(int i = 0; i< metaDataLength; i++){
                    if (data[i] == 0) {
                        actualTrimmedLength = i;
                        break;
                    }
                }

                try {
                    String streamArtistString = new String(data, 0, actualTrimmedLength, "utf-8");
                    IceCastMetadata instance = IceCastMetadata.parseMetadata(streamArtistString);
                    // Notifies only when the artist or title is non-blank and the pair differs
                    // from the last one announced, then remembers the new pair.
                    if(!instance.isNull() && !instance.equals(lastInstance)){
                        metadataListener.onIceCastMetadata(new MetadataList(instance));
                        lastInstance = instance;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    metadataListener.onError(e.getMessage(), true);
                }
            }
        }

    }
}
