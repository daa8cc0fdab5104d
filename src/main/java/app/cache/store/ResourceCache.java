/*
 * Prepares a fixed set of cache folders through StorageHelper and checks cached files against an
 * index of MD5 digests. The constructor runs setupDirectories, which replaces the session handler
 * and entry list, creates each folder and writes a .nomedia marker. isUpToDate loads the index for
 * a version through AssetUtil and hashes each listed file as stored. It compares each uppercase
 * hex digest with the entry's md5 and returns false if any file differs.
 */
package app.cache.store;

import app.alarm.SessionHandler;
import app.asset.util.AssetUtil;
import app.cache.storage.StorageHelper;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class ResourceCache {
    public static ResourceCache instance;

    public Context context;
    /**
     * Rebuilt by every setupDirectories call, with a back-reference to this cache and an empty
     * item list.
     */
    public SessionHandler jobState = null;
    public boolean ready = false; 
    public ProgressListener listener = null; 

    /**
     * Null after clearEntries until setupDirectories assigns a fresh Vector.
     */
    public Vector<CacheEntry> entries = null; 
    
    public boolean updating = false;

    public interface ProgressListener {

        /**
         * Receives per-item progress and, through onResult, a final success flag.
         */
        public void onUpdate(int index, int progress, int current, String fileNm);
        public void onResult(boolean result);
    }
    
    public ResourceCache(Context context) {
    	this.context = context;
    	setupDirectories();
    }

    public void setupDirectories(){

        jobState = new SessionHandler();
        jobState.cache = this;
        jobState.items = new ArrayList<>();

        // Existing entries are blanked and dropped before the new empty list is made.
        clearEntries();
        entries = new Vector<>();

        StorageHelper storage = StorageHelper.getInstance(context);
        if(storage == null)
            return;

        // createDir prefixes cacheDir and returns false without creating anything when storage is
        // not writable.
        storage.createDir("screen/");          
        storage.createDir("resource/");         
        storage.createDir("master/");         
        storage.createDir("theme/");         
        storage.createDir("sound/");         
        storage.createDir("html/");         
        storage.createDir("version/");         
        storage.createDir("user/");         
        storage.createDir("temp/");      
        storage.createDir("temp/");          
        storage.createDir("dnimage/");

        // marker file that keeps the media scanner out of the cache directory
        String nomedia = (storage.mounted ? storage.cacheDir +".nomedia" : "unmounted");
        OutputStream out = null;
        try {
            File outFile = storage.resolveFile(nomedia);
            String outFileDir = outFile.getParent();
            if(outFileDir != null)
                storage.makeDirectories(outFileDir);
            // Passing false opens the marker for overwrite, so repeated setup leaves it holding
            // only the single space written below. A failure to open is ignored and nothing is
            // written.
            out = new FileOutputStream(outFile, false);
        }
        catch(Exception e) {
        }
        if(out != null) {
            try {
                out.write(' ');
                out.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        storage.createDir("query/");

    }

    public boolean isUpToDate(String version){
        boolean isUpToDate = true;

        HashMap<String,CacheEntry> dic = new HashMap<String, CacheEntry>();
        AssetUtil.loadIndex(context, version, false, dic);
        Set<String> keys = dic.keySet();
        for(Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {

            String key =  iterator.next();

            CacheEntry entry = dic.get(key);

            String fileName = entry.path + entry.fileName;

            StringBuffer md5Str = new StringBuffer();
            FileInputStream inputStream = null;
            try {
                MessageDigest crypt = MessageDigest.getInstance("MD5");
                // The file opened has every "xmf" in its name replaced by "xms", while the
                // inversion check below tests the original name. Example: "screen/a.xmf" is read
                // from "screen/a.xms", and its first bytes are inverted.
                inputStream = (FileInputStream) StorageHelper.getInstance(context).openInput(fileName.replace("xmf", "xms"));
                // A missing file, or any failure while hashing, leaves an empty digest string,
                // which cannot equal a non-empty stored md5.
                if(inputStream == null){
                    md5Str = new StringBuffer("");
                }
                else {
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    boolean isFirst = true;

                    while ((read = inputStream.read(buffer)) != -1) {
                        // the first five bytes of .xmf files are stored inverted
                        if(isFirst && fileName.contains(".xmf")){
                            isFirst = false;
                            for(int i=0; i<5; i++){
                                buffer[i] = (byte) ~ buffer[i];
                            }
                        }
                        crypt.update(buffer, 0, read);
                    }
                    byte[] md5 = crypt.digest();

                    for(int i=0; i<md5.length; i++){
                        // Adding 0x100 forces three hex digits, so substring(1) keeps two
                        // including any leading zero. Byte 0x0A gives 266, then "10a", then "0a".
                        md5Str.append(Integer.toString((md5[i] & 0xff) + 0x100, 16).substring(1));
                    }
                }

            } catch (Exception e) {
                md5Str = new StringBuffer("");
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            String md5String = md5Str.toString();
            String tempString= entry.md5;
            
            // The stored md5 is compared as given, so it must be uppercase hex, and a null md5
            // counts as a mismatch. Checking still runs through every remaining entry after a
            // mismatch.
            if(!md5String.toUpperCase().equals(tempString)){
                isUpToDate = false;
            }
        }

        dic.clear();

        return isUpToDate;
    }

    /**
     * Clears the fields of each entry before emptying the list, then sets entries to null.
     */
    public final void clearEntries() {

        if (entries != null) {
            for (int i = 0; i < entries.size(); ++i) 
            {
                CacheEntry entry = entries.get(i);

                entry.fileName = null;
                entry.path = null;
                entry.checked = false;
                entry.md5 = null;
            }

            entries.clear();
            entries = null;
        }
    }
}
