/*
 * Holds track information as string entries in a map, with typed getters and setters over fixed
 * keys. parseMetadata turns an ICY StreamTitle string into artist and title. isNull and equals let
 * the data source skip empty or repeated updates. The Parcelable methods write and read the map so
 * that instances can cross Android component boundaries.
 */
package com.obvizo.v2.core.common.music.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import com.obvizo.v2.GBApplication;

import java.util.HashMap;
import java.util.Map;

public class IceCastMetadata implements Parcelable {

    public static final Parcelable.Creator<IceCastMetadata> CREATOR = new Parcelable.Creator<IceCastMetadata>() {
        public IceCastMetadata createFromParcel(Parcel parcel) {
            return new IceCastMetadata(parcel);
        }

        public IceCastMetadata[] newArray(int size) {
            return new IceCastMetadata[size];
        }
    };
    /**
     * Every field is stored here as a string, duration included.
     */
    private Map<String, String> metadata = new HashMap<>();

    public IceCastMetadata() {
    }

    public final String getTitle() {
        return metadata.get("title");
    }

    public void setTitle(String value) {
        metadata.put("title", value);
    }

    public final String getArtist() {
        return metadata.get("artist");
    }

    public void setArtist(String value) {
        metadata.put("artist", value);
    }

    public void setCoverartUrl(String value) {
        metadata.put("coverartUrl", value);
    }

    public final String getCoverartUrl() {
        return getBestCoverArtUrl();
    }

    public final int getDuration() {
        try {
            // A missing key also ends up here, because parsing null throws NumberFormatException,
            // so an unset duration reads as 0.
            return Integer.parseInt(metadata.get("duration"));
        } catch(NumberFormatException nfe) {
            return 0;
        }
    }

    public void setDuration(int value) {
        metadata.put("duration", String.valueOf(value));
    }

    public final String getPurchaseUrl() {
        return metadata.get("purchaseUrl");
    }

    public void setPurchaseUrl(String value) {
        metadata.put("purchaseUrl", value);
    }

    public final String getStreamTitle() { return metadata.get("streamTitle"); }

    public void setStreamTitle(String value) { metadata.put("streamTitle", value); }


    private boolean isTitleNull() {
        String title = getTitle();
        return title == null || title.equals("") || title.trim().length() == 0;
    }

    private boolean isArtistNull() {
        String artist = getArtist();
        return artist == null || artist.equals("") || artist.trim().length() == 0;
    }

    /**
     * True only when both artist and title are null, empty or whitespace; either one alone makes
     * the metadata usable.
     */
    public boolean isNull() {
        return isArtistNull() && isTitleNull();
    }


    private String getBestCoverArtUrl() {
        String coverArtUrl = metadata.get("coverartUrl");

        if (coverArtUrl != null) {

            // Picks an image size from screen density: below 160 dpi gets 100x100, below 320 gets
            // 200x200, below 480 gets 400x400, and anything higher gets 600x600. For example, a
            // 240 dpi screen gets 200x200.
            int densityDpi = GBApplication.getAppResources().getDisplayMetrics().densityDpi;

            if (densityDpi < DisplayMetrics.DENSITY_MEDIUM) {
                coverArtUrl = coverArtUrl.replace("{SIZE}x{SIZE}", "100x100");
            } else if (densityDpi < DisplayMetrics.DENSITY_XHIGH) {
                coverArtUrl = coverArtUrl.replace("{SIZE}x{SIZE}", "200x200");
            } else if (densityDpi < DisplayMetrics.DENSITY_XXHIGH) {
                coverArtUrl = coverArtUrl.replace("{SIZE}x{SIZE}", "400x400");
            } else {
                coverArtUrl = coverArtUrl.replace("{SIZE}x{SIZE}", "600x600");
            }

            return coverArtUrl;
        }

        // With no stored cover URL, an empty string is returned rather than null.
        return "";
    }

    public IceCastMetadata(Parcel parcel) {
        // Reads the entry count and then the key/value pairs, in the order writeToParcel writes
        // them.
        int size = parcel.readInt();
        for (int i = 0; i < size; i++) {
            metadata.put(parcel.readString(), parcel.readString());
        }
    }

    public static IceCastMetadata parseMetadata(String streamArtistString) {
        IceCastMetadata metadata = new IceCastMetadata();
        // Example: StreamTitle='Artist - Song'; is cut at the semicolon, loses the prefix and its
        // last character, and leaves Artist - Song. That splits into artist Artist and title Song.
        int separatorIndex = streamArtistString.indexOf(';');
        if (separatorIndex >= 0) {
            streamArtistString = streamArtistString.substring(0, separatorIndex);
        }
        streamArtistString = streamArtistString.replace("StreamTitle='", "");
        if (streamArtistString.length() > 0) {
            // Drops the final character, which is expected to be the closing quote.
            streamArtistString = streamArtistString.substring(0, streamArtistString.length() - 1);
        }
        // The square brackets form a character class, so both "title=" and "titre=" are dropped.
        streamArtistString = streamArtistString.replaceAll("tit[r|l]e=","");
        streamArtistString = streamArtistString.replaceAll("artist(e)?=","");

        int indexFirst = streamArtistString.indexOf('-');
        int indexLast = streamArtistString.lastIndexOf('-');
        metadata.setStreamTitle(streamArtistString);
        // Split into "artist - title" only when there is exactly one dash;
        // otherwise the whole stream title is used as the title.
        if(indexFirst != indexLast) {
            metadata.setArtist("");
            metadata.setTitle(streamArtistString);
        } else if (indexFirst >= 0) {
            metadata.setArtist(streamArtistString.substring(0, indexFirst).trim());
            metadata.setTitle(streamArtistString.substring(indexFirst + 1).trim());
        } else {
            metadata.setArtist("");
            metadata.setTitle(streamArtistString);
        }

        return metadata;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if(obj == null){
            return false;
        }
        if(!(obj instanceof IceCastMetadata)){
            return false;
        }
        IceCastMetadata rhs = (IceCastMetadata) obj;

        // Only artist and title are compared; stream title, cover URL, duration and purchase URL
        // are ignored.
        if(!rhs.getArtist().equals(getArtist()) ||
                !rhs.getTitle().equals(getTitle())) {
            return false;
        }
        return true;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        // Pairs are written in map iteration order, which does not matter because they are read
        // back into a map.
        parcel.writeInt(metadata.size());
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeString(entry.getValue());
        }
    }

}
