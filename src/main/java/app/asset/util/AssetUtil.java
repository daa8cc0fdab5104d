/*
 * Static helpers in two groups. The first reads EUC-KR text files, looking first in storage and
 * then in the bundled assets, and turns them into a version string, an index map or a two-level
 * TreeNode tree; it also unzips, renames and writes cache files through StorageHelper. The second
 * decodes ASN.1 DER elements from a byte array: each reader checks the tag, calls readLength, and
 * returns a LengthInfo whose consumed count lets the caller move its offset to the next element.
 * loadQuery reads StorageHelper.instance directly instead of calling getInstance, so it expects
 * that instance to exist from an earlier call.
 */
package app.asset.util;

import app.asn1.CertException;
import app.asn1.LengthInfo;
import app.asn1.MessageRegistry;
import app.cache.storage.StorageHelper;
import app.cache.store.CacheEntry;
import app.model.tree.TreeNode;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetUtil
{
	//asset
	public static TreeNode rootEntry;

	//utility functions
	public static void appendIndent(StringBuffer out, int level){
		// Appends four spaces per level; a level of zero or less appends nothing.
		for (int i = 0; i < level; i++){
			out.append("    ");
		}
	}

	public static String readVersion(StorageHelper assets, String versionFile){
		if (assets == null) return "";

		//read version from assets
		String version = "";
		// The storage copy is tried before the bundled asset, so a copy written to storage takes
		// precedence.
		InputStream is = assets.openInput("version/" + versionFile);
		if (is == null) is = assets.openAsset("version/" + versionFile);
		if (is == null) return version;
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(is, "euc-kr"), 100);
			// Only the first line is read; if it lacks "VERSION=" the result stays "". For example
			// "VERSION=2.1" gives "2.1".
			String line = r.readLine();
			if (line != null && line.contains("VERSION="))
				version = line.replace("VERSION=", "");
			r.close();
			is.close();
		} catch (IOException e) {
			return "";
		}
		return version;
	}

	/**
	 * Reads fileName + ".zip" and writes only its first entry to fileName, so "menu" unpacks
	 * "menu.zip" into "menu". The casts require openInput and openOutput to return file streams.
	 */
	public static boolean unzip(Context mContext, String fileName)
	{
		StorageHelper assets = StorageHelper.getInstance(mContext);
		if (assets == null) return false;
		try
		{
			FileInputStream fis = (FileInputStream)assets.openInput(fileName + ".zip");
			if (fis == null) return false;

			FileOutputStream fos = (FileOutputStream)assets.openOutput(fileName);
			if (fos == null) {
				fis.close();
				return false;
			}
			ZipInputStream zis = new ZipInputStream(fis);

			ZipEntry entry = zis.getNextEntry();
			if (entry == null) {
				fis.close();
				fos.close();
				return false;
			}
			// The copy stops once read returns 0 or -1 at the end of the first entry; later
			// entries are never read.
			byte[] buffer = new byte[1024];
			int byteIn = 0;
			while ( (byteIn = zis.read(buffer)) > 0 ) fos.write(buffer, 0, byteIn);

			zis.closeEntry();
			fis.close();
			fos.close();

			//delete file
			String zipFileName = fileName + ".zip";
			// On read-only storage the archive is kept and the call still reports success.
			if (!assets.writable) return true;
			String zipFilePath = assets.cacheDir + zipFileName;
			// A failed delete is ignored, so success means only that the entry was extracted.
			try {
				File zipFile = assets.resolveFile(zipFilePath);
				zipFile.delete();
			}
			catch (Exception e) {
			}
		}
		catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Both names are relative to the cache directory; storage must be mounted and writable or
	 * nothing is touched.
	 */
	public static boolean renameFile(Context mContext, String oldName, String newName)
	{
		StorageHelper assets = StorageHelper.getInstance(mContext);
		if (assets == null) return false;
		if (!assets.mounted) return false;
		if (!assets.writable) return false;

		String oldPath = assets.cacheDir + oldName;
		String newPath = assets.cacheDir + newName;
		try
		{
			File oldFile = assets.resolveFile(oldPath);
			if (oldFile.exists())
			{
				File newFile = assets.resolveFile(newPath);
				// An existing target is removed so renameTo can succeed; a new target gets its
				// parent directories first.
				if (newFile.exists()) {
					newFile.delete();
				}
				else
				{
					String newDir = newFile.getParent();
					if (newDir != null) assets.makeDirectories(newDir);
				}
				return oldFile.renameTo(newFile);
			}
			else
			{
				return false;
			}
		}
		catch (Exception ev) {
			ev.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes the first length bytes of data; any I/O failure while opening or writing returns
	 * false.
	 */
	public static boolean writeFile(Context mContext, String fileName, byte[] data, int length)
	{
		StorageHelper assets = StorageHelper.getInstance(mContext);
		if (assets == null) return false;
		try
		{
			FileOutputStream os = (FileOutputStream)assets.openOutput(fileName);
			if (os == null) return false;
			os.write(data, 0, length);
			os.close();
		}
		catch (IOException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Adds one CacheEntry per parsable line to the caller's map, keyed by fileName. A later line
	 * with the same name replaces an earlier one. Bundled assets are consulted only when
	 * allowAsset is set, and true is returned even if no line parsed.
	 */
	public static boolean loadIndex(Context mContext, String indexFile, boolean allowAsset, HashMap<String, CacheEntry> cacheEntryMap)
	{
		StorageHelper assets = StorageHelper.getInstance(mContext);
		if (assets == null) return false;
		InputStream is = assets.openInput(indexFile);
		if (is == null && allowAsset) is = assets.openAsset(indexFile);
		if (is == null) return false;
		try
		{
			BufferedReader r = new BufferedReader(new InputStreamReader(is, "euc-kr"), 100);
			CacheEntry entry;
			for (String line = null; (line = r.readLine()) != null;) {
				// The version header shares the file with the entries and is not an entry itself.
				if (line.startsWith("VERSION=")) continue;
				entry = new CacheEntry();
				// Entries that fail to parse are never put in the map, so clearing their fields
				// below has no effect on it.
				if (entry.parse(line)) cacheEntryMap.put(entry.fileName, entry);
				else {
					entry.fileName = null;
					entry.md5 = null;
					entry.checked = false;
					entry.path = null;
				}
			}
			r.close();
			is.close();
		}
		catch (IOException e) {
			return false;
		}
		return true;
	}

    /**
     * A null handler is ignored, so callers need not check for one.
     */
    public static void sendMessage(Handler handler, int id)
    {
    	if (handler == null) return;
    	handler.sendEmptyMessage(id);
    }

	/**
	 * Null, empty and whitespace-only strings all count as blank.
	 */
	public static boolean isBlank(String value)
	{
		if (value == null) return true;
		return value.trim().length() == 0;
	}

	/**
	 * Always returns the root, which is left with no children when the file is missing or reading
	 * fails. Each line has fixed columns: head in 0–20 and body from 20. A head of "#" starts a
	 * group titled by its body, and each other line becomes a child of the latest group. Lines
	 * before the first group are dropped.
	 */
	public static TreeNode loadQuery(Context mContext, String text, String hint, String query, int listType)
	{
		TreeNode root = new TreeNode(true, text, hint, listType);

		AssetManager assets = mContext.getAssets();
		if (assets == null) return root;

		InputStream is = null;
		try {
			is = StorageHelper.instance.openInput("query/" + query);
			if (is == null) is = assets.open("query/" + query);
			if (is == null) return root;
			BufferedReader r = new BufferedReader(new InputStreamReader(is, "euc-kr"), 4096);
			String line = null;
			TreeNode headnode = null;
			while ((line = r.readLine()) != null)
			{
				// Only trailing blanks are cut, so that a blank first column keeps the columns in
				// place.
				line = line.replaceAll("\\s+$", "");
				if (TextUtils.isEmpty(line)) continue;
				// A line shorter than the fixed columns is padded with spaces, so that its empty
				// columns read as "".
				line = String.format("%-40s", line);
				String head = line.substring(0, 20).trim();
				boolean isGroup = head.equals("#");
				String body = line.substring(20).trim();

				// Real-time list lines (listType 1) that are not headers take the head from columns
				// 20 to 40 and the body from 40 on.
				if ((listType == 1) && (!isGroup))
				{
					// Padding to 40 characters keeps this substring in range. For example, "X"
					// followed by 19 spaces, 20 more characters of head, then "Name" gives the
					// head from columns 20–40 and the body "Name".
					head = line.substring(20, 40).trim();
					body = line.substring(40).trim();
				}

				// A group line's title and hint are both its body, e.g. "#" padded to column 20
				// then "Favorites" gives a group named "Favorites".
				if (isGroup) head = body;

				TreeNode node = new TreeNode(isGroup, head, body, listType);
				if (node.group) {
					root.addChild(node);
					headnode = node;
				}
				else {
					if (headnode != null) headnode.addChild(node);
				}
			}
			r.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return root;
	}




	/**
	 * ASN.1 DER helpers
	 */

	public static String toHexString(byte[] array)
	{
		// Each byte becomes its high then low nibble digit, lowercased, with no separators, so two
		// bytes give four characters.
		StringBuffer sbuffer = new StringBuffer(256);
		// There is one row per 16 bytes plus extra rows; for 16 bytes chunk is 2, rows 1 and 2 get
		// a linelen of 0 or less, and their loops add nothing.
		int chunk = 1 + array.length / 16;
		for (int i = 0; i <= chunk; i++)
		{
			StringBuffer linebuffer = new StringBuffer(83);
			int offset = i * 16;
			int linelen = Math.min(16, array.length - offset);
			for (int line = 0; line < linelen; line++)
			{
				char c1 = MessageRegistry.toDigit((array[offset + line] >> 4) & 0x0F, 16);
				char c2 = MessageRegistry.toDigit(array[offset + line] & 0x0F, 16);
				linebuffer.append(Character.toLowerCase(c1));
				linebuffer.append(Character.toLowerCase(c2));
			}
			sbuffer.append(linebuffer.toString());
		}
		return sbuffer.toString();
	}

	/**
	 * Returns 0 when the ranges match, else the 1-based index of the first mismatch, e.g. 3 when
	 * they differ at i = 2. The result is never negative, so it gives no ordering.
	 */
	public static int compareRange(byte[] s1, int o1, byte[] s2, int o2, int len)
	{
		for (int i = 0; i < len; i++) {
			if (s1[o1 + i] != s2[o2 + i]) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * Lengths are compared first, so {1,2} against {1,2,3} gives -1; equal lengths give 0 or the
	 * 1-based index of the first differing byte.
	 */
	public static int compareBytes(byte[] src, byte[] des)
	{
		if (src.length != des.length) {
			return src.length - des.length;
		}
		else
			for (int i = 0; i < src.length; i++) {
				if (src[i] != des[i]) {
					return i + 1;
				}
			}
		return 0;
	}



	/**
	 * A first byte below 0x80 is the length itself. Bytes 0x81–0x83 name one to three big-endian
	 * length bytes, so 0x82 0x01 0x2C gives 300 with consumed 3. No bounds check is made here.
	 */
	public static LengthInfo readLength(byte[] array, int offset)
	{
		LengthInfo lengthinfo = new LengthInfo();
		int olen = offset;
		if ((array[olen] & 0xff) < 0x80)
		{
			lengthinfo.length = (array[olen++] & 0xff);
		}
		else
		{
			switch (array[olen++] & 0xff)
			{
				case 0x81:
					lengthinfo.length =
							(array[olen++] & 0xff);
					break;
				case 0x82:
					lengthinfo.length =
							(array[olen++] & 0xff) * 0x100 +
									(array[olen++] & 0xff);
					break;
				case 0x83:
					lengthinfo.length =
							(array[olen++] & 0xff) * 0x100 * 0x100 +
									(array[olen++] & 0xff) * 0x100 +
									(array[olen++] & 0xff);
					break;
				// This branch takes any other first byte, 0x80 and 0x84 or more, and reads four
				// following bytes, keeping only the low three.
				default:
					// the first of the four length bytes is overwritten by the next assignment
					lengthinfo.length =
							(array[olen++] & 0xff) * 0x100 * 0x100 * 0x100;
					lengthinfo.length =
							(array[olen++] & 0xff) * 0x100 * 0x100 +
									(array[olen++] & 0xff) * 0x100 +
									(array[olen++] & 0xff);
					break;
			}
		}
		// consumed counts the length octets only, including the first one.
		lengthinfo.consumed = olen - offset;
		return lengthinfo;
	}

	/**
	 * The value byte is not returned. A well-formed element always yields consumed 3.
	 */
	public static LengthInfo readBoolean(byte[] array, int offset) throws CertException
	{
		LengthInfo lengthinfo = new LengthInfo();
		int olen = offset;

		if (array[olen++] != 0x01) throw new CertException("Tag is not BOOLEAN (1)");
		if (array[olen++] != 1) throw new CertException("Invalid boolean length");

		// boolean value byte, skipped
		olen++;

		lengthinfo.consumed = olen - offset;
		return lengthinfo;
	}

	public static LengthInfo readInteger(byte[] array, int offset)
	{
		LengthInfo lengthinfo = new LengthInfo();
		int olen = offset;
		// sneakyThrow lets the checked CertException escape a method that does not declare it.
		if (array[olen++] != 0x02) throw sneakyThrow(new CertException("Tag is not INTEGER (2)"));

		// The LengthInfo created above is replaced by the one readLength returns.
		lengthinfo = readLength(array, olen);

		olen += lengthinfo.consumed;
		checkContentBounds(array, olen, lengthinfo.length);
		lengthinfo.content = new byte[lengthinfo.length];
		System.arraycopy(array, olen, lengthinfo.content, 0, lengthinfo.length);
		int t = olen;
		int tmplen = lengthinfo.length;
		// Adds the content bytes onto value big-endian without sign extension, e.g. 0x01 0x00 adds
		// 256 and 0xFF adds 255.
		for (int i = 1; i <= tmplen; i++) {
			lengthinfo.value +=
					(array[t++] & 0xff) << (8 * (tmplen - i));
		}
		// consumed covers the tag, the length octets and the content.
		lengthinfo.consumed = t - offset;

		return lengthinfo;
	}

	public static LengthInfo readBitString(byte[] array, int offset)
	{
		LengthInfo lengthinfo = new LengthInfo();
		int olen = offset;
		if (array[olen++] != 0x03) throw sneakyThrow(new CertException("Tag is not BITSTRING (3)"));

		lengthinfo = readLength(array, olen);

		olen += lengthinfo.consumed;
		checkContentBounds(array, olen, lengthinfo.length);
		// The unused-bits byte must be present, so a zero length is rejected before it is skipped.
		if (lengthinfo.length < 1) throw sneakyThrow(new CertException("Invalid bit string length"));

		// leading byte holds the count of unused bits, skipped
		olen++;

		// The content excludes that byte, e.g. 03 03 00 AB CD gives content AB CD, length 2 and
		// consumed 5.
		lengthinfo.length = lengthinfo.length - 1;
		lengthinfo.content = new byte[lengthinfo.length];
		System.arraycopy(array, olen, lengthinfo.content, 0, lengthinfo.length);
		lengthinfo.consumed = olen + lengthinfo.length - offset;

		return lengthinfo;
	}


	public static LengthInfo readOctetString(byte[] array, int offset) throws CertException
	{
		LengthInfo lengthinfo = new LengthInfo();
		int olen = offset;
		if (array[olen++] != 0x04) throw new CertException("Tag is not OCTETSTRING (4)");

		lengthinfo = readLength(array, olen);
		olen += lengthinfo.consumed;
		checkContentBounds(array, olen, lengthinfo.length);
		lengthinfo.content = new byte[lengthinfo.length];
		System.arraycopy(array, olen, lengthinfo.content, 0, lengthinfo.length);

		lengthinfo.consumed = olen + lengthinfo.length - offset;
		return lengthinfo;
	}

	public static LengthInfo readOid(byte[] array, int offset)
	{
		LengthInfo lengthinfo = new LengthInfo();
		int olen = offset;
		if (array[olen++] != 0x06) throw sneakyThrow(new CertException("Tag is not OBJECTIDENTIFIER (6)"));

		lengthinfo = readLength(array, olen);

		olen += lengthinfo.consumed;
		checkContentBounds(array, olen, lengthinfo.length);

		// The object identifier is returned as raw encoded bytes; its arcs are not decoded.
		lengthinfo.content = new byte[lengthinfo.length];
		System.arraycopy(array, olen, lengthinfo.content, 0, lengthinfo.length);

		lengthinfo.consumed = olen + lengthinfo.length - offset;

		return lengthinfo;
	}

	/**
	 * Reads only the header, so consumed is the tag plus the length octets and the caller lands on
	 * the first child. For example 30 82 01 00 gives length 256 and consumed 4.
	 */
	public static LengthInfo readSequence(byte[] array, int offset)
	{
		LengthInfo lengthinfo = new LengthInfo();
		int olen = offset;
		if (array[olen++] != 0x30) throw sneakyThrow(new CertException
				("Tag is not SEQUENCE (assumed 48, but "
						+ array[olen] +
						" in offset " + olen + ")"));

		lengthinfo = readLength(array, olen);
		lengthinfo.consumed += 1;
		return lengthinfo;
	}

	public static LengthInfo readContextTag(byte[] array, int offset)
	{
		LengthInfo lengthinfo = new LengthInfo();

		int olen = offset;

		int tag = array[olen++] & 0xff;
		// The top two bits must be 10, the context-specific class.
		if (tag >>> 6 != 0x02)
			throw sneakyThrow(new CertException("Tag >> 6 is not 0x02"));
		// Bit 5 picks primitive or constructed: 0x83 and 0xA3 both yield tag 3. Only the
		// low-tag-number form is handled.
		if (tag >>> 5 == 0x04)
			tag -= 0x80;
		else
			tag -= 0xa0;

		lengthinfo = readLength(array, olen);
		lengthinfo.consumed += 1;
		lengthinfo.tag = tag;
		return lengthinfo;
	}

	public static int[] toIntArray(byte[] b)
	{
		// Reads the bytes as one big-endian number and stores it in ints from least significant
		// up. For example {1,2,3,4,5} gives ret[0] = 0x02030405 and ret[1] = 0x01.
		int ret[] = new int[(b.length + 3) / 4];
		for (int i = 0; i < b.length; i++)
			ret[i >>> 2] ^=
					(b[b.length - i - 1] & 0xFF) << (8 * (i & 3));
		return ret;
	}

	public static char[] toChars(byte[] array, int offset, int length)
	{
		try
		{
			// Each byte maps to a char from 0 to 255, and the count is clipped to the bytes left.
			// An offset past the end makes the size negative, which is caught and returns null.
			char[] ret = new char[Math.min(length, array.length - offset)];

			int end = offset + ret.length;
			for (int i = offset, k = 0; i < end; k++, i++) {
				ret[k] = (char)(array[i] & 0xff);
			}
			return ret;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static char[] toCharsRange(byte[] array, int offset, int lengthto)
	{
		try
		{
			// lengthto is an inclusive end index, so offset 2 and lengthto 5 give four chars.
			char[] ret = new char[Math.min(lengthto - offset + 1, array.length - offset)];

			int end = offset + ret.length;
			for (int i = offset, k = 0; i < end; k++, i++) {
				ret[k] = (char)(array[i] & 0xff);
			}
			return ret;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	public static byte[] fillBytes(byte[] array, int value, int length) {
		// Fills the first min(array.length, length) bytes with the low eight bits of value, so
		// 0x1FF fills with 0xFF. The same array is returned.
		int len = Math.min(array.length, length);
		byte fill = (byte)value;
		int offset = 0;
		for (int i = 0, ilen = Math.min(array.length - offset, len); i < ilen; i++) {
			array[i + offset] = fill;
		}
		return array;
	}

	// content of the given length must lie within the buffer from offset on
	private static void checkContentBounds(byte[] array, int offset, int length)
	{
		// The check is written as a subtraction so that a large offset plus length cannot overflow
		// int.
		if (length < 0 || offset < 0 || offset > array.length || length > array.length - offset)
			throw sneakyThrow(new CertException("Invalid content length " + length + " at offset " + offset));
	}

	// throws a checked exception from a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so the original checked exception is thrown as is. The
		// RuntimeException return type only lets callers write "throw sneakyThrow(...)"; the
		// method never returns.
		throw (T) thrown;
	}

}
