/*
 * A spinner backed by the public items list through an adapter that is made in the field
 * initializer and set in the constructor. Each row shows the key and the name joined by a space.
 * The adapter reads items on every call rather than copying it.
 */
package app.ui.keyed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** A spinner of items that have a key and a name; it shows "key name". */
@SuppressLint("AppCompatCustomView")
public class ItemSpinner extends Spinner {

    /**
     * An inner, non-static class, so creating an Item needs an ItemSpinner instance. Both fields
     * start as empty text, not null.
     */
    public class Item {
        public String key = "";
        public String name = "";
    }

    public List<Item> items = new ArrayList<>();
    public SpinnerAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null instead of throwing an index error.
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused, so every property is set again below rather than only on
            // new views.
            TextView view = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            view.setTextColor(Color.BLACK);
            // The padding is 10 raw pixels, not dp, so it looks smaller on dense screens.
            view.setPadding(10, 10, 10, 10);
            Item item = items.get(position);
            view.setText(item.key + " " + item.name);
            return view;
        }
    };

    public ItemSpinner(Context context) {
        super(context);
        setAdapter(adapter);
    }
}
