/*
 * Header row of a list block: a horizontal content row inside a horizontal scroll view. Each tap
 * on the view flips expanded and shows or hides that row.
 */
package app.tran.view.block;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.tran.view.field.BaseFieldView;

import java.util.ArrayList;
import java.util.List;

/** The column header of a list block, which a tap folds and unfolds. */
public class ExpandableGroupView extends HorizontalScrollView implements View.OnClickListener {

    public final ListBlockLayout block;
    public boolean expanded;
    public final LinearLayout content;
    public List<BaseFieldView> fieldViews = new ArrayList<>();

    public ExpandableGroupView(Context context, ListBlockLayout block) {
        super(context);
        this.block = block;
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        // A HorizontalScrollView takes one direct child, so the header's items go into content
        // rather than this view.
        addView(content);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        expanded = !expanded;
        // GONE rather than INVISIBLE, so the folded row takes no space in the layout.
        content.setVisibility(expanded ? VISIBLE : GONE);
    }
}
