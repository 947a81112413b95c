// Stand-in for the TextFieldBoxes library (studio.carbonylgroup.textfieldboxes): written for this
// project from the app's calls, not the library's code.
package studio.carbonylgroup.textfieldboxes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/** The field inside a TextFieldBoxes: an AutoCompleteTextView (takes an adapter, shows a drop-down). */
public class ExtendedEditText extends AutoCompleteTextView {

    public ExtendedEditText(Context context) {
        super(context);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
