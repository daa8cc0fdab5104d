package com.meltenor.openapi.proc;

import android.content.Context;

import app.comm.packet.ServiceFacade;
import app.data.map.JsonRecordLoader;
import app.data.map.Table;
import app.model.tree.QueryInfo;
import app.network.packet.OutgoingPacket;

import com.meltenor.openapi.intrf.IRealDataListener;

/**
 * A real-time registration for the host app: load the real-time layout (query/CODE.qry), set
 * the keys in its input block, register, and read each pushed record when IRealDataListener
 * hears it.
 */
public class SmartChampReal {

    public final Context context;
    public final Table table = new Table();
    public final JsonRecordLoader real;
    public IRealDataListener listener;

    public SmartChampReal(Context context) {
        this.context = context;
        real = new JsonRecordLoader(table) {
            @Override
            public void onLoaded() {
                // the keys are as wide as the input block's rows
                rowWidth = keyFields.isEmpty() ? 0 : keyFields.get(0).definition.unitSize;
            }

            @Override
            public void onBeforeWrite(OutgoingPacket packet) {
                if (listener != null) {
                    listener.onRealBeforeRequest(tableName);
                }
                packet.length = rowWidth;
                ServiceFacade.handlePayload(packet);
            }

            @Override
            public void onAfterWrite(OutgoingPacket packet) {
                ServiceFacade.dispatchTo(packet.code, this);
            }
        };
        table.records.add(real);
        table.listener = name -> {
            if (listener != null) {
                listener.onRealDataReceived(name);
            }
        };
    }

    public void initInstance(IRealDataListener listener) {
        this.listener = listener;
    }

    /** Loads query/code.qry; false when no such layout exists. */
    public boolean setQueryFile(String name) {
        return real.load(context, name);
    }

    public QueryInfo getQueryInfo() {
        return SmartChampTran.queryInfo(real.schema == null ? null : real.schema.fieldDefinitions);
    }

    public void setDataValue(String block, String field, int row, String value) {
        SmartChampTran.setValue(real, block, field, row, value);
    }

    /** Registers the keys set in the input block. */
    public void requestReal() {
        real.readRecords();
    }

    /** Cancels the registration; no more records come. */
    public void cancelRealData() {
        real.buildPayload();
    }

    public int getDataCount(String block) {
        return SmartChampTran.count(real, block);
    }

    public String getDataValue(String block, String field, int row) {
        return SmartChampTran.value(real, block, field, row);
    }

    public int getDataAttr(String block, String field, int row) {
        return SmartChampTran.attribute(real, block, field, row);
    }

    public void clearInstance() {
        listener = null;
        real.release();
    }
}
