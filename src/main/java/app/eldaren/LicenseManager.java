/*
 * Builds a single LicenseManager from the bundled license asset and offers string encoding and
 * encryption helpers. init2 opens the asset twice: once for a HandShakeSession with fixed key
 * bytes, switched to SEED/CBC, and once for a HandShakeManager whose active profile uses port
 * 5001. decryptString, decryptBytes and decryptToBytes go through instance.cipher, so init2 must
 * have run first. The Base64 and AES hex helpers do not touch the instance.
 */
package app.eldaren;

import app.cache.storage.AppContextHolder;
import app.handshake.HandShakeManager;
import app.handshake.HandShakeSession;
import app.handshake.exception.CryptoException;

import android.content.Context;
import android.content.res.AssetManager;

import com.initech.core.util.Base64Util;

import java.io.InputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LicenseManager {
	public static LicenseManager instance;
	public static InputStream licenseStream;
	/**
	 * Passed with tmpAesKey to HandShakeSession in init2.
	 */
	public static final byte[] salt = "REPLACE_ME_IV_16".getBytes();
	public static byte[] tmpAesKey = "REPLACE_ME_KEY16".getBytes();

	public boolean loaded = false;
	public HandShakeSession cipher = null;
	public HandShakeManager engine = null;

	/**
	 * Loads the bundled license into the cipher session and the handshake engine.
	 */
	public static boolean init2() {

        // A second call returns false and reloads nothing. The method returns true even when the
        // asset or session setup failed, because those exceptions are only printed.
        if (instance != null) return false;
        instance = new LicenseManager();
        if (instance == null) return false;

        Base64Util b = new Base64Util();
        Context context = AppContextHolder.context;
		if(context != null){
			AssetManager am = context.getResources().getAssets();
			try {
				// licenseStream is static and reassigned below, so the session gets the first
				// stream and the manager the second.
				licenseStream = am.open("resource/android_license.lic", AssetManager.ACCESS_BUFFER);
				byte[] aesKey;
				if (instance == null) aesKey = null;
                else {
                    instance.loaded = false;
                    aesKey = tmpAesKey;
                }
                if (aesKey != null) {

                    instance.cipher = new HandShakeSession(aesKey, salt, licenseStream, true);
					// Changes the active profile of the session's config after construction,
					// before setMode(0).
					instance.cipher.config.profiles.get(instance.cipher.config.profileName).cipherAlgorithm = "SEED/CBC/PKCS5Padding";
					instance.cipher.config.profiles.get(instance.cipher.config.profileName).cipherOption = Integer.parseInt("0");
					instance.cipher.setMode(0);
				}
			} catch (CryptoException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// A fresh stream is opened for the manager instead of reusing the one handed to the
		// session.
		context = AppContextHolder.context;
		if(context != null){
			AssetManager am = context.getResources().getAssets();
			try {
				licenseStream = am.open("resource/android_license.lic", AssetManager.ACCESS_BUFFER);
				// The instance was just created and the first block does not set engine, so it is
				// built whenever a context exists.
				if(instance.engine == null){
					instance.engine = new HandShakeManager(licenseStream, true);
					instance.engine.config.profiles.get(instance.engine.config.profileName).serverPort = "5001";
				}
			} catch (CryptoException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	/**
	 * null and empty input both give "", and so does any exception. The bytes use the platform
	 * default charset.
	 */
	public static String encodeBase64(String srcString) {
		if (srcString == null) {
			return "";
		}

		try {
			if (srcString.equals("")) {
				return "";
			}

			return new String(Base64Util.encode(srcString.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			return new String("");
		}
	}

	/**
	 * Same rules as encodeBase64; decoded bytes become a String in the platform default charset.
	 */
	public static String decodeBase64(String srcString) {
		if (srcString == null) {
			return "";
		}

		try {
			if (srcString.equals("")) {
				return "";
			}

			return new String(Base64Util.decode(srcString.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			return new String("");
		}
	}
	
    /**
     * If the cipher is unset or decrypt fails, decryptBytes stays null and new String(null)
     * throws. The outer catch turns that, and a null instance, into "".
     */
    public static String decryptString(byte[] data) {
    	String resultValue = "";

    	try {
	    	byte[] decryptBytes = null;
	    	if(instance.cipher != null) {
	        	try {
	        		decryptBytes = instance.cipher.decrypt("0011", data);
	    		} catch (Exception e) {
	    			decryptBytes = null;
	    			e.printStackTrace();
	    		}
	        }
	    	resultValue = new String(decryptBytes);
	    	return resultValue;
    	} catch (Exception e) {
    		return "";
    	}

    }
	
	/**
	 * A null data, or any exception from decryptBytes such as one from a null instance, yields
	 * null.
	 */
	public static byte[] decryptToBytes(String data) {
    	try {
    		byte[] srcBytes = data.getBytes();
    		
    		byte[] img = decryptBytes(srcBytes);
    		return img;
		} catch (Exception e) {
			return null;
		}
    }
    
    /**
     * Returns null when the cipher is unset or decrypt throws CryptoException; a null instance
     * throws NullPointerException to the caller.
     */
    public static byte[] decryptBytes(byte[] data) {
    	byte[] decryptBytes = null;
    	if(instance.cipher == null) return null;
    	try{ 
    		decryptBytes = instance.cipher.decrypt("1011", data);
        } catch (CryptoException e) {
        	e.printStackTrace();
        }
        return decryptBytes;
    }
    
    public static void ignore(String ignore){ }

    /**
     * The key is the MD5 digest of the UTF-8 key string, always 16 bytes, so AES-128 is used. A
     * 5-byte message pads to 16 bytes and returns 32 lowercase hex characters. Any failure returns
     * "".
     */
    public static String encryptAes(String message, String key){
        String enMessage = "";
        try {
            byte[] textBytes = message.getBytes("utf-8");
            byte[] passBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("utf-8"));

            SecretKeySpec aesKey = new SecretKeySpec(passBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);

     
            byte[] aesBytes = new byte[cipher.getOutputSize(textBytes.length)];
            int outputOffset = cipher.update(textBytes, 0, textBytes.length, aesBytes, 0);
         
            cipher.doFinal(aesBytes,outputOffset);
            
            
            StringBuffer sb = new StringBuffer();
			for ( int i=0; i < aesBytes.length; i++ )
			{		
				// The 0xFF mask maps negative bytes to 0..255, e.g. -1 gives "ff", and single
				// digits get a leading zero, e.g. 10 gives "0a".
				String hex=Integer.toHexString(0xFF & aesBytes[i]);
				if(hex.length()==1) 
					sb.append('0');
				sb.append(hex);
			}
            
            enMessage = sb.toString();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return enMessage;
    }
    
    /**
     * Uses the same MD5-derived key as encryptAes; plain "AES" takes the provider default,
     * commonly ECB with PKCS5 padding. Any failure, such as bad hex or padding, returns "".
     */
    public static String decryptAes(String message, String key){
        String deMessage = "";
        try {
        	byte[] textBytes = key.getBytes("utf-8");
            byte[] passBytes = MessageDigest.getInstance("MD5").digest(textBytes);

            SecretKeySpec aesKey = new SecretKeySpec(passBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);

            // An odd-length input drops its last character. Each pair is parsed base 16, e.g. "ff"
            // gives 255, and byteValue turns that into -1.
            byte sEncrypyBytes[] = new byte[(message.length())/2];

    		int nChangeValue=0;
	      
    		for(int i=0;i<sEncrypyBytes.length;i++) 
    		{
    			nChangeValue = Integer.valueOf(message.substring(2*i, 2*i+2), 16).byteValue();	
    			sEncrypyBytes[i] = (byte)nChangeValue;
    		}
    		
    		byte[] decrypted = cipher.doFinal(sEncrypyBytes);

    		deMessage = new String(decrypted);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return deMessage;
    }
}
