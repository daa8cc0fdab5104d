/*
 * Builds a developer test screen for the query, real-time and order request lists read from asset
 * files. initInstance fills the shared AssetUtil.rootEntry tree once, makeTestView reads that tree
 * into a TranDetailView, and releaseInstance clears it. makeTestView must run after initInstance,
 * or rootNode is null and filling the first spinner fails. The screen stacks a selection row of
 * three spinners, a call row with a count field and four buttons, and a scrolling area holding
 * input and result containers, with every control stored on the TranDetailView.
 */
package com.meltenor.openapi.dev;

import app.asset.util.AssetUtil;
import app.tran.dev.view.ServiceSelectListener;
import app.tran.view.TranDetailView;
import app.tran.view.ViewUtil;
import app.tran.dev.view.TranSelectListener;
import app.tran.dev.view.TypeSelectListener;
import app.ui.keyed.KeyedSpinner;
import app.model.tree.TreeNode;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

// 개발용 조회/실시간/주문 테스트 화면을 구성함.
public class SmartChampDev {

    // 조회, 실시간, 주문 목록을 읽어 루트 항목 아래에 등록함.
    public static void initInstance(Context context) {
        // The null check makes repeated calls no-ops, so the asset lists load only once until
        // releaseInstance resets the field.
        if (AssetUtil.rootEntry == null) {
            AssetUtil.rootEntry = new TreeNode(true, "Root", "전체", 0);
            AssetUtil.rootEntry.addChild(AssetUtil.loadQuery(context, "Tran", "조회", "TRList.dat", 0));
            AssetUtil.rootEntry.addChild(AssetUtil.loadQuery(context, "Real", "실시간", "RealList.dat", 1));
            AssetUtil.rootEntry.addChild(AssetUtil.loadQuery(context, "Order", "주문", "OrderList.dat", 2));
        }
    }

    public static void releaseInstance() {
        if (AssetUtil.rootEntry != null) {
            // clear runs on the same object makeTestView stores in rootNode, so any view built
            // earlier sees its effect.
            AssetUtil.rootEntry.clear();
            AssetUtil.rootEntry = null;
        }
    }

    public static FrameLayout makeTestView(Context context) {
        TranDetailView panelView = new TranDetailView(context);
        // The view holds a reference to the shared tree, not a copy, so it depends on initInstance
        // having run and is affected by releaseInstance.
        panelView.rootNode = AssetUtil.rootEntry;

        LinearLayout mainFrame = new LinearLayout(context);
        mainFrame.setOrientation(LinearLayout.VERTICAL);

        TextView typeLabel = ViewUtil.textView(context, "선택  ");
        panelView.typeSpinner = new KeyedSpinner(context, "유형선택");
        // Only typeSpinner gets items here; groupSpinner and serviceSpinner start empty.
        panelView.typeSpinner.setItemList(panelView.rootNode.toPairs());
        panelView.typeSpinner.setOnItemSelectedListener(new TranSelectListener(panelView));
        panelView.groupSpinner = new KeyedSpinner(context, "유형선택");
        panelView.groupSpinner.setOnItemSelectedListener(new TypeSelectListener(panelView));
        panelView.serviceSpinner = new KeyedSpinner(context, "서비스 선택");
        panelView.serviceSpinner.setListMode(1);
        panelView.serviceSpinner.setOnItemSelectedListener(new ServiceSelectListener(panelView));

        LinearLayout selectionView = new LinearLayout(context);
        selectionView.setOrientation(LinearLayout.HORIZONTAL);
        selectionView.addView(typeLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        int spSize = 80;
        // applyDimension turns dp into pixels by screen density; at density 2.0 the 80 dp type
        // spinner is 160 px wide and the 100 dp group spinner 200 px.
        int span = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spSize, context.getResources().getDisplayMetrics());
        selectionView.addView(panelView.typeSpinner, new LinearLayout.LayoutParams(span, LinearLayout.LayoutParams.MATCH_PARENT));
        selectionView.addView(panelView.groupSpinner, new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics()), LinearLayout.LayoutParams.MATCH_PARENT));
        // Width 0 with weight 1 lets the service spinner take whatever width the label and the two
        // fixed spinners leave.
        selectionView.addView(panelView.serviceSpinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        selectionView.setPadding(panelView.padding, panelView.spacing, panelView.padding, panelView.spacing);
        // 저장된 선택 항목을 다시 선택함.
        panelView.typeSpinner.selectKey(context.getSharedPreferences("dev", Context.MODE_PRIVATE).getString("test.selected." + panelView.rootNode.key, ""));

        // The selection row and the call row are both fixed at 45 dp high, leaving the rest of the
        // height to the scroll area.
        mainFrame.addView(selectionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, context.getResources().getDisplayMetrics())));

        ViewUtil.addDivider(context, mainFrame, Color.LTGRAY, LinearLayout.VERTICAL);

        LinearLayout callView = new LinearLayout(context);
        callView.setOrientation(LinearLayout.HORIZONTAL);
        panelView.titleText = ViewUtil.textView(context, "");
        panelView.countInput = new EditText(context);
        panelView.countInput.setTextColor(ViewUtil.textColor);
        panelView.countInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        panelView.countInput.setGravity(Gravity.LEFT | Gravity.CENTER);
        // The count field starts at 20 and stays on one line so it fits its 30 dp width.
        panelView.countInput.setText("20");
        panelView.countInput.setSingleLine();
        final TextView countLabel = ViewUtil.textView(context, "Cnt=");
        // All four buttons share panelView as click listener; apart from the label, only the
        // numbers 100 to 103 passed to makeButton differ between them.
        panelView.queryButton = ViewUtil.makeButton(context, 100, "조회");
        panelView.queryButton.setOnClickListener(panelView);
        panelView.moreButton = ViewUtil.makeButton(context, 101, "다음");
        panelView.moreButton.setOnClickListener(panelView);
        panelView.startButton = ViewUtil.makeButton(context, 102, "실시간 등록");
        panelView.startButton.setOnClickListener(panelView);
        panelView.stopButton = ViewUtil.makeButton(context, 103, "실시간 해제");
        panelView.stopButton.setOnClickListener(panelView);

        // The count label and input are grouped in detailPanel, a field of panelView, so the pair
        // can be handled as one view.
        panelView.detailPanel = new LinearLayout(context);
        panelView.detailPanel.setOrientation(LinearLayout.HORIZONTAL);
        panelView.detailPanel.addView(countLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        panelView.detailPanel.addView(panelView.countInput, new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics()), LinearLayout.LayoutParams.WRAP_CONTENT));
        // titleText takes the leftover width of the call row, pushing the count group and buttons
        // to the right end.
        callView.addView(panelView.titleText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        callView.addView(panelView.detailPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        callView.addView(panelView.queryButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        callView.addView(panelView.moreButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        callView.addView(panelView.startButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        callView.addView(panelView.stopButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        callView.setPadding(panelView.padding, panelView.spacing, panelView.padding, panelView.spacing);
        mainFrame.addView(callView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, context.getResources().getDisplayMetrics())));

        ViewUtil.addDivider(context, mainFrame, Color.LTGRAY, LinearLayout.VERTICAL);

        // NestedScrollView takes a single child, so the input and result containers are stacked
        // inside listLayout first.
        NestedScrollView innerScroll = new NestedScrollView(context);
        LinearLayout listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);

        panelView.inputContainer = new LinearLayout(context);
        panelView.inputContainer.setOrientation(LinearLayout.VERTICAL);
        panelView.resultContainer = new LinearLayout(context);
        panelView.resultContainer.setOrientation(LinearLayout.VERTICAL);

        listLayout.addView(panelView.inputContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        listLayout.addView(panelView.resultContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        innerScroll.addView(listLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll area all height left under the two 45 dp rows
        // and the dividers.
        mainFrame.addView(innerScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The LinearLayout MATCH_PARENT constants used in these FrameLayout params are the same
        // shared ViewGroup value.
        panelView.addView(mainFrame, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        return panelView;
    }

}
