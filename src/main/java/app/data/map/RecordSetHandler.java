/*
 * Sends one request built from a record layout and decodes the replies back into the layout's
 * fields. linkFields copies schema settings into the single Request created at construction, and
 * sendPacket and resendPacket validate the key fields, build the body and hand the request to
 * onRecord, whose result becomes lastSeq. Replies arrive through the Callback methods: onPacket
 * picks a fixed-width, whole-chunk or JSON decoder from request.formatType, while the ack, error,
 * status and timeout callbacks lower pendingCount and notify the listeners on database. The error,
 * status, result and ack callbacks compare the reply's slot with lastSeq to tell the latest send
 * from earlier ones. A continuation flag in a reply sets requestPending and keeps the keys
 * resendPacket needs to fetch the next part.
 */
package app.data.map;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.Callback;
import app.data.model.ErrorResponse;
import app.data.model.HeaderField;
import app.data.model.Request;
import app.data.model.ResponseMessage;
import app.data.check.ValidationState;
import app.data.core.FieldHook;
import app.storage.TextFormatter;
import app.text.TextCodec;

public class RecordSetHandler extends DataMapLoader implements Callback {

	/**
	 * Result code of the latest send; sendPacket resets it to empty, and onResult keeps a nonzero
	 * code once it has one.
	 */
	public String lastCode = "";
	public String message = "";
	public boolean verbose = true;

	public Request request;
	/**
	 * Set by the decoders when a reply says more data follows; resendPacket returns -1 at once
	 * while it is false.
	 */
	public boolean requestPending = false;
	public boolean resending = false;
	/**
	 * Value onRecord returned for the latest send, or -1 before any send.
	 */
	public int lastSeq = -1;
	/**
	 * Continuation keys saved from a reply that reported more data; resendPacket sends them as
	 * nextKeys.
	 */
	public byte payload[] = null;
	public byte payloadType;
	/**
	 * Sends awaiting a reply: raised for each dispatched send and lowered, never below zero, by
	 * decrementPending.
	 */
	public int pendingCount = 0;
	/**
	 * When set, parseFixedRecords runs applyAll before applying the decoded fields with op 0.
	 */
	public boolean dirty = false;

	/**
	 * Positions in database.records, as decimal strings, of loaders linked to this one;
	 * resolveEntries turns them into entryRefs once and then drops them.
	 */
	public String pendingIndexes[] = null;
	public ArrayList<JsonRecordLoader> entryRefs = null;

	/**
	 * Continuation flag of the last decoded reply; the decoders compare it with 1 to keep a
	 * continuation pending.
	 */
	public byte lastFlag = '0';

	public RecordSetHandler(Table db) {
		super();
		database = db;
		dataSource = null;
		padded = false;
		// initRecord must run here so that request exists before linkFields or any send writes to
		// it.
		initRecord();
	}

	@Override
	public void release() {
		super.release();
		pendingIndexes = null;
		if (request != null) {
			request.body = null;
			request.callback = null;
			request.context = null;
			request.trCode = null;
			request = null;
		}
		if (entryRefs != null) {
			entryRefs.clear();
			entryRefs = null;
		}
	}

	public void initRecord() {
		request = new Request();
		request.callback = this;
	}

	@Override
	public void linkFields() {
		// Runs after super.linkFields so the schema is populated; a format not listed below leaves
		// formatType as it was, and onPacket decodes only formatTypes 0, 3 and 11.
		super.linkFields();
		request.trCode = schema.serviceName;
		request.kind = (byte)schema.kind;
		request.encFieldCount = schema.encCount;
		request.encFields = schema.layoutEntries;
		request.targetId = schema.targetId;
		String code = schema.format;
		if (code.equals(".Func")) {
			request.formatType = 0;
		} else if (code.equals(".SFID")) {
			request.formatType = 1;
		} else if (code.equals(".TFID")) {
			request.formatType = 2;
		} else if (code.equals(".Block")) {
			request.formatType = 3;
		} else if (code.equals(".Tab")) {
			request.formatType = 4;
		} else if (code.equals(".Feed")) {
			request.formatType = 20;
		} else if (code.equals(".Push")) {
			request.formatType = 21;
		} else if (code.equals(".XMF")) {
			request.formatType = 6;
		} else if (code.equals(".XMFTR")) {
			request.formatType = 7;
		} else if (code.equals(".XTRTAB")) {
			request.formatType = 8;
		} else if (code.equals(".XSTRUCT")) {
			request.formatType = 9;
		} else if (code.equals(".Json")) {
			request.formatType = 10;
		} else if (code.equals(".WSKJson")) {
			request.formatType = 11;
		} else if (code.equals(".WSKJsonFeed")) {
			request.formatType = 12;
		}
		if (schema.encrypted)
		{
			// Bit 4 of options (0x10, the encrypted body) mirrors schema.encrypted.
			request.options &= (byte)~(1 << 4);
			request.options |= (1 << 4);
		}
		else
		{
			request.options &= (byte)~(1 << 4);
		}
		request.setActive(schema.active);		
		// Each page mode only sets its own bits: mode 1 sets bit 3 (0x08), mode 2 sets 0x12, and
		// only other modes clear both.
		switch (schema.pageMode) {
		case 1:
			request.signFlags |= (1 << 3);
			break;
		case 2:
			request.signFlags |= 0x12;
			break;
		default:
			request.signFlags &= (byte)~(1 << 3);
			request.signFlags &= (byte)~(0x12);
			break;
		}
	}

	// 레코드셋 자체에 기록재된 필드값들을 제거한다
	// 필드 레코드값을 제거하지 않으면 다음번에 레코드를 전송할때 누적되기 때문에 중복전송에 주의한다
	public void releaseEntries() {
		for (int i = 0, count = keyFields.size(); i < count; i++) {
			Field field = keyFields.get(i);
			field.reset();
			field.clearValues();
			field.subscribers.clear();
		}
	}

	/**
	 * Returns -1 here; the send methods store the result in lastSeq and treat a negative value as
	 * not dispatched, so pendingCount is not raised.
	 */
	public int onRecord(Request r) {
		return -1;
	}

	// 전송시 적용되는 규칙은 다음과 같다.
	// 		레코드셋에 기록된 필드값 기준으로 전송한다.
	// 전송시 레코드셋은 삭제되지 않는다.
	// 필드에 기록된 레코드값은 삭제한다.
	public int sendPacket() {
		// Returns -1 when a key field hook rejects or no body could be built, -99 when isValid
		// fails, -2 on any exception, otherwise onRecord's result.
		try {
			resending = false;
			lastCode = "";
			message = "";
			// Linked loaders rebuild their payloads before this send fills its own values.
			cancelPending();
			loaded = false;
			fillValues(false);
			if (!checkEntries())
				return -1;
			if (!isValid()) {
				return -99;
			}
			applyAllEntries();
			// A KEY_ENC_CNT header, when present, overrides the encrypted field count copied from
			// the schema in linkFields.
			HeaderField encField = request.headers.get("KEY_ENC_CNT");
			if (encField != null) {
				request.encFieldCount = TextFormatter.parseInt(encField.getString());
			}
			if (schema.dynamicLayout) {
				request.encFields = schema.layoutEntries;
			}
			byte[] raw = null;
			raw = super.buildRecordBytes();
			flushEntries(true);
			// With no key fields a null body is accepted and sent as is; otherwise a null build
			// aborts the send.
			if (keyFields.size() == 0) {
			} else if (raw == null) {
				return -1;
			} 
			request.body = raw;
			// queryType 0 and empty nextKeys mark a first request rather than a continuation.
			request.queryType = Byte.parseByte("0");
			byte[] payload = "".getBytes();
			request.nextKeys = payload;
			// Headers queued on the schema go out with this request only, since the queue is
			// cleared right after.
			if (schema.pendingHeaders.size() > 0) {
				Set<String> keys = schema.pendingHeaders.keySet();
				for (String key : keys) {
					HeaderField v = schema.pendingHeaders.get(key);
					request.headers.put(key, v);
				}
			}
			schema.pendingHeaders.clear();
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}
		lastSeq = onRecord(request);
		// The encrypted layout is per send, so its count and entries are cleared once onRecord has
		// taken the request.
		schema.encCount = 0;
		schema.layoutEntries.clear();
		// A negative result means nothing was dispatched, so all fields are applied with op 2 at
		// once and pendingCount stays as it was.
		if (lastSeq >= 0) {
			pendingCount++;
		} else {
			applyAll();
		}
		return lastSeq;
	}

	/**
	 * Lays the key fields out end to end for a dynamic layout. For example, with unitSize 10, a
	 * plain field gets offset 0 and a following repeating field with count 3 gets rows at 10, 20
	 * and 30, so the next field starts at 40. With no key fields the schema is reset instead.
	 */
	public void applyAllEntries() {
		if (!schema.dynamicLayout)
			return;
		if (keyFields.size() > 0) {
			int offset = 0;
			for (int i = 0, count = keyFields.size(); i < count; i++) {
				Field field = keyFields.get(i);
				FieldDefinition fd = null;
				if (field == null)
					continue;
				fd = field.definition;
				// repeating block: one offset per row
				if ((fd.flags & 4) != 0) {
					for (int j = 0, countJ = field.count; j < countJ; j++) {
						field.definition.setOffset(offset, j);
						offset += field.definition.unitSize;
					}
				} else {
					fd.setOffset(offset, 0);
					offset += field.definition.unitSize;
				}
			}
		} else {
			schema.reset();
		}
	}

	/**
	 * Fetches the next part of a reply that reported more data, sending the saved payload keys
	 * with queryType 1. Unlike sendPacket, it also rejects an empty body, and a failed dispatch
	 * neither applies the fields nor clears the encrypted layout.
	 */
	public int resendPacket() {
		if (!requestPending) {
			return -1;
		}
		try {
			resending = true;
			payloadType = Byte.parseByte("1");
			fillValues(true);
			if (!checkEntries())
				return -1;
			if (!isValid()) {
				return -99;
			}
			// A loaded flag already set at this point aborts the resend and is cleared for the
			// next attempt.
			if (loaded) {
				loaded = false;
				return -1;
			}

			schema.reset();
			if (schema.dynamicLayout)
				request.encFields = schema.layoutEntries;
			byte[] raw = null;
			raw = super.buildRecordBytes();
			flushEntries(true);
			if (keyFields.size() == 0) {
			} else if (raw == null) {
				return -1;
			} else if (raw.length == 0) {
				return -1;
			}
			request.body = raw;
			request.queryType = payloadType;
			request.nextKeys = payload;
			if (schema.pendingHeaders.size() > 0) {
				Set<String> keys = schema.pendingHeaders.keySet();
				for (String key : keys) {
					HeaderField v = schema.pendingHeaders.get(key);
					request.headers.put(key, v);
				}
			}
			schema.pendingHeaders.clear();
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}
		lastSeq = onRecord(request);
		if (lastSeq >= 0)
			pendingCount++;
		return lastSeq;
	}
	
	/**
	 * Stops at the first key field whose hooks reject; all fields share one ValidationState, so
	 * hooks can see state left by earlier fields.
	 */
	public boolean checkEntries() {
		ValidationState vs = new ValidationState();
		boolean legacy = schema.legacy;
		boolean omitted = schema.omitted;
		for (int i = 0, count = keyFields.size(); i < count; i++) {
			Field field = keyFields.get(i);
			if (!validateEntry(field, vs))
				return false;
		}
		return true;
	}

	/**
	 * Sets the state's index to this field's definition index before its hooks run, and returns
	 * false at the first hook that rejects, skipping the rest.
	 */
	public boolean validateEntry(Field field, ValidationState vs) {
		FieldDefinition fd = field.definition;
		vs.index = fd.index;
		int width = fd.unitSize;
		int repeat = fd.repeat;
		int flags = fd.flags & 4;
		ArrayList<FieldHook> hooks = field.hooks;
		for (int i = 0; i < hooks.size(); i++) {
			FieldHook hook = hooks.get(i);
			if (!hook.validate(vs))
				return false;
		}
		return true;
	}

	/**
	 * Resets every value field; with keep false it then also runs each field's hooks through
	 * applyEntry with op 2. The send methods pass true.
	 */
	public void flushEntries(boolean keep)
	{
		int count = valueFields.size();
		for (int i = 0; i < count; i++) {
			Field field = valueFields.get(i);
			field.reset();
		}
		if (!keep)
		{
			for (int i = 0; i < valueFields.size(); i++) {
				Field field = valueFields.get(i);
				applyEntry(field, (byte) 2);
			}
		}
	}

	/**
	 * Runs each hook's apply with a new ValidationState per call, so no state carries between
	 * fields.
	 */
	public void applyEntry(Field field, byte op) {
		ValidationState vs = new ValidationState();
		boolean add = (field.definition.flags & 1) != 0;
		FieldDefinition fd = field.definition;
		int index = fd.index;
		int width = fd.unitSize;
		boolean legacy = verbose ? schema.legacy : false;
		boolean repeat = (fd.flags & 4) != 0;
		ArrayList<FieldHook> hooks = field.hooks;
		for (int i = 0; i < hooks.size(); i++) {
			FieldHook hook = hooks.get(i);
			hook.apply(vs);
		}
	}

	/**
	 * Indexes past the end of database.records and null entries are skipped, and a non-numeric
	 * entry throws NumberFormatException. Once entryRefs exists, later values in pendingIndexes
	 * are ignored.
	 */
	public void resolveEntries() {
		if(pendingIndexes == null) return;
		if(entryRefs != null) return;
		entryRefs = new ArrayList<JsonRecordLoader>();
    	for(int i=0, count=pendingIndexes.length; i<count; i++) {
    		int index = Integer.parseInt(pendingIndexes[i]);
    		JsonRecordLoader t = null;
    		if(database.records.size() <= index) t = null;
    		else t = database.records.get(index);
    		if(t == null) continue;
    		entryRefs.add(t);
    	}
    	pendingIndexes = null;
	}
	
	/**
	 * Each linked loader reads its records, then the key fields are cleared; with no linked
	 * loaders the key fields are left as they are.
	 */
	public void finishEntries() {
		resolveEntries();
		if(entryRefs == null) return;
    	for(int i=0, count=entryRefs.size(); i<count; i++) {
    		JsonRecordLoader t = entryRefs.get(i);
    		t.readRecords();
    	}
    	releaseEntries();
	}

	/**
	 * Makes each linked loader rebuild its payload; sendPacket calls this before every new send.
	 */
	public void cancelPending() {
		resolveEntries();
		if(entryRefs == null) return;
		int count = entryRefs.size();
    	for(int i=0; i<count; i++) {
    		JsonRecordLoader t = entryRefs.get(i);
    		t.buildPayload();
    	}
	}

	/**
	 * Applies op 2 to every field, the step taken when a send is not dispatched or an error
	 * arrives.
	 */
	public void applyAll() {
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			applyEntry(field, (byte) 2);
		}
	}

	@Override
	public void onPacket(ResponseMessage r) {
		if (this.schema == null)
			return;
		try {
			byte[] payload = r.body;
			HeaderField text = r.fields.get("recerrormsg");
			if (text != null && text.getString().trim().length() > 0)
				message = text.getString().trim();
			switch (request.formatType) {
			case 0:
				parseFixedRecords(r, payload);
				break;
			case 3:
				storeChunk(r, payload);
				break;
			case 11:
				parseJsonBytes(r);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResult(ErrorResponse r) {
		if (schema == null) return;
		if (r.slot != lastSeq)
			return;
		String code = r.errorCode.trim();
		// An empty or zero lastCode is always replaced, while a held nonzero code is replaced only
		// by another nonzero code: '0000', then '0100', then '0000' leaves '0100' and its message.
		if (lastCode == null || lastCode.length() == 0 || Integer.valueOf(lastCode) == 0) {
			message = r.errorMessage.trim();
			lastCode = code;
		} else {
			if (code == null || code.length() == 0 || Integer.valueOf(code) == 0)
				return;
			message = r.errorMessage.trim();
			lastCode = r.errorCode.trim();
		}
		// For schema kind 0, messages starting with the listed completion or in-progress phrases
		// end handling without the code being parsed.
		if (schema.kind == 0 && (message.startsWith("조회완료") || message.startsWith("조회 완료") || message.startsWith("처리중"))) {
		} else {
			int errcode = 0;
			try {
				errcode = Integer.parseInt(lastCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (request.kind == 'B' && errcode == 136) {
				return;
			}
			if (errcode > 0 && !request.quiet) {
				String msg = String.format("%s", message);
			}
		}
	}

	@Override
	public void onError(ErrorResponse r) {
		applyAll();
		decrementPending();
		if (r.slot != lastSeq) {
			return;
		}
		message = r.errorMessage;
		lastCode = r.errorCode;
		if (database != null && database.errorListener != null) {
			database.errorListener.onError(lastCode);
		}
	}

	@Override
	public void onStatus(ErrorResponse r) {
		decrementPending();
		if (r.slot != lastSeq) {
			return;
		}
		message = r.errorMessage;
		lastCode = r.errorCode;
		if (database != null && database.statusListener != null) {
			database.statusListener.onStatus(lastCode);
		}
	}

	@Override
	public void onAck(int seq) {
		if (schema == null)
			return;
		if (seq != lastSeq) {
			decrementPending();
			return;
		}
		// loaded is cleared before calling ackListener, so a true value afterward means something
		// during that call set it; the ack then counts as handled, pendingCount is lowered and
		// neither resultListener nor finishEntries runs.
		if (schema.notifyAck) {
			loaded = false;
			if (database != null && database.ackListener != null) {
				database.ackListener
						.onAck(lastSeq);
			}
			if (loaded) {
				loaded = false;
				decrementPending();
				return;
			}
			// Otherwise every field is applied with op 0 before the result is reported.
			for (int i = 0; i < fields.size(); i++) {
				Field field = fields.get(i);
				applyEntry(field, (byte) 0);
			}
		}
		if (database != null && database.resultListener != null) {
			database.resultListener
					.report(tableName, lastSeq);
		}
		decrementPending();
		finishEntries();
	}

	@Override
	public void onTimeout(int seq) {
		// Timeouts are not matched against lastSeq: each lowers pendingCount and is passed on with
		// its own seq.
		decrementPending();
		if (database != null && database.timeoutListener != null) {
			database.timeoutListener.onTimeout(seq);
		}
	}

	/**
	 * A freshly loaded layout starts with no page pending and no request sent.
	 */
	public void completeLoad() {
		requestPending = false;
		payload = null;
		lastSeq = -1;
		pendingCount = 0;
	}

	public void decrementPending() {
		// Floors the count at zero, so an error and then a timeout for the same send take a count
		// of 1 to 0, not -1.
		if (--pendingCount < 0)
			pendingCount = 0;
	}

	@Override
	public byte[] buildRecordBytes() {
		return super.buildRecordBytes();
	}

	/**
	 * Builds the body as a JSON array holding one object per key field, keyed by the definition
	 * name. A plain field maps to one object of its row 0 columns, a repeating field (flag 4) to
	 * an array of f.count row objects. Types 0 and 1 become strings, 4 and 5 doubles and 8 ints,
	 * an empty number is written as 0, and other types are left out. A plain field in with string
	 * column code "A1" and type 8 column qty "5" yields [{"in":{"code":"A1","qty":5}}]. Returns
	 * null on JSONException; a non-numeric number throws NumberFormatException to the caller.
	 */
	@Override
	public byte[] encodeRaw() {
		try {
			JSONArray root = new JSONArray();
			JSONObject array = null;
			for (int i=0; i<keyFields.size(); i++) {
				array = new JSONObject();
				Field f = (Field)keyFields.get(i);
				FieldDefinition fd = f.definition;
				int rcount = f.count;
				if((fd.flags & 4) == 0) {
					JSONObject child = new JSONObject();
					for(int j=0; j<fd.columnCount; j++) {
						Column c = fd.column(j);
						if(c.type == 0 || c.type == 1) {
							String value = f.valueAt(c, 0);
							child.put(c.name, (value));
						}
						else if(c.type == 4 || c.type == 5) {
							String value = f.valueAt(c, 0);
							if(!value.isEmpty()) 
								child.put(c.name, Double.parseDouble(value));
							else 
								child.put(c.name, 0);
						}
						else if(c.type == 8) {
							String value = f.valueAt(c, 0);
							if(!value.isEmpty())
								child.put(c.name, Integer.parseInt(value));
							else
								child.put(c.name, Integer.parseInt("0"));
						}
					}
					array.put(fd.name, child);
				}
				else {
					JSONArray rarray = new JSONArray();
					for(int j=0; j<rcount; j++) {
						JSONObject child = new JSONObject();
						for(int k=0; k<fd.columnCount; k++) {
							Column c = fd.column(k);
							String value = TextCodec.emptyResult;
							if(c.type == 0 || c.type == 1) {
								value = f.valueAt(c, j);
								// In repeating rows an empty string column is left out, and a row
								// with no remaining properties is dropped from the array.
								if(value != null && value.length() > 0)   
								child.put(c.name, value);
							}
							else if(c.type == 4 || c.type == 5) {
								value = f.valueAt(c, j);
								if(!value.isEmpty())
									child.put(c.name, Double.parseDouble(value));
								else 
									child.put(c.name, Double.parseDouble("0"));
							}
							else if(c.type == 8) {
								value = f.valueAt(c, j);
								if(!value.isEmpty())
									child.put(c.name, Integer.parseInt(value));
								else
									child.put(c.name, Integer.parseInt("0"));	
							}
						}
						if(child.length() > 0) 
							rarray.put(child);
					}
					array.put(fd.name, rarray);
				}
				root.put(array);
			}
			// getBytes uses the platform default charset.
			String json = root.toString();
			return json.getBytes();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decodes a JSON object reply into the fixed-width bytes the fields hold, rewriting each
	 * definition's column lengths, offsets and width to fit the data. Fields with flag 1 are
	 * skipped, and a field whose name is missing or maps to the wrong JSON type keeps its old
	 * data. An empty body returns at once; any exception is printed and stops decoding of the
	 * remaining fields.
	 */
	public void parseJsonBytes(ResponseMessage m) {
		byte[] raws = m.body;
		byte[] subraws = null;
		try {
			if (raws.length == 0)
				return;
			JSONObject root = new JSONObject(new String(raws));
			Field field = null;
			int count = fields.size();
			for (int i = 0; i < count; i++) {
				field = fields.get(i);
				FieldDefinition fd = field.definition;
				if ((fd.flags & 1) != 0)
					continue;
				if ((fd.flags & 4) != 0) {
					Object node = root.opt(fd.name);
					if (node == null)
						continue;
					if (!(node instanceof JSONArray))
						continue;
					JSONArray array = root.getJSONArray(fd.name);
					if (array == null)
						continue;
					int fcount = array.length();
					int ccount = fd.computeColumns();
					int offset = 0, totalWidth = 0;
					byte[][][] rawfields = new byte[fcount][][];
					// Pass one turns each row into per-column byte arrays and widens each column
					// to the longest value seen so far; a column never gets narrower than its
					// current length.
					for (int j = 0; j < fcount; j++) {
						rawfields[j] = new byte[ccount][];
						int rowWidth = 0;
						offset = 0;
						JSONObject sub = array.getJSONObject(j);
						for (int k = 0; k < ccount; k++) {
							Column c = fd.column(k);
							if (c == null)
								continue;
							Object o = null;
							String s = "";
							switch (c.type) {
							case 8:
								o = sub.opt(c.name);
								// Type 8 takes only integral JSON numbers; anything else,
								// including a missing key, becomes "0".
								if (o instanceof Integer || o instanceof Long)
									s = String.format("%d", sub.getLong(c.name));
								else
									s = "0";
								break;
							case 4:
							case 5:
								o = sub.opt(c.name);
								if (o instanceof Number) {
									// Numbers are written with %f, six decimals, so 1.5 becomes
									// 1.500000; a non-number becomes zero padded to c.decimals
									// places, such as 0.00 for 2.
									s = String.format("%f", sub.getDouble(c.name));
								} else {
									if (c.decimals > 0) {
										String zeros = String.format("%0" + c.decimals + "d", 0);
										s = String.format("0.%s", zeros);
									} else {
										s = "0";
									}
								}
								break;
							case 0:
							case 1:
								o = sub.opt(c.name);
								// Strings are taken as is and numbers formatted; any other value,
								// or a missing key, leaves an empty string.
								if (o instanceof String) {
									s = (String) o;
								} else if (o instanceof Integer) {
									s = String.format("%d", sub.getInt(c.name));
								} else if (o instanceof Float || o instanceof Double) {
									s = String.format("%f", sub.getDouble(c.name));
								} else if (o instanceof Long) {
									s = String.format("%d", sub.getLong(c.name));
								}
								break;
							}
							c.length = Math.max(s.getBytes().length, c.length);
							// Offsets written while handling the last row match the packing below,
							// because by then every earlier column has its final length.
							c.offset = offset;
							rawfields[j][k] = new byte[c.length];
							System.arraycopy(s.getBytes("EUC-KR"), 0, rawfields[j][k], 0,
									s.getBytes("EUC-KR").length);
							offset += c.length;
							rowWidth += c.length;
						}
						totalWidth = Math.max(rowWidth, totalWidth);
					}
					fd.setWidth(totalWidth);
					field.bind(fd);
					fields.set(i, field); // copy binded field
					subraws = new byte[fcount * totalWidth];
					offset = 0;
					// Pass two packs rows at the final widths, and a value shorter than its column
					// is followed by zero bytes: values AB and ABCD in one column give width 4,
					// and row 0 holds A, B, 0, 0.
					for (int j = 0; j < fcount; j++) {
						byte[] row = new byte[totalWidth];
						offset = 0;
						for (int k = 0; k < ccount; k++) {
							Column c = fd.column(k);
							System.arraycopy(rawfields[j][k], 0, row, offset, rawfields[j][k].length);
							offset += c.length;
							rawfields[j][k] = null;
						}
						System.arraycopy(row, 0, subraws, j * totalWidth, totalWidth);
						rawfields[j] = null;
					}
					field.fill(subraws, 0, subraws.length); // copy fixed record
															// into buffer
					field.setCount(fcount);

				} else {
					// A plain field takes each column's length exactly from its value, and a
					// non-number for types 4 and 5 becomes 0 without decimals.
					Object node = root.opt(fd.name);
					if (node == null)
						continue;
					if (!(node instanceof JSONObject))
						continue;
					JSONObject sub = root.getJSONObject(fd.name);
					if (sub == null)
						continue;
					int ccount = fd.computeColumns();
					int offset = 0, totalWidth = 0;
					byte[][] rawfields = new byte[ccount][];
					for (int k = 0; k < ccount; k++) {
						Column c = fd.column(k);
						if (c == null)
							continue;
						Object o = null;
						String s = "";
						switch (c.type) {
						case 8:
							o = sub.opt(c.name);
							if (o instanceof Integer || o instanceof Long)
								s = String.format("%d", sub.getLong(c.name));
							else
								s = "0";
							break;
						case 4:
						case 5:
							o = sub.opt(c.name);
							if (o instanceof Number)
								s = String.format("%f", sub.getDouble(c.name));
							else
								s = "0";
							break;
						case 0:
						case 1:
							o = sub.opt(c.name);
							if (o instanceof String) {
								s = (String) o;
							} else if (o instanceof Integer) {
								s = String.format("%d", sub.getInt(c.name));
							} else if (o instanceof Float || o instanceof Double) {
								s = String.format("%f", sub.getDouble(c.name));
							} else if (o instanceof Long) {
								s = String.format("%d", sub.getLong(c.name));
							}
							break;
						}
						c.length = s.getBytes().length;
						c.offset = offset;
						rawfields[k] = new byte[s.getBytes().length];
						System.arraycopy(s.getBytes("EUC-KR"), 0, rawfields[k], 0, s.getBytes("EUC-KR").length);
						offset += c.length;
						totalWidth += c.length;
					}
					fd.setWidth(totalWidth);
					field.bind(fd);
					fields.set(i, field); // copy binded field
					subraws = new byte[totalWidth];
					offset = 0;
					for (int k = 0; k < ccount; k++) {
						Column c = fd.column(k);
						System.arraycopy(rawfields[k], 0, subraws, offset, rawfields[k].length);
						offset += rawfields[k].length;
						rawfields[k] = null;
					}
					field.fill(subraws, 0, subraws.length); // copy fixed record
															// into buffer
				}
			}
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the body once, giving each field without flag 1 the next bytes in order, so offset and
	 * the remaining length lengthFrom are shared across fields. The loop stops once lengthFrom
	 * goes negative. Afterwards the continuation state is recorded, and the decoded fields are
	 * applied and reported unless ackListener took over.
	 */
	public final void parseFixedRecords(ResponseMessage m, byte[] raws) {
		int ccount = 0;
		int offset = 0;
		int lengthFrom = m.body.length;
		int count = fields.size();
		for (int i = 0; i < count; i++) {
			Field field = fields.get(i);
			FieldDefinition fd = field.definition;
			if ((fd.flags & 1) != 0)
				continue;
			if ((fd.flags & 4) != 0) {
				String value = "0";
				int count_field = 0;
				try {
					// refType 1 divides the bytes still left by the row size, so 100 left with
					// 20-byte rows gives 5. refType 2 reads row 0 of the field and column whose
					// indexes are refKey's second and third comma-separated parts. Any other
					// refType reads a countWidth-byte prefix at the current offset.
					switch (fd.refType) {
					case 1:
						value = Integer.toString(lengthFrom / field.size());
						count_field = 0;
						break;
					case 2:
						String[] source = fd.refKey.split(",");
						if (source.length < 3)
							break;
						int fieldIndex = Integer.parseInt(source[1]);
						Field fref = null;
						try {
							fref = fields.get(fieldIndex);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						if (fref == null)
							break;
						Column c = null;
						try {
							int colIndex = Integer.parseInt(source[2]);
							c = fref.definition.column(colIndex);
							if (c != null) {
								value = fref.textAt(c, 0);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						count_field = 0;
						break;
					default:
						if (schema.countWidth <= lengthFrom) {
							value = ((new String(raws, offset, schema.countWidth, "EUC-KR")).trim());
							count_field = schema.countWidth;
						} else {
							// Even with fewer bytes left than countWidth, the full width is
							// consumed below, which makes lengthFrom negative and ends the loop.
							value = ((new String(raws, offset, lengthFrom, "EUC-KR")).trim());
							count_field = schema.countWidth;
						}
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A non-numeric or negative count means 0 rows; a fractional one is truncated.
				if (TextFormatter.isNumeric(value)) {
					ccount = (int) Double.parseDouble(value);
				} else {
					ccount = 0;
				}
				if (ccount < 0)
					ccount = 0;
				int rowSize = field.size();
				offset += count_field; // consume table length word
				lengthFrom -= count_field;
				if (lengthFrom < 0)
					break;
				// The count is capped by whole rows that fit: a count of 5 with 20-byte rows and
				// 70 bytes left becomes 3, a requestedSize of 60.
				int available = raws == null ? 0 : Math.max(0, Math.min(lengthFrom, raws.length - offset));
				if (rowSize > 0 && ccount > available / rowSize)
					ccount = available / rowSize;
				int requestedSize = rowSize * ccount;

				// With request.preserve set, rows go into field.buffer directly; the buffer is
				// reallocated only when it holds fewer rows than needed, otherwise reused, and
				// count becomes the number of rows copied.
				if (request.preserve) {
					if (requestedSize == 0) {
						field.count = 0;
					} else {
						int ccount_field = requestedSize / field.definition.unitSize;
						int rsize = ccount_field * field.definition.unitSize;

						if (field.buffer == null || field.bufferRows < ccount_field) {
							if (field.buffer != null)
								Arrays.fill(field.buffer, (byte) ' ');
							field.buffer = new byte[rsize];
							field.bufferRows = ccount_field;
						}

						byte[] rows = new byte[rsize];
						System.arraycopy(raws, offset, rows, 0, Math.min(rsize, requestedSize));
						// rows are stored in reverse order
						for (int j = 0; j < ccount_field; j++) {
							// Buffer row j takes input row count-1-j, so input rows A, B, C become
							// C, B, A.
							System.arraycopy(rows, rsize - (j + 1) * field.definition.unitSize, field.buffer,
									(j) * field.definition.unitSize, field.definition.unitSize);
						}
						field.count = ccount_field;
					}
				} else {
					field.fill(raws, offset, requestedSize);
				}
				// From here ccount holds bytes, not rows, so the shared offset advances past the
				// rows consumed.
				ccount = requestedSize;
			} else {
				int requestedSize = field.size();
				// Flag 8 multiplies a plain field's size by repeat; the fill is cut to the bytes
				// left, but offset still advances by the full size.
				if ((field.definition.flags & 8) != 0)
					requestedSize *= field.definition.repeat;
				field.fill(raws, offset, Math.min(lengthFrom, requestedSize));
				ccount = requestedSize;
			}
			offset += ccount;
			if ((lengthFrom -= ccount) < 0) {
				break;
			}
			// lastFlag is set only for fields that reach this point, so skipped fields or an early
			// break leave an earlier reply's flag.
			lastFlag = m.nextFlag;
		}
		
		// set pending if request is not complete
		if (m.nextFlag != Byte.parseByte("0")) {
			// A nonzero nextFlag saves this reply's keys for resendPacket; the next branch keeps a
			// continuation when lastFlag still holds 1 for the current slot.
			requestPending = true;
			payloadType = m.nextFlag;
			payload = m.nextKeys;
		} else if(lastSeq == m.slot && lastFlag == Byte.parseByte("1")) {
			requestPending = true;
			payloadType = m.nextFlag;
			payload = m.nextKeys;
		} else {
			requestPending = false;
		}
		
		loaded = false;
		// requestPending is set again from nextFlag alone, so only a flag of 1 leaves it true; the
		// block above still decides whether payload and payloadType take this reply's values.
		if (m.nextFlag == Byte.parseByte("1")) {
			requestPending = true;
		} else {
			requestPending = false;
		}
		// loaded is cleared before calling ackListener, so a true value afterward means that call
		// took over: nothing is applied, pendingCount is not lowered and nothing is reported.
		if (database != null && database.ackListener != null) {
			database.ackListener
					.onAck(lastSeq);
		}
		if (loaded) {
			loaded = false;
			return;
		}
		if (dirty)
			applyAll();
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			applyEntry(field, (byte) 0);
		}
		decrementPending();
		// Only the reply for the latest send is reported and finishes the linked loaders.
		if (m.slot == lastSeq) {
			if (database != null && database.resultListener != null) {
				database.resultListener
						.report(tableName, m.slot);
			}
			finishEntries();
		}
	}
	
	/**
	 * Copies the whole body, from its start, into the single field named by schema.valueName, and
	 * does nothing without a name map or such a field. Continuation keys are saved as in
	 * parseFixedRecords, but requestPending keeps the outcome of that choice, and lastFlag is
	 * updated afterward.
	 */
	public final void storeChunk(ResponseMessage m, byte[] raws) {
        int requestedSize = m.body.length;
        if(fieldsByName == null) return;
        Field f = fieldsByName.get(schema.valueName);
        if(f == null) return;
        f.fill(raws, 0, requestedSize);
        if(m.nextFlag != Byte.parseByte("0")) {
			requestPending = true;
			payloadType = m.nextFlag;
			payload = m.nextKeys;
		} else if(lastSeq == m.slot && lastFlag == Byte.parseByte("1")) {
			requestPending = true;
			payloadType = m.nextFlag;
			payload = m.nextKeys;
		} else {
			requestPending = false;
		}
		lastFlag = m.nextFlag;
    }
}
