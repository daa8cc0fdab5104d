/*
 * Reads a text map file into a Schema, turns its definitions into Field objects, and writes the
 * key fields out as one record. load clears the previous schema and fields, then calls loadFrom,
 * which opens the file through StoragePaths and has parseStream fill fieldDefinitions, keyDefs and
 * valueDefs. Next, linkFields creates one Field per definition and sorts the fields into keyFields
 * and valueFields. After that, fillValues copies referenced or literal values into the key fields,
 * and buildRecordBytes encodes them in the layout named by schema.format. The lists, schema and
 * database link are shared state that release drops.
 */
package app.data.map;

import android.content.Context;

import app.data.engine.source.RecordSource;
import app.storage.StoragePaths;
import app.asset.util.AssetUtil;
import app.storage.TextFormatter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataMapLoader {
	
	/**
	 * Set from the header line that parseStream reads; stays empty until a file with a header is
	 * loaded.
	 */
	public String tableName = "";
	/**
	 * Its handlers list is indexed by the first element of a reference path in fillValues.
	 */
	public Table database;
	public RecordSource dataSource;
	public Schema schema;
	public List<Field> fields;
	public List<Field> keyFields;
	public List<Field> valueFields;
	public Map<String, Field> fieldsByName;
	public boolean loaded = false;
	/**
	 * When true, buildRecordBytes writes no count prefix before repeated key fields.
	 */
	public boolean padded = false;
	/**
	 * Cache for findField: a repeat lookup of the same name returns this without touching the map.
	 */
	public Field lastField = null;

	public DataMapLoader() {
		fields = new ArrayList<Field>();
		fieldsByName = new HashMap<String, Field>();
	}

	/**
	 * Calls release on every Field before the lists are emptied and set to null, then drops the
	 * schema and the database and source links.
	 */
	public void release() {
		schema = null;
		if (fields != null) {
			for(int i=0; i<fields.size(); i++) {
				fields.get(i).release();
			}
			fields.clear();
			fields = null;
		}
		if (fieldsByName != null) {
			fieldsByName.clear();
			fieldsByName = null;
		}
		if (keyFields != null) {
			keyFields.clear();
			keyFields = null;
		}
		if (valueFields != null) {
			valueFields.clear();
			valueFields = null;
		}
		database = null;
		dataSource = null;
	}

	public Field findField(String fieldname) {
		try {
			// The map is read only when the name differs from the cached field's. A null name is
			// looked up as a null key. Once release has nulled the map, a lookup of another name
			// ends in the catch and returns null.
			if (lastField == null || lastField.name == null || fieldname == null || !lastField.name.equals(fieldname)) {
				lastField = fieldsByName.get(fieldname);
			}
			return lastField;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public Field createField() {
		return new Field();
	}

	/**
	 * Needs schema.fieldDefinitions from a completed parse. It appends to fields, so load empties
	 * the lists first. Two definitions with one name share a single map entry, the later winning,
	 * while both stay in fields.
	 */
	public void linkFields() {
		
		if (keyFields == null) {
			keyFields = new ArrayList<Field>();
		}
		if (valueFields == null) {
			valueFields = new ArrayList<Field>();
		}
		int fieldcount = schema.fieldDefinitions.size();
		for (int i = 0; i < fieldcount; i++) {
			Field field = createField();
			field.bind(schema.fieldDefinitions.get(i));
			fields.add(field);
			fieldsByName.put(field.name, field);
		}

		// A field whose name matches a key definition goes to keyFields, otherwise to valueFields
		// if a value definition matches. A name in both lists counts as a key only, and a name in
		// neither stays only in fields.
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			boolean processed = false;
			if (schema.keyDefs != null) {
				for (int j = 0; j < schema.keyDefs.size(); j++) {
					FieldDefinition fielddef = schema.keyDefs.get(j);
					if (field.name.equals(fielddef.name)) {
						keyFields.add(field);
						processed = true;
						break;
					}
				}
			}
			if (!processed) {
				for (int j = 0; j < schema.valueDefs.size(); j++) {
					FieldDefinition fielddef = schema.valueDefs.get(j);
					if (field.name.equals(fielddef.name)) {
						valueFields.add(field);
						processed = true;
						break;
					}
				}
			}
		}
	}

	/**
	 * Only key fields receive values. Each reference names a column of this field, and references
	 * whose column is not found are skipped.
	 */
	public void fillValues(boolean padzeros) {
		
		for (int i = 0; i < keyFields.size(); i++) {
			Field field = keyFields.get(i);
			for (int j = 0; j < (field.refs != null ? field.refs.size() : 0); j++) {
				Field.FieldRef ref = field.refs != null ? field.refs.get(j) : null;
				Column column = field.definition.findColumn(ref.name);
				if (column == null) {
					continue;
				}
				// path holds three indexes: the handler in database.handlers, the field in that
				// handler's fields, and the column in that field's definition. Each target row up
				// to its count is copied into the same row here.
				if (ref.path != null) {
					Field targetfield = null;
					Column targetcolumn = null;
					if (database.handlers.size() > ref.path[0]) {
						DataMapLoader handler = database.handlers.get(ref.path[0]);
						// A field index outside the handler's list lands in the catch, and the
						// reference then has no effect.
						try {
							targetfield = handler.fields.get(ref.path[1]);
						}
						catch (Exception e) {
							e.printStackTrace();
							targetfield = null;
						}
					}

					targetcolumn = targetfield == null ? null : targetfield.definition.column(ref.path[2]);

					if (targetcolumn != null) {
						for (int k = 0; k < targetfield.count; k++) {
							field.setValue(column, k, targetfield.valueAt(targetcolumn, k));
						}
					}
				}
				else if (!ref.literal.equals("")) {
					// A literal starting with '@' is written only when padzeros is set: "@0005"
					// puts "0005" in row 0, otherwise row 0 gets an empty string. Other literals
					// always go to row 0, and an empty literal writes nothing.
					if (ref.literal.charAt(0) == '@') {
						if (padzeros) {
							field.setValue(column, 0, ref.literal.substring(1));
						}
						else {
							field.setValue(column, 0, "");
						}
					}
					else {
						field.setValue(column, 0, ref.literal);
					}

				}
			}
		}
	}

	public byte[] encodeRaw() {
		throw new NullPointerException();
	}
		
	
	/**
	 * The .Tab layout trims each column and ends every column with a tab. The two JSON formats go
	 * to encodeRaw, and any other format copies the key fields' buffers whole.
	 */
	public byte[] buildRecordBytes() {// 컬럼 간에 Tab 자를 붙인다.
		if (schema.format.equals(".Tab")){
			int memorysize = 0;
			byte[] tempcopy = null;
			for(int i=0; i<keyFields.size(); i++) {
				Field field = keyFields.get(i);
				FieldDefinition fielddef = field.definition;
				// Sized per row as unitSize data bytes plus one tab per column plus one more byte,
				// over field.count rows.
				memorysize += field.count * (fielddef.unitSize+fielddef.columnCount+1);
			}
			if (memorysize != 0) {
				byte[] copybuffer = new byte[memorysize];
				AssetUtil.fillBytes(copybuffer, ' ', memorysize);
				
				int bufferlocation = 0;
				for(int i=0; i<keyFields.size(); i++) {
					Field field = keyFields.get(i);
					for(int j=0; j<field.count; j++) {
						for(int k=0; k<field.definition.columnCount; k++) {
							
							byte sign = 0;
							byte zero = '0';
							
							Column column = field.definition.column(k);
							byte[] fielddata = field.buffer;
							// Row j starts unitSize*j bytes into the field's buffer, and the
							// column sits at its own offset within the row.
							int recordoffset = field.definition.unitSize * j;
							int datalen = column.length;
							int location = recordoffset + column.offset;
							int lastBlankIndex = (location + datalen) -1;
							
							// Walks back over trailing spaces, so lastBlankIndex ends on the last
							// non-space byte, or one before location when the column is all
							// spaces.
							for(int l=location + datalen -1;l>=location;l--) {
								if(fielddata[l] == 0x20) {// 공백
									lastBlankIndex--;
								}else{
									break;
								}
							}
							// Worked examples: "-0012.5 " keeps the sign, drops two zeros and the
							// trailing space, and emits "-12.5". "000.25" steps back from the
							// point and emits "0.25". "0000" keeps its last zero and emits "0".
							if(!(column.numeric == 0)){// 숫자 부분 처리.
								int fpLocation = location;
								// A leading '+' or '-' is held aside and written before the
								// trimmed digits, so zero stripping starts after it.
								if(fielddata[location] == 43 || fielddata[location] == 45){
									sign = fielddata[location];
									fpLocation++;
								}
								int digitLocation = fpLocation;
								
								if(fielddata[fpLocation] == 48) {// 맨앞이 zero
									while(fpLocation < lastBlankIndex && fielddata[fpLocation] == zero){
										fpLocation++;
									}
								}
								// The loop already keeps the last digit, so only a stop on the point steps back.
								if(fpLocation > digitLocation && fielddata[fpLocation] == 46){// 소수점 앞에는 0 하나를 남긴다
									fpLocation--;
								}
								
								datalen = lastBlankIndex - fpLocation + 1;
								location = fpLocation;
							}else{// char ,string 등등
								// Text columns keep leading spaces and lose trailing ones. An
								// all-space column gives length 0, leaving only its tab.
								datalen = lastBlankIndex - (location -1);
							}
							
							if (sign != 0) {
								copybuffer[bufferlocation] = sign;
								bufferlocation++;
								System.arraycopy(fielddata, location, copybuffer, bufferlocation, datalen);
							}
							else {
								System.arraycopy(fielddata, location, copybuffer, bufferlocation, datalen);
							}
							
							bufferlocation += datalen;
							// Tab 자 붙이는 부분
							copybuffer[bufferlocation] = 0x09;
							bufferlocation++;		
						}
					}
				}
				// The buffer is cut to the bytes written; with no rows or no columns the method
				// returns null.
				if (bufferlocation > 0) {
					tempcopy = new byte[bufferlocation];
					System.arraycopy(copybuffer, 0, tempcopy, 0, tempcopy.length);
				}
			}
			return tempcopy;
		}else if (schema.format.compareTo(".WSKJson") == 0 || schema.format.compareTo(".WSKJsonFeed") == 0) {
			return encodeRaw();
		} else {
			// Fixed-width layout: each key field contributes count * unitSize bytes from its
			// buffer, in keyFields order.
			int memorysize = 0;
			byte[] tempcopy = null;
			for (int i = 0; i < keyFields.size(); i++) {
				Field key = keyFields.get(i);
				memorysize += key.count * key.definition.unitSize;

				Field field = keyFields.get(i);
				FieldDefinition fielddef = field.definition;
				// Fields flagged 4 with refType 0 get a zero-padded count prefix of padWidth
				// digits unless padded is set. The same test guards the write below, so the space
				// reserved and the bytes written agree.
				if (padded == false && (fielddef.flags & 4) != 0 && fielddef.refType == 0) {
					memorysize += schema.padWidth;
				}
			}
			if (memorysize != 0) {
				byte[] copybuffer = new byte[memorysize];
				AssetUtil.fillBytes(copybuffer, ' ', memorysize);
				long offset = 0;
				for (int i = 0; i < keyFields.size(); i++) {
					Field field = keyFields.get(i);
					int count = field.count;
					FieldDefinition fielddef = field.definition;
					int datalen = fielddef.unitSize * count;
					byte[] fielddata = null;
					if (padded == false && (fielddef.flags & 4) != 0 && fielddef.refType == 0) {
						// With padWidth 4 and count 3 the format is "%04d" and the prefix "0003".
						String format = "%0" + String.format("%d", schema.padWidth) + "d";
						String countstring = String.format(format, count);
						System.arraycopy(countstring.getBytes(), 0, copybuffer, (int) offset, countstring.length());
						offset += countstring.length();
					}
					fielddata = field.buffer;
					// A field without a buffer leaves its area as spaces, and offset still moves
					// past it.
					if (fielddata != null) {
						System.arraycopy(fielddata, 0, copybuffer, (int) offset, datalen);
					}
					offset += datalen;
				}
				tempcopy = copybuffer;
			}
			return (tempcopy);
		}
	}

	/**
	 * Only value fields are cleared, each losing its values and its extra collection; key fields
	 * keep what fillValues put there.
	 */
	public void resetValues() {
		for (int i = 0; i < valueFields.size(); i++) {
			Field field = valueFields.get(i);
			field.reset();
			field.extra.clear();
		}
	}

	/**
	 * Tears down the previous schema's definitions, columns, indexes, key and value lists and
	 * groups before a fresh Schema replaces it.
	 */
	public boolean load(Context context, String filename) {
		if (schema != null) {
			if (schema.fieldDefinitions != null) {
				for (int i = 0; i < schema.fieldDefinitions.size(); i++) {
					FieldDefinition fielddef = schema.fieldDefinitions.get(i);
					if (fielddef.columns != null) {
						fielddef.columns.clear();
						fielddef.columns = null;
					}
					if (fielddef.columnIndex != null) {
						fielddef.columnIndex.clear();
						fielddef.columnIndex = null;
					}
				}
				schema.fieldDefinitions.clear();
				schema.fieldDefinitions = null;
			}
			if (schema.definitionsByName != null) {
				schema.definitionsByName.clear();
				schema.definitionsByName = null;
			}
			if (schema.keyDefs != null) {
				schema.keyDefs.clear();
				schema.keyDefs = null;
			}
			if (schema.valueDefs != null) {
				schema.valueDefs.clear();
				schema.valueDefs = null;
			}
			if (schema.groups != null) {
				for (int i = 0; i < schema.groups.size(); i++) {
					schema.groups.get(i).clear();
				}
				schema.groups.clear();
				schema.groups = null;
			}
		}
		// The previous map's fields go too, so that linkFields starts from empty lists.
		if (fields != null) fields.clear();
		if (fieldsByName != null) fieldsByName.clear();
		if (keyFields != null) keyFields.clear();
		if (valueFields != null) valueFields.clear();
		lastField = null;
		this.schema = new Schema(null);
		// If the file cannot be opened, the loader keeps the empty schema and empty field lists,
		// and neither linkFields nor onLoaded runs.
		if (!loadFrom(context, filename)) {
			return false;
		}
		linkFields();
		onLoaded();
		return true;
	}

	/**
	 * Empty here; load calls it once the key and value lists are built.
	 */
	public void onLoaded() {}

	public boolean isValid() {
		return true;
	}

	/**
	 * Tries the name as given, then its lower-case form. Returns false only when neither opens,
	 * and true otherwise, whatever parseStream found.
	 */
	public boolean loadFrom(Context context, String filename) {
		StoragePaths pathmgr = StoragePaths.getInstance(context);
		InputStream stream = pathmgr.openQuery(filename);
		if (stream == null) {
			String file = filename.toLowerCase();
			stream = pathmgr.openQuery(file);
		}
		if (stream == null) {
			return false;
		}
		parseStream(stream);

		try {
			stream.close();
		}
		catch (IOException e1) {
			e1.printStackTrace();
		}
		return true;
	}

	public final boolean parseStream(InputStream stream) {
		boolean parsesuccess = true;
		try {
			// The file is decoded as EUC-KR and read line by line; each line is trimmed and blank
			// ones are skipped.
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "EUC-KR"));
			String line = null;
			// The flags form a small state machine. definition turns on at BEGIN_FUNCTION_MAP,
			// parsefields holds between BEGIN_DATA_MAP and END_DATA_MAP, and parsecolumns holds
			// between begin and end. Other lines before BEGIN_FUNCTION_MAP match no branch and are
			// dropped.
			boolean gotheader = false;
			int lastdefindex = 0;
			boolean parsefields = false;
			boolean definition = false;
			boolean parsecolumns = false;
			int defindex = 0;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				
				
				if(line.toString().equals("")){
					continue;
				}
				
				
				if (line.equals("BEGIN_FUNCTION_MAP")) {
					definition = true;
					continue;
				}
				// Reading stops here, so anything after END_FUNCTION_MAP is ignored.
				if (line.equals("END_FUNCTION_MAP")) {
					break;
				}
				if (line.equals("BEGIN_DATA_MAP")) {
					parsefields = true;
					continue;
				}
				if (line.equals("END_DATA_MAP")) {
					parsefields = false;
					continue;
				}
				if (line.equals("begin")) {
					parsecolumns = true;
					continue;
				}
				// end finishes the definition parsed last, the one the preceding column lines were
				// added to.
				if (line.equals("end")) {
					parsecolumns = false;
					FieldDefinition fielddef = schema.fieldDefinitions.get(lastdefindex);
					fielddef.finish();
					continue;
				}
				// A column line is split on ';'. The first token is the column spec, rewritten by
				// formatRecord, and each later token is added as a trimmed option.
				if (definition && parsefields && parsecolumns) {
					FieldDefinition lastdef = schema.fieldDefinitions.get(lastdefindex);
					Column column = new Column();
					String[] tokens = line.split(";");
					if (tokens.length >= 1) {
						column.setSpec(formatRecord(tokens[0]));
					}
					for (int i = 1; i < tokens.length; i++) {
						column.addOption(tokens[i].trim());
					}
					lastdef.addColumn(column);
					continue;
				}
				// Any other line inside the data map but outside begin/end is a field definition;
				// its index is its position in fieldDefinitions.
				if (definition && parsefields) {
					FieldDefinition fielddef = new FieldDefinition(this.schema);
					fielddef.parseDefinition(line);
					fielddef.index = defindex;
					fielddef.visible = schema.visibleFields;
					// Visibility defaults to schema.visibleFields, but a key field (flag 1) is
					// hidden when schema.hidden is set.
					if (schema.hidden && (fielddef.flags & 1) != 0) {
						fielddef.visible = false;
					}
					if ((fielddef.flags & 4) != 0) {
						// occurs= is read only when it appears after the first character and is
						// closed by ';' with at least one character between. Values of 1 or less
						// leave occurs as it was, while "occurs=5;" sets 5.
						int occnsoffset = line.indexOf("occurs=");
						if (occnsoffset > 0) {
							int endoccnsoffset = line.indexOf(";", occnsoffset);
							if (endoccnsoffset > 0 && endoccnsoffset - (occnsoffset + 7) > 0) {
								int occns = TextFormatter.parseInt(line.substring(occnsoffset + 7, endoccnsoffset));
								if (occns > 1) {
									fielddef.occurs = occns;
								}
							}
						}
						// REC_BFID=NAME.COL points at column COL of the definition NAME found in
						// definitionsByName. When both exist, refType becomes 2 and refKey
						// "0,i,c", for example "0,1,3" for a definition at index 1 whose matching
						// column is fourth.
						int recordoffset = line.indexOf("REC_BFID=");
						if (recordoffset > 0) {
							int endrecordoffset = line.indexOf(";", recordoffset);
							if (endrecordoffset > 0 && endrecordoffset - (recordoffset + 9) > 0) {
								String keyspec = line.substring(recordoffset + 9, endrecordoffset);
								String[] parts = keyspec.split("\\.");
								if (parts.length >= 2) {
									FieldDefinition recdef = schema.definitionsByName.containsKey(parts[0]) ? schema.definitionsByName.get(parts[0]) : null;
									if (recdef != null) {
										int colindex = -1;
										for (int i = 0; i < recdef.columns.size(); i++) {
											Column column = recdef.columns.get(i);
											if (column.name.equals(parts[1])) {
												colindex = i;
												break;
											}
										}
										if (colindex >= 0) {
											fielddef.refType = 2;
											fielddef.refKey = String.format("%d,%d,%d", 0, recdef.index, colindex);
										}
									}
								}
							}
						}
					}
					lastdefindex = defindex;
					defindex++;
					schema.fieldDefinitions.add(fielddef);
					// Flag 1 puts the definition in keyDefs, and flag 2 counts only without flag
					// 1. The lists are created on first use, so each stays null when no definition
					// carries its flag.
					if ((fielddef.flags & 1) != 0) {
						if (schema.keyDefs == null) {
								schema.keyDefs = new ArrayList<FieldDefinition>();
						}
						schema.keyDefs.add(fielddef);
					}
					else if ((fielddef.flags & 2) != 0) {
						if (schema.valueDefs == null) {
							schema.valueDefs = new ArrayList<FieldDefinition>();
						}
						schema.valueDefs.add(fielddef);
					}
					continue;
				}
				// The first other line after BEGIN_FUNCTION_MAP and outside the data map is the
				// header, which sets tableName. Later lines of this kind are ignored.
				if (definition && !gotheader) {
					schema.parseHeader(line);
					tableName = schema.tableName;
					gotheader = true;
					continue;
				}
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// parsesuccess never changes, so the result is true; read errors are only printed.
		return (parsesuccess);
	}

	public final String formatRecord(String line)
	{
		String result = line;
		String[] tokens = line.split(",");
		// A record of eleven or more comma-separated tokens becomes eight: the first five
		// unchanged, then 1 or 0 for whether the eleventh is "encr", then the tenth without its
		// "clrref_" prefix (empty if the prefix is absent), then 0. For example,
		// "a,b,c,d,e,f,g,h,i,clrref_X,encr" gives "a,b,c,d,e,1,X,0". Shorter records come back
		// unchanged.
		if(tokens != null && tokens.length >= 11){
			String referencetype = tokens[10].trim();
			String datatoken = tokens[9].trim();
			String reference = "";
			int encrypted = 0;
			encrypted = referencetype.equals("encr") ? 1 : 0;
			if(datatoken.startsWith("clrref_")){
				reference = datatoken.substring(7);
			}

			Object[] newtokens = new Object[7];
			newtokens[0] = tokens[0];
			newtokens[1] = tokens[1];
			newtokens[2] = tokens[2];
			newtokens[3] = tokens[3];
			newtokens[4] = tokens[4];
			newtokens[5] = encrypted;
			newtokens[6] = reference;

			result = String.format("%s,%s,%s,%s,%s,%d,%s,0", newtokens);
		}

		return result;
	}
}
