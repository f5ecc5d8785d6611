// Stand-in for android-gif-drawable's GifImageView: the served AAR decodes GIFs in a native
// Android library that cannot load on a JVM. This view shows a GIF resource as Android's own
// ImageView does, by its first frame.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
