// Stand-in for ExoPlayer 2, which no registry here serves: only what this project calls.
package com.google.android.exoplayer2.upstream;

/** Told of a source's transfers; this project only hands it on. */
public interface TransferListener<S> {
}
