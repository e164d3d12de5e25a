// Stand-in for ExoPlayer 2, which no registry here serves: only what this project calls.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

/** Where a data source reads from. */
public final class DataSpec {

    /**
     * ExoPlayer's DataSpec also carries position and length, but this stub keeps only the URI.
     */
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
