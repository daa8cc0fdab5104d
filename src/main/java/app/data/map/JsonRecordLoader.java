/*
 * Moves table records between field buffers and packets in both directions. Outbound, readRecords
 * fills values and either splits the built payload into fixed-width EUC-KR row strings or, for the
 * .WSKJsonFeed format, copies the row strings into packet.fields. buildPayload and encodeRaw turn
 * rows or key fields back into space-padded bytes or a JSON array of "table@value" identifiers.
 * Inbound, onPacketReceived picks processChunk or parseJsonResponse from the kind that linkFields
 * set from schema.format; each stores bytes into fields, signals the table notifier and dispatches
 * to subscribers. The rows list and packet are shared by these steps, and release builds the
 * payload before dropping them.
 */
package app.data.map;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import app.asset.util.AssetUtil;
import app.api.PacketListener;
import app.event.Subscriber;
import app.network.packet.IncomingPacket;
import app.network.packet.OutgoingPacket;
import app.callback.args.CallbackArgs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Strict mode turns verifyState and checkPendingError into throws, so every path that calls them
 * stops there when strict is true; the constructor sets it to false.
 */
public class JsonRecordLoader extends DataMapLoader implements PacketListener {

    /**
     * Row strings shared by readRecords, encodeRaw and buildPayload. It is null until readRecords
     * creates it, and buildPayload sets it back to null, so encodeRaw, which calls contains and
     * add on it, needs it created first.
     */
    public ArrayList<String> rows;
    /**
     * Outgoing packet owned by this loader; its kind also chooses how onPacketReceived parses
     * incoming packets.
     */
    public OutgoingPacket packet;
    /**
     * Byte width of one row when splitting or joining payloads. Zero makes readRecords add a
     * single empty row and makes buildPayload send null data.
     */
    public int rowWidth;
    public long lastUpdated;
    public boolean strict;

    public JsonRecordLoader(Table table) {
        super();
        strict = false;
        lastUpdated = 0;
        database = table;
        dataSource = null;
        padded = true;
        // createBuffer must run here, because linkFields, readRecords and buildPayload all write
        // through packet without a null check.
        this.createBuffer();
    }

    @Override
    public void release() {
        // Must run while rows and packet still exist: buildPayload reads rows and writes
        // packet.data, and both are nulled below.
        this.buildPayload();
        super.release();
        if(rows != null) {
            rows.clear();
            rows = null;
        }

        if(packet != null) {
            // Drops the back-reference that createBuffer set.
            packet.listener = null;
            packet.code = null;
            packet.data = null;
            this.packet = null;
        }
    }

    public void onCreate() {
    }

    /**
     * Replaces any earlier packet and registers this loader as its listener.
     */
    public void createBuffer() {
        this.packet = new OutgoingPacket();
        this.packet.listener = this;
    }

    @Override
    public void linkFields() {
        super.linkFields();
        packet.code = schema.keyName;
        packet.valueName = schema.valueName;

        // schema.format must be non-null here.
        String type = schema.format;
        // Maps the format name to a numeric packet kind. .SFID and .Block share kind 1, and an
        // unlisted format leaves kind as it was. Only kinds 20 (.Feed) and 12 (.WSKJsonFeed) have
        // an incoming handler in onPacketReceived.
        if(type.equals(".Func"))
            packet.kind = 0;
        else if(type.equals(".SFID"))
            packet.kind = 1;
        else if(type.equals(".TFID"))
            packet.kind = 2;
        else if(type.equals(".Block"))	packet.kind = 1;
        else if(type.equals(".Tab"))	packet.kind = 4;
        else if(type.equals(".Http"))	packet.kind = 5;
        else if(type.equals(".Feed"))	packet.kind = 20;
        else if(type.equals(".Push"))	packet.kind = 21;
        else if(type.equals(".WSKJson"))	packet.kind = 11;
        else if(type.equals(".WSKJsonFeed"))	packet.kind = 12;

    }

    /**
     * Hook called by readRecords after packet.data is set and before rows are split. It is empty
     * here; an override sees the packet with its new data.
     */
    public void onBeforeWrite(OutgoingPacket pack) {

    }

    /**
     * Fills values, then takes the record count from the first key field when its definition has
     * columns, and defaults to one record otherwise. Zero records ends the call before rows is
     * created or the packet is touched.
     */
    public void readRecords() {

        fillValues(false);
        if(isValid()==false) return;

        int records=1;
        boolean isOrdered=false;
        if(this.keyFields.size() > 0){
            FieldDefinition model = ((Field)this.keyFields.get(0))
                    .definition;
            if((model != null) && (model.columnCount > 0)){
                records = ((Field)this.keyFields.get(0)).count ;
            }
            // The ordered flag of the first key field's definition becomes packet.partial below.
            isOrdered = model != null && model.ordered;
        }
        if(records == 0 )	return;

        if(rows == null) rows= new ArrayList<String>();

        byte[] payload = buildRecordBytes();

        packet.partial = isOrdered;
        // For .WSKJsonFeed the strings already in rows are copied into packet.fields, replacing
        // its earlier contents, and no splitting follows.
        if(this.schema.format.equals(".WSKJsonFeed")) {
            if(packet.fields == null) packet.fields = new ArrayList<String>();
            packet.fields.clear();
            for(int i=0; i<rows.size(); i++) {
                packet.fields.add(rows.get(i));
            }
        }

        packet.data = payload;
        this.onBeforeWrite(packet);

        if(this.schema.format.equals(".WSKJsonFeed")) return;

        // split the payload into fixed-width rows
        int offset = 0;
        // A width of zero leaves nothing to split, so one empty row is recorded for the whole
        // payload.
        if(rowWidth==0) {
            rows.add("");
            return;
        }

        // Example: rowWidth 10 and 3 records take bytes 0-9, 10-19 and 20-29. A payload shorter
        // than records * rowWidth makes the String constructor throw, which ends the loop and
        // keeps the rows read so far.
        for(int i=0; i<records; i++) {
            try {
                String row = new String(payload, offset, rowWidth, "EUC-KR");
                rows.add(row);
                offset += rowWidth;
            } catch(Exception e) { e.printStackTrace(); return; }
        }
        return;
    }

    public void onAfterWrite(OutgoingPacket pack) {

    }

    /**
     * Reverses readRecords: releases the key fields, resets values, then builds packet.data from
     * rows, as a JSON array for .WSKJsonFeed and as fixed-width slots otherwise. With no rows it
     * returns early, skipping onAfterWrite and leaving rows in place. Otherwise rows is cleared
     * and nulled at the end, so a second call returns at once.
     */
    public void buildPayload() {
        if(rows==null) return;

        for(int k=0; k<keyFields.size(); k++) {
            Field f = keyFields.get(k);
            f.release();
            f.pending.clear();
        }

        this.resetValues();
        // In strict mode this throws, so nothing below runs and rows stays set.
        this.verifyState();
        byte[] payload = null;
        if(this.schema.format.compareTo(".WSKJsonFeed") == 0) {

            try{
                JSONArray oArr = new JSONArray();
                for(int nt=0; nt<keyFields.size(); nt++){
                    JSONObject oChild = new JSONObject();
                    Field f = this.keyFields.get(nt);
                    FieldDefinition definition = f.definition;


                    // Bit 4 marks a container field. Every column gets the same array of all
                    // non-empty rows; for example rows ["a","","b"] give each column ["a","b"]. A
                    // non-container field adds an empty object to the array.
                    if((definition.flags & 4)!=0){
                        int total = rows.size();
                        JSONObject rowObj = new JSONObject();

                        for(int c=0; c<definition.columnCount ;c++){
                            Column column = definition.column(c);
                            JSONArray colArr = new JSONArray();

                            for(int ix=0; ix<total ; ix++ ){
                                String criteria = rows.get(ix);

                                if(!criteria.equals("")){
                                    colArr.put(criteria);
                                }
                                rowObj.put(column.name, colArr);
                            }

                            oChild.put(definition.name, rowObj);
                        }
                    }
                    oArr.put(oChild);
                }
                // On a JSON or encoding error payload stays null, and null is what reaches
                // packet.data.
                payload = oArr.toString().getBytes("UTF-8");

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException ue) {
                ue.printStackTrace();
            }
            packet.data = payload;

        } else {
            int total = rows.size();
            if(total==0) {
                return;
            }
            // Slots start filled with spaces (0x20), so short rows are right-padded and long ones
            // cut: width 4 with rows "AB" and "CDEFG" gives "AB  CDEF".
            if(this.rowWidth > 0){
                byte [] zero	= new byte[total * this.rowWidth];

                AssetUtil.fillBytes(zero, (byte)0x20, total * this.rowWidth);
                int offset = 0;
                for(int i=0; i<total; i++) {
                    // EUC-KR bytes, as readRecords decodes them, cut to the row width.
                    byte[] row = rows.get(i).getBytes(Charset.forName("EUC-KR"));
                    System.arraycopy(row, 0, zero, offset, Math.min(row.length, this.rowWidth));
                    offset += this.rowWidth;
                }
                packet.data = zero;
            } else {
                payload = null;
                packet.data = payload;
            }
        }
        // Hook run with the finished packet before rows is dropped.
        this.onAfterWrite(packet);
        rows.clear();
        rows = null;
    }

    @Override
    public void onPacketReceived(IncomingPacket packet) {

        // Parsing needs the schema and value fields from linkFields; without them the packet is
        // ignored.
        if(this.schema == null || this.valueFields == null) return;
        try{
            // Switches on this loader's own outgoing packet kind, not on the incoming packet: 20
            // takes fixed-size chunks, 12 takes JSON, and any other kind is ignored. Exceptions
            // thrown below, including the strict-mode throw from verifyState, are caught and
            // printed here.
            switch(this.packet.kind){
                case 20 :
                    processChunk(packet);
                    break;
                case 12 :
                    parseJsonResponse(packet);
                    break;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Notifies the field's subscribers in list order, handing each one the same new, empty
     * CallbackArgs, then passes the table name to the table listener if one is set. f must be
     * non-null, since its subscribers list is read.
     */
    public void dispatchRecord(Field f){

        CallbackArgs msg = new CallbackArgs();

        int unique = 0;
        if(f!=null)	unique = f.definition.unique;
        int dataSize = 0;

        if(f!=null)	dataSize = f.definition.unitSize;
        boolean enabled = this.schema.enabled;

        boolean isContainer = false;

        if(f!=null)	isContainer = (f.definition.flags & 4) != 0;

        ArrayList<Subscriber> listeners = f.subscribers;
        for(int k=0; k<listeners.size(); k++){
            listeners.get(k).commit(msg);
        }
        if((database!=null) &&
                (database.listener!=null))
            database.listener.url(this.tableName);
    }

    public void checkPendingError() {
        if(strict != true) return;

        // always fails in strict mode, as verifyState does
        throw new NullPointerException();
    }

    public void verifyState() {
        if(strict != true) return;

        // always fails in strict mode
        throw new NullPointerException();
    }

    /**
     * Builds a JSON array with one object per key field and names each value "table@value", adding
     * each new identifier once to rows, which must be non-null. Returns the UTF-8 bytes, or null
     * when JSON building or encoding fails.
     */
    @Override
    public byte[] encodeRaw(){
        String identifier = null;
        String tableId = null;
        String criteria = null;
        byte[] payload = null;

        try {
            JSONArray oArr = new JSONArray();
            for(int i=0; i<this.keyFields.size(); i++){
                JSONObject oChild = new JSONObject();
                Field f  = this.keyFields.get(i);
                FieldDefinition definition = f.definition;

                tableId = definition.table.tableName;
                if((definition.flags & 4) != 0){
                    int total = f.count;
                    JSONObject rowObj = new JSONObject();
                    for(int c=0; c<definition.columnCount ;c++){
                        Column column = definition.column(c);
                        JSONArray colArr = new JSONArray();
                        for(int ix=0; ix<total ; ix++ ){
                            criteria = f.valueAt(column, ix);
                            // A value that already contains the table name is kept as is: with
                            // table "T1", "42" becomes "T1@42" while "T1@42" stays unchanged.
                            if(criteria.indexOf(tableId) < 0) {
                                identifier = String.format("%s@%s", tableId, criteria);
                            } else {
                                identifier = criteria;
                            }
                            colArr.put(identifier);

                            // rows keeps first-seen order with no duplicates, however many fields
                            // or columns repeat a value.
                            if(!rows.contains(identifier)){
                                rows.add(identifier);
                            }
                            rowObj.put(column.name, colArr);
                        }
                        oChild.put(definition.name, rowObj);
                    }
                }
                else{
                    JSONObject rowObj = new JSONObject();

                    for(int c=0; c<definition.columnCount ;c++){
                        Column column = definition.column(c);

                        // text columns only
                        if(column.type==0 || column.type == 1){
                            // Non-container fields read only index 0 and always add the prefix,
                            // without the containment check used for containers.
                            criteria = f.valueAt(column, 0);
                            identifier = String.format("%s@%s", tableId, criteria);
                            rowObj.put(column.name, identifier);
                            if(!rows.contains(identifier)){
                                rows.add(identifier);
                            }
                        }
                        oChild.put(definition.name, rowObj);
                    }
                }
                oArr.put(oChild);
            }
            payload = oArr.toString().getBytes("UTF-8");

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
        }

        return payload;
    }

    /**
     * Cuts the incoming bytes into one slice per value field per record, record by record, then
     * signals the notifier and dispatches each field. The usable length is packet.length clamped
     * between 0 and the real data length, so a null or short array is never read past its end.
     */
    public void processChunk(IncomingPacket packet) {
        byte[] chunk = packet.data;
        int available = (chunk == null) ? 0 : chunk.length;
        int total = Math.max(0, Math.min(packet.length, available));
        int count = packet.chunkCount;		// number of records
        int width = packet.chunkSize;		// size of each field chunk
        int offset = 0;
        int fieldCount = this.valueFields.size();

        for(int i=0; i<count; i++) {

            for(int t=0; t<fieldCount; t++) {
                Field f = this.valueFields.get(t);
                f.prepare();
                // Each slice is the chunk width or what remains, never negative. Because width
                // takes the slice size, one short slice shrinks every later one: length 10, width
                // 4 and 2 records of 2 fields give slices 4, 4, 2 and 0.
                int size = total - offset;
                if(size >= width)	size = width;
                if(size < 0)	size = 0;
                f.store(chunk, offset, size);
                offset+=size;
                width = size;
            }
        }


        if(database.notifier!=null)
            database.notifier.signal(this.tableName);

        for(int k=0; k<fieldCount; k++){
            Field f = this.valueFields.get(k);

            // Outside strict mode every field is dispatched and flushed. In strict mode only
            // fields holding data are, and verifyState then throws after the first of them, so
            // later fields are not reached.
            if(!strict ||  (f.count > 0)){
                dispatchRecord(f);
                f.flush();

                if(strict)	verifyState();
            }
        }
    }

    /**
     * Parses packet.data as one JSON object, decoded with the platform default charset. For each
     * field without flag bit 1 it reads the member named by its definition: an array of row
     * objects for a container field (bit 4), or a single object otherwise. Each column value
     * becomes text and is copied as EUC-KR bytes into a zero-filled cell of the column's width.
     * The cells are joined into fixed-width records and stored in the field.
     */
    public void parseJsonResponse(IncomingPacket packet) {
        if(packet.data == null) return;
        String resultStr = null;

        try{
            if(packet.data == null || packet.data.length == 0)	return;
            JSONObject oroot = new JSONObject(new String(packet.data));
            int unique=0;
            int dataSize=0;

            for(int k=0; k<fields.size() ; k++){
                Field f			    = fields.get(k);
                FieldDefinition def = f.definition;
                unique  			= ((def.flags & 0x01));

                if(unique > 0)	{
                    continue;
                }

                if((def.flags & 4) !=0) {

                    // JSONObject.get throws JSONException for an absent name; the outer catch
                    // takes it and the parse ends for this field and all later ones. A member
                    // present with another type is skipped.
                    Object objChild = oroot.get(def.name);
                    if(objChild == null){
                        continue;
                    }
                    if(!(objChild instanceof JSONArray)){
                        continue;
                    }
                    JSONArray oArr = oroot.getJSONArray(def.name);
                    if(oArr == null) continue;
                    int total = oArr.length();

                    int colSum = def.columnCount;
                    byte tuples[][][] = new byte[total][][];
                    int pos = 0;
                    for(int tIdx=0; tIdx<total; tIdx++){

                        tuples[tIdx] = new byte[colSum][];
                        int seek = 0;
                        int paddr = 0;
                        JSONObject obj = oArr.getJSONObject(tIdx);
                        for(int ix=0; ix<colSum; ix++){

                            Column column = def.column(ix);
                            if(column==null) continue;
                            resultStr = "";


                            // Text columns keep strings and print numbers, so 7 gives "7" and 1.5
                            // gives "1.500000". Any other value, and any column type not listed,
                            // leaves the empty string.
                            switch(column.type){
                                // text columns
                                case 0:
                                case 1:
                                    Object value = obj.opt(column.name);
                                    if(value instanceof String){
                                        resultStr = (String) value;
                                    }else if(value instanceof Integer){
                                        resultStr = String.format("%d", obj.getInt(column.name));
                                    }else if(value instanceof Long){
                                        resultStr = String.format("%d", obj.getLong(column.name));
                                    }else if(value instanceof Float){
                                        resultStr = String.format("%f", obj.getDouble(column.name));
                                    }else if(value instanceof Double){
                                        resultStr = String.format("%f", obj.getDouble(column.name));
                                    }
                                    break;

                                // floating-point columns
                                case 4:
                                // Any number is printed with six decimals; a non-number gives "0".
                                case 5:

                                    value = obj.opt(column.name);
                                    if(value instanceof Float){
                                        resultStr =  String.format("%f", obj.getDouble(column.name));
                                    }else if(value instanceof Number){
                                        resultStr =  String.format("%f", obj.getDouble(column.name));
                                    }else{
                                        resultStr= "0";
                                    }
                                    break;

                                // integer columns
                                case 8:

                                    // Only Integer and Long values are printed; a fractional
                                    // number or a string gives "0".
                                    value = obj.opt(column.name);

                                    if(value instanceof Integer){
                                        resultStr = String.format("%d", obj.getInt(column.name));
                                    }else if(value instanceof Long){
                                        resultStr = String.format("%d", obj.getLong(column.name));
                                    }else {
                                        resultStr = "0";
                                    }
                                    break;
                            }

                            // Column width only grows, across rows and across calls, and offset
                            // tracks the running sum. A cell keeps the width it had when built, so
                            // a later wider value leaves earlier cells short: values "ab" then
                            // "abcd" make the width 4, and the second pass lays out "ab\0\0abcd".
                            column.length = Math.max(resultStr.getBytes().length, column.length);
                            column.offset = seek;
                            tuples[tIdx][ix] = new byte[column.length];
                            System.arraycopy(resultStr.getBytes("EUC-KR"), 0, tuples[tIdx][ix], 0, resultStr.getBytes("EUC-KR").length);

                            seek += column.length;
                            paddr += column.length;
                        }
                        // Widths never shrink, so the last row sees every final width, and pos
                        // ends as their sum, which becomes the record size.
                        pos = Math.max(paddr, pos);
                    }
                    dataSize = pos;

                    def.unitSize = dataSize;

                    byte [] data = new byte[dataSize * total];
                    pos = 0;
                    // Second pass: each cell goes at its column's final offset in a zero-filled
                    // record, records are placed back to back, and cells are nulled once copied.
                    for(int i=0; i<total; i++){
                        int seek = 0;
                        byte [] tuple = new byte[dataSize];
                        for(int ix=0; ix<colSum; ix++){
                            Column column = def.column(ix);
                            System.arraycopy(tuples[i][ix], 0, tuple, seek, tuples[i][ix].length);
                            seek+=column.length;
                            tuples[i][ix] = null;
                        }
                        System.arraycopy(tuple, 0, data, pos, dataSize);
                        pos+=dataSize;
                        tuples[i] = null;
                    }

                    // Storing starts from the beginning of the buffer, and the boolean store
                    // returns decides the dispatch and re-store steps below.
                    f.cursor = 0;
                    boolean limit = f.store(data, 0, data.length);
                    f.count = total;
                    if(database.notifier!=null)
                        database.notifier.signal(this.tableName);

                    // Dispatch and flush are skipped only in strict mode, when store returned true
                    // and count equals the field limit. When the loaded flag is set it takes the
                    // place of one dispatch and is cleared.
                    if(this.strict == true && limit == true && f.count ==f.limit){}
                    else {
                        if(!loaded)	this.dispatchRecord(f);
                        else		this.loaded = false;
                        f.flush();

                        if(limit == true && this.strict)	this.verifyState();
                    }
                    // When store returned false the same data is stored a second time. In strict
                    // mode the loop then moves to the next field; otherwise checkPendingError
                    // runs.
                    if(limit == true) continue;
                    f.store(data, 0, data.length);
                    if(this.strict == true) continue;
                } else {
                    // Same lookup rule as for containers, except that the member must be a JSON
                    // object holding one record.
                    Object objChild = oroot.get(def.name);
                    if(objChild == null){
                        continue;
                    }
                    if(!(objChild instanceof JSONObject)){
                        continue;
                    }
                    JSONObject obj = oroot.getJSONObject(def.name);
                    if(obj == null) continue;
                    int colSum = def.columnCount;

                    byte tuple[][] = new byte[colSum][];
                    int paddr = 0, seek=0;
                    for(int ix=0; ix<colSum; ix++){
                        Column column = def.column(ix);
                        if(column==null) continue;

                        resultStr = "";

                        switch(column.type){
                            // text columns
                            case 0:
                            case 1:
                                Object value = obj.opt(column.name);
                                if(value instanceof String){
                                    resultStr = (String) value;
                                }else if(value instanceof Integer){
                                    resultStr = String.format("%d", obj.getInt(column.name));
                                }else if(value instanceof Long){
                                    resultStr = String.format("%d", obj.getLong(column.name));
                                }else if(value instanceof Float){
                                    resultStr = String.format("%f", obj.getDouble(column.name));
                                }else if(value instanceof Double){
                                    resultStr = String.format("%f", obj.getDouble(column.name));
                                }
                                break;

                            // floating-point columns
                            case 4:
                            case 5:
                                value = obj.opt(column.name);
                                if(value instanceof Float){
                                    resultStr =  String.format("%f", obj.getDouble(column.name));
                                }else if(value instanceof Number){
                                    resultStr =  String.format("%f", obj.getDouble(column.name));
                                }else{
                                    resultStr= "0";
                                }
                                break;

                            // integer columns
                            case 8:
                                value = obj.opt(column.name);
                                if(value instanceof Integer){
                                    resultStr = String.format("%d", obj.getInt(column.name));
                                }else if(value instanceof Long){
                                    resultStr = String.format("%d", obj.getLong(column.name));
                                }else {
                                    resultStr = "0";
                                }
                                break;
                        }
                        // Unlike the container branch, the width is set to this value's byte
                        // length rather than grown, so the record is the joined values with no
                        // padding between them.
                        column.length = resultStr.getBytes().length;
                        column.offset = seek;

                        tuple[ix] = new byte[column.length];
                        System.arraycopy(resultStr.getBytes("EUC-KR"), 0, tuple[ix], 0, resultStr.getBytes("EUC-KR").length);

                        seek += column.length;
                        paddr += column.length;
                    }
                    dataSize = paddr;

                    def.unitSize = dataSize;

                    byte [] data = new byte[dataSize];
                    int pos = 0;

                    for(int i=0; i<colSum; i++){
                        System.arraycopy(tuple[i], 0, data, pos, tuple[i].length);
                        pos+=tuple[i].length;
                        tuple[i] = null;
                    }

                    // f.count is not set in this branch, so the strict skip test below compares
                    // the count the field already had.
                    f.cursor = 0;
                    boolean limit = f.store(data, 0, data.length);

                    if(database.notifier!=null)
                        database.notifier.signal(this.tableName);

                    // Same dispatch rule as in the container branch.
                    if(this.strict == true && limit == true && f.count ==f.limit){}
                    else {
                        if(!loaded)	this.dispatchRecord(f);
                        else		this.loaded = false;
                        f.flush();

                        if(limit == true && this.strict)	this.verifyState();
                    }
                    if(limit == true) continue;
                    f.store(data, 0, data.length);
                    if(this.strict == true)	continue;
                }
                // Reached only when store reported no limit, and outside strict mode, where this
                // check passes and the next field is read.
                checkPendingError();
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }
        catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
    }

}
