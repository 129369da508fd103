/*
 * Shows a message as a short Toast in the given context and keeps no state.
 */
package in.torrefen.gogarages.utils;

import android.content.Context;
import android.widget.Toast;

public class Util {

    public static final void showToast(Context context, String msg){
        Toast.makeText(context,msg, Toast.LENGTH_SHORT).show();
    }

}
