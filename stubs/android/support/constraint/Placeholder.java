// Stand-in for the support library's Placeholder: a ConstraintLayout child whose bounds are given
// to its content view (a sibling chosen by id). Without content it takes its empty visibility.
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Placeholder extends View {
    private int contentId = View.NO_ID;
    private int emptyVisibility = View.INVISIBLE;

    public Placeholder(Context context) {
        super(context);
    }

    public Placeholder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Placeholder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setContentId(int id) {
        contentId = id;
        setVisibility(id == View.NO_ID ? emptyVisibility : View.VISIBLE);
        requestLayout();
    }

    public int getContentId() {
        return contentId;
    }

    public void setEmptyVisibility(int visibility) {
        emptyVisibility = visibility;
        if (contentId == View.NO_ID) setVisibility(visibility);
    }
}
