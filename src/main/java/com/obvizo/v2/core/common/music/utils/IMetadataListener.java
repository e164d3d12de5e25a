package com.obvizo.v2.core.common.music.utils;

/**
 * Told by IceCastHttpDataSource of each new stream title and of each failure to read the stream's
 * metadata.
 */
public interface IMetadataListener {

    void onIceCastMetadata(MetadataList metadataList);

    void onError(String message, boolean fatal);
}
