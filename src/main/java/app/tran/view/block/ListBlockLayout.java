/*
 * Shows a result block of many rows. items holds the rows, each a map from field name to value.
 * ListBlockAdapter builds one horizontal row of text views per field of blockInfo and fills it
 * from items. The caller must set blockInfo before the adapter creates rows. clearData empties
 * items and tells the adapter, if one is set, to redraw.
 */
package app.tran.view.block;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.tree.QueryInfo;
import app.tran.view.ViewUtil;
import app.tran.view.field.FieldValue;
import app.tran.view.field.InputFieldView;

import java.util.ArrayList;
import java.util.HashMap;

/** A result block of several rows: the column header, then the rows in a list. */
public class ListBlockLayout extends LinearLayout {

    public QueryInfo.BlockInfo blockInfo;
    public int padding;
    public int headerHeight;
    public ExpandableGroupView groupView;
    public RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;
    /**
     * Shared with the adapter, which reads its size and rows on each call, so any change needs a
     * notify call on the adapter.
     */
    public ArrayList<HashMap<String, FieldValue>> items = new ArrayList<>();

    public ListBlockLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        padding = (int) ViewUtil.dp(context, 10);
        headerHeight = (int) ViewUtil.dp(context, 32);
    }

    public void clearData() {
        items.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** A row of the list: a value view per field, as wide as its header cell. */
    public class ListBlockAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(HORIZONTAL);
            ArrayList<InputFieldView> views = new ArrayList<>();
            for (QueryInfo.FieldInfo field : blockInfo.fields) {
                InputFieldView view = new InputFieldView(parent.getContext());
                view.setFieldInfo(field);
                // Each cell gets its field view's own width, 100 dp for a text field, so cells
                // line up with header cells of the same width. A light gray divider follows each
                // cell.
                row.addView(view.getFieldView(), view.getLayoutWidth(), LayoutParams.WRAP_CONTENT);
                ViewUtil.addDivider(parent.getContext(), row, Color.LTGRAY, 1);
                views.add(view);
            }
            // The views are kept in the row's tag so binding can reach them without searching the
            // row, and onBindViewHolder casts the tag back to this list.
            row.setTag(views);
            // The empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            for (InputFieldView view : (ArrayList<InputFieldView>) holder.itemView.getTag()) {
                // Holders are reused for other positions, so row is set on every bind to record
                // which item the view now shows.
                view.row = position;
                view.setValue(items.get(position).get(view.getFieldName()));
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
