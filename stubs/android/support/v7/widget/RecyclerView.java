/*
 * Stand-in for the Android support library's RecyclerView (not served by Maven Central).
 * Only the members the app calls: a vertical list that builds one row view holder per adapter item
 * (no recycling) and lays the rows out through its LayoutManager, a framework LinearLayout.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A scrolling list of the adapter's rows.
 */
public class RecyclerView extends ScrollView {

    /**
     * No position.
     */
    public static final int NO_POSITION = -1;

    private Adapter adapter;

    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the layout manager that holds the rows.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        removeAllViews();
        addView(layoutManager.rows);
        bindRows();
    }

    /**
     * Sets the adapter and shows its rows.
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        bindRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * All rows have one size; nothing to do here.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * Builds and binds one view holder per adapter item.
     */
    @SuppressWarnings("unchecked")
    void bindRows() {
        if (layoutManager == null) {
            return;
        }
        ViewGroup rows = layoutManager.rows;
        rows.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int position = 0; position < adapter.getItemCount(); position++) {
            ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
            adapter.onBindViewHolder(holder, position);
            rows.addView(holder.itemView);
        }
    }

    /**
     * Supplies the rows of a list.
     */
    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /**
         * Rebuilds the rows of the list showing this adapter.
         */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.bindRows();
            }
        }
    }

    /**
     * One row's view.
     */
    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /**
     * Arranges the rows.
     */
    public abstract static class LayoutManager {

        final ViewGroup rows;

        LayoutManager(ViewGroup rows) {
            this.rows = rows;
        }
    }
}
