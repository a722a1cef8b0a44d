/*
 * Starts GuitarDetailActivity for one score, passing the GuitarInfo as the EXTRA_GUITAR extra.
 * This requires GuitarInfo to be Parcelable or Serializable.
 */
package app.guitar.common.util;

import android.app.Activity;
import android.content.Intent;

import com.sylalio.guitar.data.bean.GuitarInfo;
import com.sylalio.guitar.view.activity.GuitarDetailActivity;

/**
 * Opens the score player for one score.
 */
public class GuitarDetailNavigator {

    public static void open(Activity activity, GuitarInfo guitar) {
        Intent intent = new Intent(activity, GuitarDetailActivity.class);
        intent.putExtra(GuitarDetailActivity.EXTRA_GUITAR, guitar);
        activity.startActivity(intent);
    }
}
