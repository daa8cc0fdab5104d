/*
 * Spinner that lists (key, value) pairs and reports the chosen pair through its own
 * ItemSelectedListener. The inner adapter reads the outer items list directly. It draws only the
 * value in the closed view and, depending on listMode, the value or key-tab-value in the
 * drop-down, greying text while disabled. Framework selection events reach onItemSelected, which
 * records selectedIndex for getSelectedKey and forwards the pair.
 */
package app.ui.keyed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("AppCompatCustomView")
public class KeyedSpinner extends Spinner implements AdapterView.OnItemSelectedListener
{
	public interface ItemSelectedListener {
		public void onKeySelected(String s, String s2);
	}
	
	public class KeyedAdapter extends BaseAdapter implements SpinnerAdapter
	{
		@Override
		public View getDropDownView(int itemPosition, View convertedView, ViewGroup parent) {
			Pair<String, String> item;
			// A recycled TextView is reused as is; only a new view gets size and padding.
			TextView itemView = (TextView) convertedView;
			if (convertedView == null) {
				itemView = new TextView(parent.getContext());  
				itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				itemView.setPadding(20, 20, 20, 20);
			}  
			// Set on a recycled row too, so that it shows the current enabled state.
			itemView.setTextColor(KeyedSpinner.this.isEnabled() ? Color.BLACK : Color.LTGRAY);
			// A missing list or an out-of-range position gives null, which shows as empty text.
			item = (Pair<String, String>) getItem(itemPosition); 
			if (item != null && item instanceof Pair) {
				// listMode 1 shows key and value separated by a tab; any other value shows only
				// the value.
				if (listMode == 1) {
					itemView.setText(((Pair<String, String>) item).first + "\t" + ((Pair<String, String>) item).second);
				} else {
					itemView.setText(((Pair<String, String>) item).second);	
				}
			} else {
				itemView.setText(EMPTY);
			} 
			return itemView;
		}    
		@Override  
		public int getCount() {
			if (items == null) return 0; else return items.size();
		} 
		@Override  
		public Object getItem(int position) {
			if (items == null) return null; 
			if (position < 0 || position >= items.size()) return null;
			return items.get(position); 
		} 
		@Override
		public long getItemId(int position) {  
			// The row id is the position, so ids change when the list changes.
			return position;  
		}  
		@Override
		public View getView(int itemPosition, View convertedView, ViewGroup parent) {
			Pair<String, String> item;
			TextView itemView = (TextView) convertedView;
			if (itemView == null) {
				itemView = new TextView(parent.getContext());  
				itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				// The closed view is single-line and shows only the value, whatever listMode is.
				itemView.setSingleLine();
			}
			itemView.setTextColor(KeyedSpinner.this.isEnabled() ? Color.BLACK : Color.LTGRAY);
			
			Object obj =  getItem(itemPosition);
			item = ( obj != null && obj instanceof Pair ) ? (Pair<String, String>) obj : null;
			if (item != null ) {
				itemView.setText( ((Pair<String, String>) item).second);
			} else {
				itemView.setText(EMPTY);
			}
			return itemView;
		}
		@Override
		public boolean isEmpty() {
			return items == null || items.size() == 0;
		}
	}
	public ArrayList<Pair<String, String>> items;
	/**
	 * Separate from the framework listener that the spinner registers on itself.
	 */
	public ItemSelectedListener listener;
	/** 드롭다운 항목 표시 방식. 1이면 키와 값을 함께 표시한다. */
	public int listMode = LIST_MODE_ITEM;
	/**
	 * -1 until a selection arrives; getSelectedKey returns an empty string in that case.
	 */
	public int selectedIndex = -1;
	public KeyedAdapter adapter = new KeyedAdapter();
	protected static final int LIST_MODE_ITEM = 0;

	static final String EMPTY = "";

	/**
	 * The constructor passes this to setOnItemSelectedListener. The class implements the framework
	 * listener, not ItemSelectedListener, so that call resolves to Spinner's method and wires up
	 * onItemSelected.
	 */
	public KeyedSpinner(Context context, String prompt)
	{
		super(context);
		// 적절한 속성 부여 
		setOnItemSelectedListener(this);
		setPrompt(prompt);
	}

	public void setListMode(int listMode) {
		this.listMode = listMode;
	}

	/**
	 * This overload only stores the callback; it does not register anything with Spinner.
	 */
	public void setOnItemSelectedListener( ItemSelectedListener listener ) {
		this.listener = listener;
	}

	public String getSelectedKey() {
		if (items == null) return "";
		if (selectedIndex >= 0 && selectedIndex < items.size()) {
			return items.get(selectedIndex).first;
		} else {
			return "";
		}
	}

	public void selectKey(String key) {
		if (items == null) return;
		for (int i = 0; i < items.size(); i++) {
			// Keys are compared with equals, so each item needs a non-null key, and the first
			// match wins.
			if (items.get(i).first.equals(key)) {
				selectedIndex = i;
				setSelection(selectedIndex);
				return;
			}
		}
		// 첫 항목 자동 선택 
		if (items.size() > 0) {
			// A key that is not found selects the first item; with an empty list nothing changes.
			selectedIndex = 0;
			setSelection(selectedIndex);
		}
	}

	/**
	 * (키, 값) 항목 리스트를 설정하고 어댑터를 갱신한다.
	 */
	public void setItemList(ArrayList<Pair<String, String>> list) {
		// The list itself is stored, so later changes to it show after the next notify.
		this.items = list;
		setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		if (this.adapter != null) {
			// Redraws the rows so their colour follows the new enabled state.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Ignores positions outside the current list before updating selectedIndex and calling the
		// listener.
		if (items != null && position >= 0 && position <  items.size()) {
			selectedIndex = position;
			if (listener != null) {
				listener.onKeySelected(items.get(selectedIndex).first, items.get(selectedIndex).second);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

}
