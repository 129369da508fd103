// Stand-in for Google's Places Place (play-services-places is not served here): a picked place,
// of which only the name is kept.
package com.google.android.gms.location.places;

/**
 * The library's Place is an interface with more fields.
 */
public class Place {

    private final CharSequence name;

    public Place(CharSequence name) {
        this.name = name;
    }

    public CharSequence getName() {
        return name;
    }
}
