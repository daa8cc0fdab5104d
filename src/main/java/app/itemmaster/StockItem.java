package app.itemmaster;

/**
 * A plain item of the item master, as the loaders of ItemCache create it.
 */
public class StockItem extends app.openapi.core.data.item.CodeItem {
}
