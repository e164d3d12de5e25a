// Stand-in for ExoPlayer 2, which no registry here serves: only what this project calls.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/** A source of bytes that is opened, read and closed. */
public interface DataSource {

    /** Returns the number of bytes that can be read, or -1 when it is not known. */
    long open(DataSpec dataSpec) throws IOException;

    /** Returns the number of bytes read, or -1 at the end of the data. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
