package app.tran.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The views and measures of the developer test screen. */
public class ViewUtil {

    /** Block headers: a light grey-blue behind dark text. */
    public static int headerColor = Color.rgb(0xDD, 0xE6, 0xF0);
    public static int textColor = Color.rgb(0x22, 0x22, 0x22);

    public static float dp(Context context, int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /** The screen's words: "Clear" in Korean, others as they are. */
    public static CharSequence localize(String text) {
        return "Clear".equals(text) ? "\uc9c0\uc6b0\uae30" : text;
    }

    /** A one-line label, vertically centred. */
    public static TextView textView(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        view.setSingleLine();
        return view;
    }

    public static Button makeButton(Context context, int id, String text) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        return button;
    }

    /** A line of the color across the layout: horizontal in a vertical layout, vertical in a horizontal one. */
    public static void addDivider(Context context, LinearLayout layout, int color, int thickness) {
        View divider = new View(context);
        divider.setBackgroundColor(color);
        int size = Math.max(1, (int) dp(context, thickness));
        if (layout.getOrientation() == LinearLayout.VERTICAL) {
            layout.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));
        } else {
            layout.addView(divider, new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }
}
