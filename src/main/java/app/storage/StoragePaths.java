/*
 * Finds where the app's query files live on external storage and opens them, falling back to the
 * app's bundled assets. One shared instance is built from the first context passed in. It records
 * the storage state and data directory once, and openQuery reads them on every call.
 */
package app.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class StoragePaths {
    public static volatile StoragePaths instance = null;
    /**
     * Double-checked locking on a volatile field: the first caller's context builds the instance,
     * and later contexts are ignored.
     */
    public static StoragePaths getInstance(Context context) {
        if(instance == null) {
            synchronized (StoragePaths.class) {
                if(instance == null) {
                    instance = new StoragePaths(context);
                }
            }
        }
        return instance;
    }

    public final String packageName;

    public String storageState;
    public String externalDir;
    public String appDataDir;
    public Context context = null;
    public boolean mounted = false;

    public StoragePaths(Context context) {
        super();

        // keep the context
        this.context = context;

        // determine storage state
        storageState = Environment.getExternalStorageState();

        // get external dir
        externalDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

        // get package name
        packageName = this.context.getPackageName();

        // On API 28 and below the data directory is the absolute legacy path; above that it stays
        // empty and openQuery supplies the parent directory instead.
        if (Build.VERSION.SDK_INT <= 28) {
            // SDK < 29, use legacy storage
            appDataDir = externalDir + "Android/data/" + packageName + "/";
        }
        else {
            // SDK >= 29, paths are resolved against the app's external files dir
            appDataDir = "";
        }

        // Media that is mounted read-write, mounted read-only or still being checked all count as
        // usable.
        mounted = storageState.equals("mounted") || storageState.equals("checking") || storageState.equals("mounted_ro");
    }

    /**
     * queryName users gives query/users.qry, read from
     * <external>/Android/data/<package>/query/users.qry on API 28 or below, or from <external
     * files dir>/query/users.qry above that. If that fails, the same relative name is opened from
     * assets. Null is returned when both fail, and the caller must close any stream returned.
     */
    public InputStream openQuery(final String queryName) {
        FileInputStream fis = null;
        InputStream is = null;

        String fileName = String.format("%s%s.qry", "query/", queryName);
        String filePath = mounted ? appDataDir+fileName : "unmounted";

        try {
            // SDK > 28 resolves the path against the app's external files dir
            File fPath = Build.VERSION.SDK_INT > 28 ? new File(this.context.getExternalFilesDir(null),filePath) : new File(filePath);
            fis = new FileInputStream (fPath);
        }
        catch (Exception e) {
            fis = null;
        }

        if (fis == null) {
            // fall back to the bundled assets
            try {
                if(this.context != null) {
                  is = this.context.getAssets().open(fileName);
                }
            }
            catch(Exception e) {
                is = null;
            }
        }

        // The asset stream is set only when the file stream failed, so whichever opened is
        // returned.
        return is==null ? fis : is;
    }


}
