/*
 * Stand-in for the ElasticDownload library's view (is.arontibo.library.ElasticDownloadView), which
 * no Maven registry serves. Its callers only use its name.
 */
package is.arontibo.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ElasticDownloadView extends FrameLayout {

    public ElasticDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
