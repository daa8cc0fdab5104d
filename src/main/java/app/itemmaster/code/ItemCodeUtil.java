package app.itemmaster.code;

import app.itemmaster.ItemCache;
import app.openapi.core.data.item.BaseItem;

/**
 * Tells exchange-listed items from the over-the-counter market (K-OTC), whose real-time data
 * comes under other codes.
 */
public class ItemCodeUtil {

    /** False for a K-OTC item; codes that the item master does not know count as listed. */
    public static boolean isListed(String code) {
        BaseItem item = ItemCache.getCodeItem(code);
        return item == null || item.getType() != 'H';
    }
}
