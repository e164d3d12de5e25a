/*
 * Checks how IceCastMetadata parses a StreamTitle block into artist and title, how it compares
 * instances, how it sizes the cover-art URL for screen density and how it survives a Parcel round
 * trip. Robolectric supplies Parcel and the display metrics, and its default density gives a 200
 * pixel size.
 */
package com.obvizo.v2.core.common.music.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class IceCastMetadataTest {

    private static void assertParsed(String block, String artist, String title) {
        IceCastMetadata metadata = IceCastMetadata.parseMetadata(block);
        assertEquals(artist, metadata.getArtist());
        assertEquals(title, metadata.getTitle());
    }

    @Test
    public void parseMetadataSplitsArtistAndTitle() {
        IceCastMetadata metadata = IceCastMetadata.parseMetadata("StreamTitle='Artist - Title';StreamUrl='';");
        assertEquals("Artist", metadata.getArtist());
        assertEquals("Title", metadata.getTitle());
        assertEquals("Artist - Title", metadata.getStreamTitle());
        assertFalse(metadata.isNull());

        // Known "artist=" and "title=" prefixes are stripped, including the French forms on the
        // next line.
        assertParsed("StreamTitle='artist=Daft Punk - title=One More Time';", "Daft Punk", "One More Time");
        assertParsed("StreamTitle='artiste=Daft Punk - titre=One More Time';", "Daft Punk", "One More Time");
        // Without a " - " separator the whole text is the title; with more than one, as on the
        // next line, it is not split at all.
        assertParsed("StreamTitle='Radio jingle';", "", "Radio jingle");
        assertParsed("StreamTitle='A - B - C';", "", "A - B - C");
        assertTrue(IceCastMetadata.parseMetadata("StreamTitle='';").isNull());

        IceCastMetadata sameSong = IceCastMetadata.parseMetadata("StreamTitle='Artist - Title';");
        // The duration differs, yet the two must compare equal.
        sameSong.setDuration(180);
        assertEquals(metadata, sameSong);
        assertNotEquals(metadata, IceCastMetadata.parseMetadata("StreamTitle='Artist - Other';"));
    }

    @Test
    public void coverArtUrlFollowsDensityAndDurationDefaultsToZero() {
        IceCastMetadata metadata = new IceCastMetadata();
        assertEquals("", metadata.getCoverartUrl());
        assertEquals(0, metadata.getDuration());
        metadata.setCoverartUrl("http://covers.test/{SIZE}x{SIZE}.jpg");
        // {SIZE} is replaced by a pixel size that scales with density: 200 here, 400 on the xhdpi
        // screen below.
        assertEquals("http://covers.test/200x200.jpg", metadata.getCoverartUrl());

        // A hand-built parcel holding one entry, "duration" with a value that is not a number,
        // which must give a duration of 0.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(1);
        parcel.writeString("duration");
        parcel.writeString("3 min");
        parcel.setDataPosition(0);
        assertEquals(0, IceCastMetadata.CREATOR.createFromParcel(parcel).getDuration());
        parcel.recycle();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void coverArtUrlOnXhdpiScreen() {
        IceCastMetadata metadata = new IceCastMetadata();
        metadata.setCoverartUrl("http://covers.test/{SIZE}x{SIZE}.jpg");
        assertEquals("http://covers.test/400x400.jpg", metadata.getCoverartUrl());
    }

    @Test
    public void parcelKeepsEveryField() {
        IceCastMetadata metadata = IceCastMetadata.parseMetadata("StreamTitle='Artist - Title';");
        metadata.setDuration(215);
        metadata.setPurchaseUrl("http://shop.test/song");
        metadata.setCoverartUrl("http://covers.test/{SIZE}x{SIZE}.jpg");

        Parcel parcel = Parcel.obtain();
        metadata.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        IceCastMetadata copy = IceCastMetadata.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("Artist", copy.getArtist());
        assertEquals("Title", copy.getTitle());
        assertEquals("Artist - Title", copy.getStreamTitle());
        assertEquals(215, copy.getDuration());
        assertEquals("http://shop.test/song", copy.getPurchaseUrl());
        // Compared with the getter's result, since the stored template is only visible after size
        // substitution.
        assertEquals(metadata.getCoverartUrl(), copy.getCoverartUrl());
    }
}
