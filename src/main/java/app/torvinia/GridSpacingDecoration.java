package app.torvinia;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the given spacing (pixels) around the cells of a two-column grid: the outer edges and the
 * gap between the columns are all that wide.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private static final int COLUMNS = 2;

    private final int spacing;

    public GridSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % COLUMNS;
        // With spacing 16, column 0 gets left 16 and right 8, column 1 gets left 8 and right 16,
        // so each column gap is 8 + 8 = 16.
        outRect.left = spacing - column * spacing / COLUMNS;
        outRect.right = (column + 1) * spacing / COLUMNS;
        // Only the first row gets top spacing; every cell gets it at the bottom, so rows end up
        // one spacing apart.
        outRect.top = position < COLUMNS ? spacing : 0;
        outRect.bottom = spacing;
    }
}
