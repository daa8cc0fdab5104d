package app.cache.store;

/**
 * One line of a cached files index, "fileName|path|md5": a file of the cache, its folder, and
 * the upper-case hex MD5 that it must have. checked is set once the file has been verified.
 */
public class CacheEntry {

    public String fileName;
    public String path;
    public String md5;
    public boolean checked;

    /** False for a line without the three fields. */
    public boolean parse(String line) {
        String[] fields = line.split("\\|");
        if (fields.length < 3) {
            return false;
        }
        fileName = fields[0].trim();
        path = fields[1].trim();
        md5 = fields[2].trim().toUpperCase();
        checked = false;
        return true;
    }
}
