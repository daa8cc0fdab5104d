/*
 * Wraps a message's payload for sending and converts between a field map and JSON. toChunks copies
 * the first result.length bytes of a PacketResult into a single chunk. toJson builds a JSONObject
 * from the public fields map. transposeJson turns an array of row objects into one object of
 * column arrays.
 */
package app.json;

import app.data.model.PacketResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMessage extends BaseMessage {
    public interface Listener {
    }

    public Listener listener = null;
    /**
     * These entries are copied into the JSONObject by toJson. HashMap iteration order, not
     * insertion order, decides the put order.
     */
    public HashMap<String, Object> fields = new HashMap<String, Object>();

    public boolean valid = false;
    public String message = "";
    public int code = 0;

    /**
     * Always returns a one-element list, so the payload is never split, whatever its length.
     * Copying into a fresh array of result.length bytes drops any spare room in result.data past
     * that length. If length exceeds result.data's size, arraycopy throws.
     */
    @Override
    public ArrayList<byte[]> toChunks(PacketResult result) {

        ArrayList<byte[]> chunks = new ArrayList<byte[]>();

        byte[] data = new byte[result.length];
        System.arraycopy(result.data, 0, data, 0, data.length);

        chunks.add(data);

        return chunks;
    }

    public JSONObject toJson() {
        JSONObject obj = null;

        obj = new JSONObject();
        // A value the JSON library rejects, such as a non-finite double, is logged and skipped, so
        // the returned object can hold fewer keys than fields.
        for (Map.Entry<String, Object> entry: fields.entrySet())  {
            try {
                obj.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return obj;
    }

    /**
     * Example: [{"a":1,"b":2},{"a":3}] becomes {"a":[1,3],"b":[2]}. A key missing from a row
     * leaves that column shorter, so positions across columns no longer line up. Input that is not
     * a JSONArray yields an empty object.
     */
    public final JSONObject transposeJson(Object txObj) {
        JSONObject tObj = new JSONObject();
        if (txObj instanceof JSONArray) {
            JSONArray aObj = (JSONArray)txObj;
            try {
                JSONObject jObj;
                HashMap<String, JSONArray> oMap = new HashMap<String, JSONArray>();
                for (int i = 0 ;  i < aObj.length() ; i++) {
                    jObj = (JSONObject)aObj.get(i);
                    Iterator<String> keys = jObj.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        JSONArray vArray = oMap.get(key);
                        if (vArray == null) {
                            vArray = new JSONArray();
                            oMap.put(key, vArray);
                        }
                        vArray.put(jObj.get(key));
                    }
                }

                // Columns are copied into the result only after every row is read. A JSONException
                // while reading rows therefore leaves the returned object empty.
                Set<String> keySet = oMap.keySet();
                for (String key : keySet) {
                    tObj.putOpt(key, oMap.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tObj;
    }

}
