// Stands in for android.support.v7.widget.Toolbar (support library): the framework toolbar, so
// layouts can name <android.support.v7.widget.Toolbar> and AppCompatActivity can set it as the
// action bar.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {
    public Toolbar(final Context context) {
        super(context);
    }

    public Toolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
