// Stand-in for ExoPlayer 2, which no registry here serves: only what this project calls.
package com.google.android.exoplayer2.util;

/** A test of a value; this project only hands it on. */
public interface Predicate<T> {
}
