// Stand-in for Google's Places PlaceAutocomplete (play-services-places is not served here): builds
// the intent that asks for the place picker and reads the picked place's name back from a result
// intent's "place_name" extra.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;

public class PlaceAutocomplete {

    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_OVERLAY = 2;

    private static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_PLACE_NAME = "place_name";

    // Returns null when the intent carries no place.
    public static Place getPlace(Context context, Intent intent) {
        CharSequence name = intent == null ? null : intent.getCharSequenceExtra(EXTRA_PLACE_NAME);
        return name == null ? null : new Place(name);
    }

    public static class IntentBuilder {

        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        /**
         * The activity is ignored, and no Play services exceptions are declared, unlike the
         * library's build.
         */
        public Intent build(Activity activity) {
            return new Intent(ACTION_PICK_PLACE).putExtra(EXTRA_MODE, mode);
        }
    }
}
