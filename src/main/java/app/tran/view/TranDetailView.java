/*
 * Shows one selected query definition as a form, built from the QueryInfo of either a one-shot
 * transaction client or a real-time client. setTranInfo creates the client and fills an input
 * container and a result container with block views. The buttons copy single-block input values
 * into the client and send a request. Responses reach the listener methods, which read every
 * non-input block into a map of block name to row list and pass it to the result views. Fixed
 * groups get the whole map, list blocks append transaction rows or prepend real-time rows, and
 * requests do nothing until setTranInfo has created a client.
 */
package app.tran.view;

import app.model.tree.QueryInfo;
import app.model.tree.TreeNode;
import app.tran.view.block.BlockClearListener;
import app.tran.view.block.ExpandableGroupView;
import app.tran.view.block.FixedGroupView;
import app.tran.view.block.HeaderClearListener;
import app.tran.view.block.ListBlockLayout;
import app.tran.view.block.SectionClearListener;
import app.tran.view.block.TranBlockLayout;
import app.tran.view.field.AccountFieldView;
import app.tran.view.field.BaseFieldView;
import app.tran.view.field.FieldValue;
import app.tran.view.field.FieldView;
import app.tran.view.field.InputFieldView;
import app.tran.view.field.TextFieldView;
import app.ui.keyed.ItemSpinner;
import app.ui.keyed.KeyedSpinner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltenor.openapi.intrf.IRealDataListener;
import com.meltenor.openapi.intrf.ITranDataListener;
import com.meltenor.openapi.proc.SmartChampAPI;
import com.meltenor.openapi.proc.SmartChampReal;
import com.meltenor.openapi.proc.SmartChampTran;

import java.util.ArrayList;
import java.util.HashMap;

import static app.tran.view.ViewUtil.addDivider;
import static app.tran.view.ViewUtil.dp;
import static app.tran.view.ViewUtil.headerColor;
import static app.tran.view.ViewUtil.localize;
import static app.tran.view.ViewUtil.textView;

/**
 * Implements both data listener interfaces and the click listener. setTranInfo registers this same
 * instance with whichever client it creates, and onClick tells the buttons apart by view id.
 */
public class TranDetailView extends FrameLayout implements ITranDataListener, IRealDataListener, View.OnClickListener {
    /**
     * These are only defaults; the constructor replaces both with values computed from the
     * context.
     */
    public int padding = 10;
    public int spacing = 10;

    /**
     * Ignores calls when there is no transaction client or the id belongs to another transaction.
     * Fixed groups are always cleared. List blocks keep their rows when nextFlag is true, so a
     * next-page response is added after the rows already shown instead of replacing them.
     */
    public void onTranBeforeRequest(String trId, boolean nextFlag) {
        if(tranClient == null) return;
        if( !tranClient.getTranId().equals(trId) ) return;

        for(int i=0; i<resultContainer.getChildCount(); i++) {
            View child = resultContainer.getChildAt(i);
            if(child instanceof FixedGroupView) {
                FixedGroupView block = (FixedGroupView)child;
                block.clearData();
            }else if(child instanceof ListBlockLayout) {
                ListBlockLayout block = (ListBlockLayout)child;
                if(!nextFlag) block.clearData();
            }
        }
    }

    /**
     * The toast is shown before the id check, so every response shows its code and message, even
     * one for another transaction. The more button then follows the client's flag for further
     * data.
     */
    public void onTranDataReceived(String trId, String code, String message) {
        Toast.makeText(getContext(), String.format("[%s] %s", code, message), Toast.LENGTH_SHORT).show();
        if(tranClient == null) return;
        if( !tranClient.getTranId().equals(trId) ) return;
        moreButton.setVisibility(tranClient.isMoreNextData()?View.VISIBLE:View.GONE);
        SmartChampTran tran = tranClient;
        QueryInfo qinfo = queryInfo;
        // Keyed by block name. Each value is a row list, and each row maps a field name to its
        // value and attribute.
        HashMap<String,ArrayList<HashMap<String, FieldValue>>> result = new HashMap<>();
        for(QueryInfo.BlockInfo block: qinfo.blocks) {
            // Input blocks are skipped, so the map only ever holds result blocks.
            if(block.input) continue;
            ArrayList<HashMap<String, FieldValue>> list = new ArrayList<HashMap<String, FieldValue>>();

            // A multi block yields one row per index up to the reported count. For example, a
            // count of 3 reads rows 0, 1 and 2, and a count of 0 stores an empty list under the
            // block name.
            if(block.multi) {
                int count = tran.getDataCount(block.name);
                for (int i = 0; i < count; i++) {
                    HashMap<String, FieldValue> rows = new HashMap<String, FieldValue>();
                    for (QueryInfo.FieldInfo field : block.fields) {
                        String fieldValue = tran.getDataValue(block.name, field.fieldName, i);
                        // The attribute is fetched only for fields that declare one; every other
                        // field gets 0.
                        int fieldAttr = field.hasAttr?tran.getDataAttr(block.name, field.fieldName, i):0;
                        FieldValue fval = new FieldValue(fieldValue, fieldAttr);
                        rows.put(field.fieldName, fval);
                    }
                    list.add(rows);
                }
            }else{
                // A single block always yields exactly one row, read at index 0.
                HashMap<String,FieldValue> rows = new HashMap<String, FieldValue>();
                for(QueryInfo.FieldInfo field: block.fields) {
                    String fieldValue = tran.getDataValue(block.name, field.fieldName, 0);
                    int fieldAttr = field.hasAttr?tran.getDataAttr(block.name, field.fieldName, 0):0;
                    FieldValue fval = new FieldValue(fieldValue, fieldAttr);
                    rows.put(field.fieldName, fval);
                }
                list.add(rows);
            }
            result.put(block.name, list);
        }

        // Fixed groups receive the whole map, while list blocks take only the rows stored under
        // their own block name.
        for(int i=0; i<resultContainer.getChildCount(); i++) {
            View child = resultContainer.getChildAt(i);
            if(child instanceof FixedGroupView) {
                FixedGroupView block = (FixedGroupView)child;
                block.setData(result);
            }else if(child instanceof ListBlockLayout) {
                ListBlockLayout block = (ListBlockLayout)child;
                // List blocks without an item list are left untouched, and their adapter is not
                // notified.
                if(block.items == null) continue;
                ArrayList<HashMap<String, FieldValue>> list = result.get(block.blockInfo.name);
                // Rows are added at the end, which works together with onTranBeforeRequest keeping
                // list rows for next-page requests. The adapter is notified even when the map has
                // no rows for this block.
                if(list != null) block.items.addAll(list);
                block.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only reports the error; the result views keep whatever they showed before.
     */
    public void onTranError(String trId, String errorCode, String message) {
        Toast.makeText(getContext(), String.format("Error[%s] %s", errorCode, message), Toast.LENGTH_SHORT).show();
    }

    /**
     * A timeout leaves the view unchanged.
     */
    public void onTranTimeout(String trId) {
    }

    public void onRealBeforeRequest(String realId) {

    }

    /**
     * Unlike the transaction path, this does not compare the real-time id: any call made while a
     * real-time client exists refreshes every result block. Rows are built exactly as in
     * onTranDataReceived.
     */
    public void onRealDataReceived(String realId) {
        SmartChampReal real = this.realClient;
        if(real == null) return;
        QueryInfo qinfo = queryInfo;

        HashMap<String,ArrayList<HashMap<String, FieldValue>>> result = new HashMap<>();
        for(QueryInfo.BlockInfo block: qinfo.blocks) {
            if(block.input) continue;
            ArrayList<HashMap<String, FieldValue>> list = new ArrayList<HashMap<String, FieldValue>>();

            if(block.multi) {
                int count = real.getDataCount(block.name);
                for (int i = 0; i < count; i++) {
                    HashMap<String, FieldValue> rows = new HashMap<String, FieldValue>();
                    for (QueryInfo.FieldInfo field : block.fields) {
                        String fieldValue = real.getDataValue(block.name, field.fieldName, i);
                        int fieldAttr = field.hasAttr?real.getDataAttr(block.name, field.fieldName, i):0;
                        FieldValue fval = new FieldValue(fieldValue, fieldAttr);
                        rows.put(field.fieldName, fval);
                    }
                    list.add(rows);
                }
            }else{
                HashMap<String,FieldValue> rows = new HashMap<String, FieldValue>();
                for(QueryInfo.FieldInfo field: block.fields) {
                    String fieldValue = real.getDataValue(block.name, field.fieldName, 0);
                    int fieldAttr = field.hasAttr?real.getDataAttr(block.name, field.fieldName, 0):0;
                    FieldValue fval = new FieldValue(fieldValue, fieldAttr);
                    rows.put(field.fieldName, fval);
                }
                list.add(rows);
            }
            result.put(block.name, list);
        }

        for(int i=0; i<resultContainer.getChildCount(); i++) {
            View child = resultContainer.getChildAt(i);
            if(child instanceof FixedGroupView) {
                FixedGroupView block = (FixedGroupView)child;
                block.setData(result);
            }else if(child instanceof ListBlockLayout) {
                ListBlockLayout block = (ListBlockLayout)child;
                if(block.items == null) continue;
                ArrayList<HashMap<String, FieldValue>> list = result.get(block.blockInfo.name);
                if(list != null) {
                    // The newest rows go to the front, and the list is then cut from the end to at
                    // most 1000 entries. For example, 998 stored rows plus 5 new ones give 1003,
                    // and the three oldest rows at the tail are removed.
                    block.items.addAll(0, list);
                    while(block.items.size() > 1000) block.items.remove(block.items.size()-1);
                }
                block.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * setTranInfo releases both clients and then creates at most one, so a null check on each
     * tells which kind of query is active.
     */
    public SmartChampTran tranClient = null;
    public SmartChampReal realClient = null;
    public TreeNode rootNode;
    public TreeNode groupNode;
    public TreeNode selectedNode;
    /**
     * The selected node. setTranInfo reads its listType to choose the client, and uses its key
     * both as the query file and as the title.
     */
    public TreeNode tranInfo;
    /**
     * The block and field layout read from the active client. Both the layout builder and the data
     * handlers walk its blocks.
     */
    public QueryInfo queryInfo;

    public KeyedSpinner typeSpinner;
    public KeyedSpinner groupSpinner;
    public KeyedSpinner serviceSpinner;
    public TextView titleText;
    public EditText countInput;
    public Button queryButton;
    public Button moreButton;
    public Button startButton;
    public Button stopButton;
    /**
     * inputContainer holds one TranBlockLayout per input block, and resultContainer holds one list
     * or fixed view per result block. The handlers find blocks by walking these children and
     * checking their type.
     */
    public LinearLayout inputContainer;
    public LinearLayout resultContainer;
    /**
     * Shown only for plain queries that have a multi result block. Its visibility also decides
     * whether requestTran sends the count headers.
     */
    public LinearLayout detailPanel;

    /**
     * Sets a white background and recomputes padding and spacing from the context, replacing the
     * field defaults.
     */
    public TranDetailView(@NonNull Context context) {
        super(context);
        super.setBackgroundColor(Color.WHITE);
        padding = (int)dp(context, 10);
        spacing = (int)dp(context, 2);
    }

    /**
     * Static entry point to the private setTranInfo.
     */
    public static void applyTranInfo(TranDetailView view, TreeNode tranInfo) {
        view.setTranInfo(tranInfo);
    }

    /**
     * Rebuilds the whole view for a new node. It first empties both containers and releases any
     * previous client, cancelling live real-time data before that client is released.
     */
    private void setTranInfo(TreeNode tranInfo) {
        if(inputContainer != null) inputContainer.removeAllViews();
        if(resultContainer != null) resultContainer.removeAllViews();
        if(tranClient != null) {
            tranClient.clearInstance();
            tranClient = null;
        }

        if(realClient != null) {
            realClient.cancelRealData();
            realClient.clearInstance();
            realClient = null;
        }

        this.tranInfo = tranInfo;
        // A null node hides every button and the count panel and stops here, leaving no client.
        if(tranInfo == null) {
            titleText.setText("");
            queryButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            detailPanel.setVisibility(View.GONE);
            return;
        }

        // listType 1 uses the real-time client; every other value uses the transaction client.
        // Either way, this view is registered as the listener and the node key is loaded as the
        // query file.
        boolean real = tranInfo.listType == 1;
        if(real) {
            realClient = new SmartChampReal(getContext());
            realClient.initInstance(this);
            realClient.setQueryFile(this.tranInfo.key);
            queryInfo = realClient.getQueryInfo();
        } else {
            tranClient = new SmartChampTran(getContext());
            tranClient.initInstance(this);
            tranClient.setQueryFile(this.tranInfo.key);
            queryInfo = tranClient.getQueryInfo();
        }

        // If the file gives no query info, the containers stay empty, no client callbacks have
        // anything to fill, and the title and buttons keep their previous state.
        if(queryInfo == null) return;

        titleText.setText(this.tranInfo.key);
        // Real-time queries show only the start button. listType 2 with at least one input gets
        // the query button with a different label and no count panel. Everything else is a plain
        // query, whose count panel appears only when some result block is multi.
        if(tranInfo.listType == 1 ) {
            queryButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            detailPanel.setVisibility(View.GONE);
        } else if(tranInfo.listType == 2 && queryInfo.inputCount > 0) {
            queryButton.setText("주문");
            queryButton.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            detailPanel.setVisibility(View.GONE);
        } else {
            queryButton.setText("조회");
            queryButton.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            boolean multi = false;
            for(QueryInfo.BlockInfo block: queryInfo.blocks) {
                if(block.input == false && (block.multi == true)) {
                    multi = true;
                    break;
                }
            }
            detailPanel.setVisibility(multi?View.VISIBLE:View.GONE);
        }

        if(queryInfo.blocks == null) return;
        for(QueryInfo.BlockInfo blockInfo: queryInfo.blocks) {
            // Each input block becomes a TranBlockLayout in inputContainer, with a header holding
            // a clear button and one labelled row per field.
            if(blockInfo.input) {
                Context context = getContext();
                TranBlockLayout block = new TranBlockLayout(context);
                block.blockInfo = blockInfo;

                TextView titleView = textView(context, blockInfo.name+"["+(blockInfo.multi?"Multi":"Single")+"]");
                TextView btnView = textView(context, "");
                btnView.setText(localize("Clear"));
                btnView.setClickable(true);
                btnView.setOnClickListener(new BlockClearListener(block));

                LinearLayout titlePanel = new LinearLayout(context);
                titlePanel.setOrientation(LinearLayout.HORIZONTAL);
                titlePanel.setBackgroundColor(headerColor);
                titlePanel.setPadding(block.padding, 0, block.padding, 0);
                // In these layout params, -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Width 0
                // with weight 1 lets the title take whatever space the clear button leaves.
                titlePanel.addView(titleView, new LinearLayout.LayoutParams(0, -1, 1.0f));
                titlePanel.addView(btnView, new LinearLayout.LayoutParams(-2, -1));
                block.addView(titlePanel, new LinearLayout.LayoutParams(-1, block.headerHeight));
                addDivider(context, block, Color.LTGRAY, 1);
                SmartChampAPI api = SmartChampAPI.getInstance();

                for(QueryInfo.FieldInfo field: blockInfo.fields) {
                    LinearLayout fieldPanel = new LinearLayout(context);
                    fieldPanel.setOrientation(LinearLayout.HORIZONTAL);
                    fieldPanel.setPadding(block.padding, 0, block.padding, 0);

                    TextView fieldView = textView(context, field.fieldName);
                    View view;
                    // Account fields become a spinner filled from the account list, with each item
                    // keyed by account number and named by its account name. Other fields use a
                    // plain text field.
                    if(field.accountField) {
                        AccountFieldView list = new AccountFieldView(context);
                        view = list;
                        // The items are cleared first, so the spinner holds only the accounts
                        // listed now.
                        list.items.clear();
                        ((BaseAdapter) list.adapter).notifyDataSetChanged();
                        for(String accountNo: api.getAccountList()) {
                            String accountName = api.getAccountName(accountNo);
                            ItemSpinner.Item item = list.new Item();
                            item.key = accountNo;
                            item.name = accountName;
                            list.items.add(item);
                            ((BaseAdapter) list.adapter).notifyDataSetChanged();
                        }
                    } else {
                        view = new TextFieldView(context);
                    }

                    ((FieldView)view).setFieldInfo(field);

                    // Registered in fieldViews in field order, so requestTran and the start button
                    // can read each field's name and current value.
                    block.fieldViews.add((FieldView)view);
                    fieldPanel.addView(fieldView, new LinearLayout.LayoutParams(block.labelWidth, -1));
                    addDivider(context, fieldPanel, Color.LTGRAY, 1);
                    fieldPanel.addView(((FieldView)view).getFieldView(), new LinearLayout.LayoutParams(((FieldView)view).getLayoutWidth(), -1));
                    block.addView(fieldPanel, new LinearLayout.LayoutParams(-1, block.rowHeight));
                }
                addDivider(context, block, Color.LTGRAY, 1);
                inputContainer.addView(block, new LinearLayout.LayoutParams(-1, -2));
            } else { // resultView
                Context context = getContext();
                // A result block is shown as a scrolling list when it is multi or the whole query
                // is multi. Otherwise it is a fixed group of labelled values.
                if((blockInfo.multi || queryInfo.multi)) {
                    ListBlockLayout block = new ListBlockLayout(context);
                    block.blockInfo = blockInfo;

                    TextView titleView = textView(context, blockInfo.name+"["+(blockInfo.multi?"Multi":"Single")+"]");
                    TextView btnView = textView(context, "");
                    btnView.setText(localize("Clear"));
                    btnView.setClickable(true);
                    btnView.setOnClickListener(new SectionClearListener(block));

                    LinearLayout titlePanel = new LinearLayout(context);
                    titlePanel.setOrientation(LinearLayout.HORIZONTAL);
                    titlePanel.setBackgroundColor(headerColor);
                    titlePanel.setPadding(block.padding, 0, block.padding, 0);
                    titlePanel.addView(titleView, new LinearLayout.LayoutParams(0, -1, 1.0f));
                    titlePanel.addView(btnView, new LinearLayout.LayoutParams(-2, -1));
                    block.addView(titlePanel, new LinearLayout.LayoutParams(-1, block.headerHeight));

                    addDivider(context, block, Color.LTGRAY, 1);
                    // An expanded group, holding one InputFieldView per field, sits between the
                    // header and the rows of the list.
                    ExpandableGroupView content = new ExpandableGroupView(context, block);
                    block.groupView = content;
                    content.expanded = true;
                    content.content.setVerticalGravity(Gravity.CENTER_VERTICAL);
                    for(QueryInfo.FieldInfo field: blockInfo.fields) {
                        BaseFieldView input = new InputFieldView(context);
                        input.setFieldInfo(field);
                        input.reset();
                        input.bindField(field.fieldName, 0);
                        content.fieldViews.add(input);
                        content.content.addView(input.getFieldView(), input.getLayoutWidth(), -2);
                        addDivider(context, content.content, Color.LTGRAY, 1);
                    }

                    // The rows live in a non-focusable vertical RecyclerView. Its adapter is the
                    // one the data handlers notify after changing items.
                    block.recyclerView = new RecyclerView(context);
                    block.recyclerView.setFocusable(false);
                    block.recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL,false));
                    block.adapter = block.new ListBlockAdapter();
                    block.recyclerView.setAdapter(block.adapter);
                    DividerItemDecoration dividerItem = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
                    dividerItem.setDrawable(new ColorDrawable(Color.LTGRAY));
                    block.recyclerView.addItemDecoration(dividerItem);

                    block.addView(block.groupView, new LinearLayout.LayoutParams(-1, -2));
                    addDivider(context, block, Color.LTGRAY, 1);
                    // The list takes the height left over inside the block. Because the block
                    // itself is fixed at 300dp, long results scroll inside the block.
                    block.addView(block.recyclerView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                    addDivider(context, block, Color.LTGRAY, 1);
                    resultContainer.addView(block, new LinearLayout.LayoutParams(-1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, context.getResources().getDisplayMetrics())));
                } else {
                    // Single results become a FixedGroupView whose height wraps its rows, with one
                    // label and one value view per field.
                    FixedGroupView block = new FixedGroupView(context);
                    block.blockInfo = blockInfo;

                    TextView titleView = textView(context, blockInfo.name+"["+(blockInfo.multi?"Multi":"Single")+"]");
                    TextView btnView = textView(context, "");
                    btnView.setText(localize("Clear"));
                    btnView.setClickable(true);
                    btnView.setOnClickListener(new HeaderClearListener(block));

                    LinearLayout titlePanel = new LinearLayout(context);
                    titlePanel.setOrientation(LinearLayout.HORIZONTAL);
                    titlePanel.setBackgroundColor(headerColor);
                    titlePanel.setPadding(block.padding, 0, block.padding, 0);
                    titlePanel.addView(titleView, new LinearLayout.LayoutParams(0, -1, 1.0f));
                    titlePanel.addView(btnView, new LinearLayout.LayoutParams(-2, -1));
                    block.addView(titlePanel, new LinearLayout.LayoutParams(-1, block.headerHeight));

                    addDivider(context, block, Color.LTGRAY, 1);

                    for(QueryInfo.FieldInfo field: blockInfo.fields) {
                        LinearLayout fieldPanel = new LinearLayout(context);
                        fieldPanel.setOrientation(LinearLayout.HORIZONTAL);
                        fieldPanel.setPadding(block.padding, block.verticalPadding, block.padding, block.verticalPadding);
                        fieldPanel.setGravity(Gravity.TOP);
                        TextView fieldView = textView(context, field.fieldName);
                        InputFieldView view = new InputFieldView(context);
                        view.setFieldInfo(field);
                        block.fieldViews.add(view);
                        fieldPanel.addView(fieldView, new LinearLayout.LayoutParams(block.labelWidth, -2));
                        addDivider(context, fieldPanel, Color.LTGRAY, 1);
                        // Each value view takes the width left after the fixed-width label and
                        // divider.
                        fieldPanel.addView(view.getFieldView(), new LinearLayout.LayoutParams(0, -2, 1.0f));
                        block.addView(fieldPanel, new LinearLayout.LayoutParams(-1, -2));
                    }
                    addDivider(context, block, Color.LTGRAY, 1);
                    resultContainer.addView(block, new LinearLayout.LayoutParams(-1, -2));
                }
            }
        }
    }

    /**
     * Ids 100 and 101 send a fresh or a next-page transaction request. Ids 102 and 103 start and
     * stop real-time data and swap the start and stop buttons. The real-time actions do nothing
     * while no real-time client exists.
     */
    public void onClick(View view) {
        if(view.getId() == 100) { // 조회
            requestTran(false);
        } else if(view.getId() == 101) { // 더보기
            requestTran(true);
        } else if(view.getId() == 102) {
            if(realClient != null) {
                // As in requestTran, only single input blocks are copied, each field at index 0;
                // multi input blocks contribute nothing.
                for(int i=0; i<inputContainer.getChildCount(); i++) {
                    View child = inputContainer.getChildAt(i);
                    if(child instanceof TranBlockLayout) {
                        TranBlockLayout input = (TranBlockLayout)child;
                        SmartChampReal td = realClient;
                        if(!input.blockInfo.multi) {
                            for(FieldView fieldView: input.fieldViews) {
                                td.setDataValue(input.blockInfo.name, fieldView.getFieldName(), 0, fieldView.getFieldValue());
                            }
                        }
                    }
                }
                // The buttons are swapped after the request call, whatever it returns.
                realClient.requestReal();
                startButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
            }
        }else if(view.getId() == 103) {
            if(realClient != null) {
                realClient.cancelRealData();
                startButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing without a transaction client. isMore chooses between continuing the previous
     * result and starting a fresh request.
     */
    public final void requestTran(boolean isMore) {
        if(tranClient == null) return;

        for(int i=0; i<inputContainer.getChildCount(); i++) {
            View child = inputContainer.getChildAt(i);
            if(child instanceof TranBlockLayout) {
                TranBlockLayout input = (TranBlockLayout)child;
                SmartChampTran td = tranClient;
                // Multi input blocks are skipped. For single blocks, each field view's value is
                // written at index 0 under its own field name, so a later request overwrites the
                // values of an earlier one.
                if(!input.blockInfo.multi) {
                    for(FieldView fieldView: input.fieldViews) {
                        td.setDataValue(input.blockInfo.name, fieldView.getFieldName(), 0, fieldView.getFieldValue());
                    }
                }
            }
        }

        // The count headers are sent only while the count panel is shown. The value is the raw
        // text of the count input.
        if(countInput != null && detailPanel.getVisibility() == View.VISIBLE) {
            // DETAIL_CONT is always sent as 1 whenever the count is sent.
            tranClient.setDataHeader("DETAIL_CONT", "1");
            tranClient.setDataHeader("DETAIL_QRY_CNT", countInput.getText().toString());
        }

        // The more button that leads here is visible only after a response whose client reported
        // more data.
        if(isMore) {
            tranClient.requestNextData();
        } else {
            tranClient.requestData();
        }
    }
}
