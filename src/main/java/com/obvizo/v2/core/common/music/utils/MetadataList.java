package com.obvizo.v2.core.common.music.utils;

import java.util.ArrayList;

/**
 * The stream metadata handed to an IMetadataListener.
 */
public class MetadataList extends ArrayList<IceCastMetadata> {

    /**
     * The list always starts with exactly this one entry, even when it is null.
     */
    public MetadataList(IceCastMetadata metadata) {
        add(metadata);
    }
}
