package com.obvizo.v2.core.common.music.utils;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;

/**
 * Plays the player's part against a live stream: prints each title that the stream reports and
 * each error, reads the audio for a number of seconds and prints how many audio bytes it got.
 * Arguments: the stream URL, then the seconds to read (30 when not given).
 */
public class IceCastExample {

    public static void main(String[] args) throws IOException {
        // A second argument that is not a whole number makes parseLong throw before anything is
        // opened.
        long seconds = args.length > 1 ? Long.parseLong(args[1]) : 30;
        HttpDataSource source = new IceCastHttpDataSourceFactory.Builder("IceCastExample/1.0")
                .setIcyMetadataChangeListener(new IMetadataListener() {
                    @Override
                    public void onIceCastMetadata(MetadataList metadataList) {
                        for (IceCastMetadata metadata : metadataList) {
                            System.out.println("Title: artist '" + metadata.getArtist() + "', title '" + metadata.getTitle() + "'");
                        }
                    }

                    @Override
                    public void onError(String message, boolean fatal) {
                        System.out.println("Error: " + message);
                    }
                })
                .build()
                .createDataSource();

        // The URL is required; with no arguments args[0] throws ArrayIndexOutOfBoundsException.
        source.open(new DataSpec(Uri.parse(args[0])));
        long audioBytes = 0;
        // This is a wall-clock deadline checked only between reads, so a read that blocks can run
        // past it.
        long end = System.currentTimeMillis() + seconds * 1000;
        byte[] buffer = new byte[8192];
        // The loop stops at the deadline or at the end of the stream (-1), whichever comes first.
        for (int read; System.currentTimeMillis() < end && (read = source.read(buffer, 0, buffer.length)) != -1; ) {
            audioBytes += read;
        }
        source.close();
        System.out.println("Audio bytes: " + audioBytes);
    }
}
