package com.meltenor.openapi.proc;

import android.content.Context;

import app.data.map.Column;
import app.data.map.DataMapLoader;
import app.data.map.Field;
import app.data.map.FieldDefinition;
import app.data.map.Table;
import app.data.model.HeaderField;
import app.model.tree.QueryInfo;
import app.storage.TextFormatter;
import app.tran.TranRequest;

import com.meltenor.openapi.intrf.ITranDataListener;

/**
 * A TR request for the host app: load the TR's layout (query/TR.qry), set the input values,
 * request, and read the reply's values when ITranDataListener hears it.
 */
public class SmartChampTran {

    public final Context context;
    public final Table table = new Table();
    public TranRequest tran;
    /** Whether the last request asked for a login, which its next page asks for too. */
    private boolean checkLogin = true;

    public SmartChampTran(Context context) {
        this.context = context;
        tran = new TranRequest(table);
        table.handlers.add(tran);
    }

    public void initInstance(ITranDataListener listener) {
        tran.listener = listener;
    }

    public void initInstance(String trCode, ITranDataListener listener) {
        initInstance(listener);
        setQueryFile(trCode);
    }

    /** Loads query/name.qry; false when no such layout exists. */
    public boolean setQueryFile(String name) {
        return tran.load(context, name);
    }

    public String getTranId() {
        return tran.tableName;
    }

    /** The layout's blocks and fields, or null before a layout is loaded. */
    public QueryInfo getQueryInfo() {
        return queryInfo(tran.schema == null ? null : tran.schema.fieldDefinitions);
    }

    static QueryInfo queryInfo(java.util.List<FieldDefinition> definitions) {
        if (definitions == null) {
            return null;
        }
        QueryInfo info = new QueryInfo();
        for (FieldDefinition definition : definitions) {
            QueryInfo.BlockInfo block = new QueryInfo.BlockInfo();
            block.name = definition.name;
            block.input = (definition.flags & 1) != 0;
            block.multi = (definition.flags & 4) != 0;
            for (Column column : definition.columns) {
                QueryInfo.FieldInfo field = new QueryInfo.FieldInfo();
                field.fieldName = column.name;
                field.hasAttr = !column.reference.isEmpty();
                field.accountField = column.options.contains("account");
                block.fields.add(field);
            }
            info.blocks.add(block);
            if (block.input) {
                info.inputCount++;
            } else {
                info.multi |= block.multi;
            }
        }
        return info;
    }

    public void setDataValue(String block, String field, int row, String value) {
        setValue(tran, block, field, row, value);
    }

    static void setValue(DataMapLoader loader, String block, String field, int row, String value) {
        Field values = loader.findField(block);
        Column column = values == null ? null : values.definition.findColumn(field);
        if (column != null) {
            values.setValue(column, row, value);
        }
    }

    /** Sets a value that the request also lists as encrypted (its position and size). */
    public void setDataValueEnc(String block, String field, int row, String value) {
        Field values = tran.findField(block);
        Column column = values == null ? null : values.definition.findColumn(field);
        if (column != null) {
            column.encrypted = true;
            tran.schema.dynamicLayout = true;
            values.setValue(column, row, value);
        }
    }

    /** A header of the next request only (USER_ID, DETAIL_CONT, ...). */
    public void setDataHeader(String name, String value) {
        HeaderField header = new HeaderField();
        header.set((byte) 5, value, value.getBytes().length);
        tran.schema.pendingHeaders.put(name, header);
    }

    /** Sends the request once the user is logged in; a negative result when it was not sent. */
    public int requestData() {
        return requestData(true);
    }

    /** With checkLogin false the request goes out without a login (the login's own TRs). */
    public int requestData(boolean checkLogin) {
        this.checkLogin = checkLogin;
        return tran.queryPage(checkLogin);
    }

    /** Asks for the next page of the last reply. */
    public int requestNextData() {
        return tran.queryCount(checkLogin);
    }

    public boolean isMoreNextData() {
        return tran.requestPending;
    }

    public int getDataCount(String block) {
        return count(tran, block);
    }

    static int count(DataMapLoader loader, String block) {
        Field values = loader.findField(block);
        return values == null ? 0 : values.count;
    }

    public String getDataValue(String block, String field, int row) {
        return value(tran, block, field, row);
    }

    static String value(DataMapLoader loader, String block, String field, int row) {
        Field values = loader.findField(block);
        Column column = values == null ? null : values.definition.findColumn(field);
        return column == null ? "" : values.valueAt(column, row);
    }

    /** The value as the server sent it, for values that the server encrypts. */
    public String getDataValueEnc(String block, String field, int row) {
        Field values = tran.findField(block);
        Column column = values == null ? null : values.definition.findColumn(field);
        return column == null ? "" : values.textAt(column, row);
    }

    /** The value of the field's attribute column (its sign or colour code), 0 without one. */
    public int getDataAttr(String block, String field, int row) {
        return attribute(tran, block, field, row);
    }

    static int attribute(DataMapLoader loader, String block, String field, int row) {
        Field values = loader.findField(block);
        Column column = values == null ? null : values.definition.findColumn(field);
        Column attribute = column == null ? null : values.definition.findColumn(column.reference);
        return attribute == null ? 0 : TextFormatter.parseInt(values.valueAt(attribute, row));
    }

    public void clearInputData() {
        tran.releaseEntries();
    }

    public void clearOutputData() {
        tran.resetValues();
    }

    public void clearInstance() {
        tran.listener = null;
        tran.release();
    }
}
