/*
 * Maps relative cache paths onto device storage and opens, creates, finds and deletes files there.
 * The constructor fixes cacheDir and filesDir by API level and records mounted and writable once
 * from the external storage state, and the other methods read those fields. It is usually reached
 * through getInstance. On API 28 and below, cacheDir is an absolute external prefix and
 * resolveFile takes the path as it is. Above 28, cacheDir is empty and resolveFile roots every
 * path under getExternalFilesDir(null).
 */
package app.cache.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageHelper {

    /**
     * Shared instance; the constructor also assigns it, so the most recently constructed helper is
     * the one getInstance returns.
     */
    public static StorageHelper instance;

    public Context context;

    /**
     * These initializers run before the constructor body, which reads both values again.
     */
    public String mediaState = Environment.getExternalStorageState();
    public String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath() +"/";

    public String cacheDir;    
    public final String filesDir;
    public final String packageName;
    
    /**
     * Set once by the constructor; nothing here reads the media state again afterwards.
     */
    public boolean mounted = false; 
    public boolean writable = false; 

    public static StorageHelper getInstance(Context context) {
        if(instance == null) { 
            instance = new StorageHelper(context);
        }
        return instance;
    }

    public StorageHelper(Context context) {

        instance = this;
        this.context = context;

        mediaState = Environment.getExternalStorageState();
        externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath() +"/";

        packageName = this.context.getPackageName();
        if(Build.VERSION.SDK_INT <= 28){
            cacheDir = externalRoot + "Android/data/" + packageName + "/";
            filesDir = this.context.getFilesDir().getAbsolutePath();
        }else{
            cacheDir = "";
            filesDir = externalRoot + "Android/data/" + packageName + "/files";
        }

        // Checking counts as mounted and writable, and read-only media is mounted but not
        // writable. Any other state leaves both false, which makes createDir and findFile return
        // early.
        if (mediaState.equals(Environment.MEDIA_MOUNTED) || mediaState.equals(Environment.MEDIA_CHECKING)) {
            mounted = true;
            writable = true;
        }
        else if (mediaState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            mounted = true;
            writable = false;
        } 
        else
            mounted = writable = false;
    }

    /**
     * Example above API 28: "screen/a.xmf" becomes that path under the external files directory.
     * At 28 or below the path must already be absolute, as the cacheDir prefix makes it.
     */
    public File resolveFile(String path) {
        File file;
        if(Build.VERSION.SDK_INT > 28){
            File extDir = context.getExternalFilesDir(null);
            file = new File(extDir, path);
        }else{
            file = new File(path);
        }
        return file;
    }

    /**
     * Returns null when there is no context or when opening fails; the exception is discarded.
     */
    public InputStream openAsset(String path) {
        if(context == null) {
            return null;
        }
        try {
            return context.getAssets().open(path);
        }
        catch(Exception e) {
        }
        return null;
    }

    public InputStream openInput(String path) {
        InputStream in = null;
        // When storage is not mounted, the literal name "unmounted" is resolved in place of the
        // requested path; any exception while opening gives null.
        String fullPath = (mounted ? cacheDir + path : "unmounted");
        try {
            File file = resolveFile(fullPath);
            in = new FileInputStream(file);
        }
        catch(Exception e) { }
        return in;
    }

    public OutputStream openOutput(String path) {
        String fullPath = (mounted ? cacheDir + path : "unmounted");
        OutputStream out = null;
        try {
            // Parent directories are created first so the stream can open a file in a folder that
            // does not exist yet; a failure is logged and null is returned.
            File outFile = resolveFile(fullPath);
            String outFileDir = outFile.getParent();
            if(outFileDir != null)
                makeDirectories(outFileDir);
            out = new FileOutputStream(outFile);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    public boolean createDir(String path) {
        if (!writable)
            return false;
        // Prefixes cacheDir unless the path already contains it. Example at API 28: "temp/"
        // becomes externalRoot + "Android/data/" + packageName + "/temp/". Above 28 cacheDir is
        // empty, so the path is kept.
        if (!path.contains(cacheDir))
            path = cacheDir + path;
        return makeDirectories(path);
    }

    public File findFile(String path) {
        if (!mounted)
            return null;

        // Returns null when storage is unmounted, when the resolved file does not exist, or when
        // resolving throws.
        String fullPath = cacheDir + path;
        File file;

        try {
            file = resolveFile(fullPath);
            if (file.exists())
                return file;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public final boolean makeDirectories(String path) {
        try {
            // Above API 28, a path that contains filesDir has that part removed, and resolveFile
            // then places the remainder under the external files directory.
            if(Build.VERSION.SDK_INT >28 && path.contains(filesDir)){
                path = path.replace(filesDir, "");
            }

            File file = resolveFile(path);
            // Returns false for an existing directory or file, and true once mkdirs has been
            // called on a missing path. A SecurityException also yields false.
            if (file.isDirectory()) {
                return false;
            }
            if (file.exists()) {
                return false;
            } else {
                file.mkdirs();
                return true;
            }
        } catch (SecurityException s) {
            return false;
        }
    }

    public final boolean deleteRecursive(File path) {
        File dirFile[];
        dirFile = path.listFiles();
        // A regular file or a missing path lists nothing and is deleted as it is.
        for (int i = 0; dirFile != null && i < dirFile.length; i++) {
            if (dirFile[i].isFile()) {
                dirFile[i].delete();
            } else if (dirFile[i].isDirectory()) {
                deleteRecursive(dirFile[i]);
            }
        }
        // Children are removed first because a directory is only deleted when empty; the result
        // reports whether the path is gone afterwards.
        path.delete();
        return !path.exists();
    }
}
