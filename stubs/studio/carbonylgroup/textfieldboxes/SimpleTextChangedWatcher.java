// Stand-in for the TextFieldBoxes library (studio.carbonylgroup.textfieldboxes): written for this
// project from the app's calls, not the library's code.
package studio.carbonylgroup.textfieldboxes;

/** Told the new text of a TextFieldBoxes' field, and whether the field shows an error. */
public interface SimpleTextChangedWatcher {
    void onTextChanged(String theNewText, boolean isError);
}
