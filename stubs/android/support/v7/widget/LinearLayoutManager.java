/*
 * Stand-in for the Android support library's LinearLayoutManager (not served by Maven Central):
 * the rows stand in a vertical framework LinearLayout inside the RecyclerView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Lays the rows out in a vertical list.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
        super(new LinearLayout(context));
        ((LinearLayout) rows).setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Scrolls the list so that the row at the position is shown.
     */
    public void scrollToPosition(int position) {
        View row = rows.getChildAt(position);
        // A position with no row is ignored here. The library scrolls to any adapter position.
        if (row != null) {
            row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
        }
    }

    /**
     * The first row wholly inside the list's visible area, or NO_POSITION.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        View list = (View) rows.getParent();
        if (list == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = list.getScrollY();
        int bottom = top + list.getHeight();
        for (int position = 0; position < rows.getChildCount(); position++) {
            View row = rows.getChildAt(position);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return position;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
