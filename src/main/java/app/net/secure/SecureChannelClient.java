/*
 * Runs a two-step exchange with a server over fresh TCP connections. register sends an R1 frame
 * carrying an index derived from 12 random digits. exchangeKey sends an S1 frame whose body packs
 * a client value and a random value, each behind a two-byte length, block-encrypted with AesCipher
 * in a CBC chain. Both read the reply through readResponse, which parses a 44-byte header, a code
 * block and a message block, and for R2 replies decrypts the remaining block with the iv and
 * secretKey fields that register stores. Errors come back as CODE and MESSAGE entries in the
 * returned table rather than as exceptions.
 */
package app.net.secure;

import app.asn1.AesCipher;
import app.asn1.CertException;
import app.asn1.ConnectionException;
import app.asn1.MessageRegistry;
import app.asn1.TcpConnection;

import app.asset.util.AssetUtil;

import com.lumensoft.ks.KSNative;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Hashtable;

public class SecureChannelClient {
	/**
	 * Hex-text index bytes set by register and sent as the frame index through wrapPacket.
	 */
	public byte[] index = null;
	public String userRandomValue = null;
	/**
	 * Set by register and read by readResponse to decrypt SC201 and SC203 bodies of R2 replies.
	 */
	public byte[] iv = new byte[16];
	public byte[] secretKey = new byte[16];
	public byte[] prefix = null;
	public String host = null;
	public int port = 0;
	/**
	 * Opened by register for each call and closed before register returns.
	 */
	public TcpConnection connection = null;
	public TcpConnection spareConnection = null;
	/**
	 * Opened by exchangeKey for the S1 request and closed after its reply is read.
	 */
	public TcpConnection secondConnection = null;

	public  SecureChannelClient(String host, int port, byte[] prefix) {
		this.host = host;
		this.port = port;
		// A null prefix becomes a new five-byte array, which register sends as the R1 frame
		// payload.
		if (prefix == null) {
			this.prefix = new byte[5];
		} else {
			this.prefix = prefix;
		}
	}
	// 등록 요청(R1)을 보낸 후 서버 응답 패킷을 파싱한다.
	public Hashtable<String, Object> register() {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		byte[] encrypted;
		byte[] index = new byte[20];
		byte[] secretKey = new byte[16];
		byte[] iv = new byte[16];
		byte[] buffer;
		Hashtable<String, Object> data = new Hashtable<String, Object>();

		SecureRandom rng = null;

		int randomLength = 12;

		try {
			// The SHA1PRNG instance's generateSeed supplies the 12 raw bytes that become the
			// digits.
			rng = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		buffer = rng.generateSeed(randomLength);
		// 난수 바이트를 숫자 문자('0'~'9')로 변환
		for (int i = 0; i < 12; i++) {
			// Masking first keeps negative bytes in 0..255, so each byte maps to one ASCII digit:
			// 0xF3 is 243, 243 % 10 = 3, giving '3'.
			buffer[i] = (byte) (((int) buffer[i] & 0xff) % 10 + (byte) '0');
		}
		String userRandomValue = new String(
				buffer, 0, 12);
		// Hands the three output arrays and the 12-digit buffer to KSNative.a().icrpcore; the
		// index is then stored as hex text, not as raw bytes.
		KSNative.a().icrpcore( index, secretKey, iv, buffer, buffer.length);
		data.put("INDEX", AssetUtil.toHexString(index).getBytes());
		data.put("USERRANDOMVALUE", userRandomValue);
		data.put("SEED_SECRETKEY", secretKey);
		data.put("SEED_IV", iv);

		// Copying into the fields means later R2 replies are decrypted with this key and IV.
		this.index = (byte[]) data.get("INDEX");
		this.userRandomValue = (String) data.get("USERRANDOMVALUE");
		this.secretKey = (byte[]) data.get("SEED_SECRETKEY");
		this.iv = (byte[]) data.get("SEED_IV");

		try {
			// Frames the hex index with the constructor's prefix bytes as payload; with a
			// five-byte prefix the frame is 45 + 5 = 50 bytes.
			encrypted = this.wrapPacket("R1", this.index, prefix);
		} catch (SecureException e) {
			// Each failure returns at once with a CODE and its registry MESSAGE, closing the
			// connection first if it is open.
			result.put("CODE", "NL108");
			result.put("MESSAGE", MessageRegistry.getInstance().getMessage("NL108"));
			return result;
		} 

		try {
			connection = new TcpConnection(host, port);
		} catch (ConnectionException e) {
			result.put("CODE", "NT110");
			result.put("MESSAGE", MessageRegistry.getInstance().getMessage("NT110"));							
			return result;
		}

		try {
			connection.output.write(encrypted);
		} catch (IOException e) {
			result.put("CODE", "NT302");
			result.put("MESSAGE", MessageRegistry.getInstance().getMessage("NT302"));
			try {
				connection.close();
			} catch (ConnectionException e1) {
			
			}
			return result;
		}

		// readResponse returns a new table that replaces the earlier result, and every path
		// through it sets CODE.
		result = this.readResponse(connection);

		String code = (String) result.get("CODE");
		// Only codes beginning with SC count as success; other replies are returned without the
		// random number.
		if (!code.substring(0, 2).equals("SC")) {
			try {
				connection.close();
			} catch (ConnectionException e1) {
				
			}
			return result;
		}
		// On success the caller gets back the 12-digit string, the length that encryptPayload
		// requires for userRandomValue.
		result.put("RANDOMNUMBER", userRandomValue);
		try {
			connection.close();
		} catch (ConnectionException e) {
			
		}
		return result;
	} 

	public Hashtable<String, Object> exchangeKey(byte[] client , byte[] random , String userRandomValue) {		
		byte[] encrypted;
		Hashtable<String, Object> result = new Hashtable<String, Object>();

		// Layout is [client length, 2 bytes big-endian][client][random length, 2 bytes][random]; a
		// 300-byte client gives 0x01 0x2C. Each part must therefore be at most 65535 bytes.
		byte[] signParam = new byte[client.length + 2 + random.length + 2];
		signParam[0] = (byte) ((client.length >>> 8) & 0xff);
		signParam[1] = (byte) ((client.length >>> 0) & 0xff);
		System.arraycopy(client, 0, signParam, 2, client.length);
		signParam[2 + client.length + 0] = (byte) ((random.length >>> 8) & 0xff);
		signParam[2 + client.length + 1] = (byte) ((random.length >>> 0) & 0xff);
		System.arraycopy(random, 0, signParam, 4 + client.length, random.length);

		try {
			// The body is encrypted under a key and IV derived from userRandomValue, not under the
			// fields set by register.
			encrypted = this.encryptPayload("S1", userRandomValue, signParam);
		} catch (SecureException e) {
			// SecureException (missing or wrong-length input) maps to PT204, and CertException
			// (bad block sizes) maps to PT200.
			result.put("CODE", "PT204");
			result.put("MESSAGE", MessageRegistry.getInstance().getMessage("PT204"));
			return result;
		} catch (CertException e) {
			e.printStackTrace();
			result.put("CODE", "PT200");
			result.put("MESSAGE", MessageRegistry.getInstance().getMessage("PT200"));
			return result;
		} 

		try {
			this.secondConnection = new TcpConnection(this.host, this.port);
		} catch (ConnectionException e) {
			e.printStackTrace();
			result.put("CODE", "NT110");
			result.put("MESSAGE", MessageRegistry.getInstance().getMessage("NT110"));
			return result;
		}

		try {
			this.secondConnection.output.write(encrypted);
		} catch (IOException e) {
			e.printStackTrace();
			result.put("CODE", "NT302");
			result.put("MESSAGE", MessageRegistry.getInstance().getMessage("NT302"));
			try {
				this.secondConnection.close();
			} catch (ConnectionException e1) {
			
			}
			return result;
		}

		// The connection is closed whatever code the reply carries.
		result = this.readResponse(this.secondConnection);

		try {
			this.secondConnection.close();
		} catch (ConnectionException e) {
			
		}

		return result;
	}

	public final Hashtable<String, Object> readResponse(TcpConnection connection) {
		// The 44 bytes are a 2-byte prefix, a 2-byte length and 40 further bytes that are not
		// inspected.
		byte[] header = new byte[32 + 12];
		Hashtable<String, Object> result = new Hashtable<String, Object>();

		try {
			connection.input.read(header);
		} catch (IOException e) {
			e.printStackTrace();
			result.put("CODE", "NT301");
			result.put("MESSAGE", MessageRegistry.getInstance().getMessage("NT301"));
			return result;
		}

		byte[] prefixByte = new byte[2];
		for (int i = 0; i < 2; i++) {
			prefixByte[i] = header[i];
		}

		String prefix = new String(prefixByte);
		// Only the four known frame types are accepted; anything else yields PT202.
		if (!prefix.equals("R1") && !prefix.equals("R2") && !prefix.equals("S1") && !prefix.equals("S2")) {
			result.put("CODE", "PT202");
			result.put("MESSAGE", MessageRegistry.getInstance().getMessage("PT202"));
			return result;
		}

		int length = 0;
		try {
			// Big-endian 16-bit length, so bytes 0x01 0x2C give 300. The result is never negative,
			// so only the 8192 cap can trip; the check throws and catches locally to reach PT205.
			length = (int) (header[2] & 0xff) * 256 + (int) (header[3] & 0xff);
			if (length < 0 || length > 8192) {
				throw new SecureException("PT203");
			}
		} catch (SecureException e) {
			e.printStackTrace();
			result.put("CODE", "PT205");
			result.put("MESSAGE", MessageRegistry.getInstance().getMessage("PT205"));
			return result;
		}

		// The length counts the 40 header bytes after the length field plus the body, so a length
		// of 300 leaves 260 body bytes to read.
		int readLength = length - 32 - 8;

		byte[] readBuffer = new byte[readLength];

		int read = 0;
		int index = 0;

		// Loops because read may return fewer bytes than asked for; a -1 end of stream stops the
		// loop and leaves the rest of the buffer zero.
		while (readLength > 0) {
			try {
				read = connection.input.read(readBuffer, index, readLength);
			} catch (IOException e) {
				e.printStackTrace();
				result.put("CODE", "NT301");
				result.put("MESSAGE", MessageRegistry.getInstance().getMessage("NT301"));
				return result;
			}

			if (read == -1)
				break;

			readLength = readLength - read;
			index = index + read;

		}

		// The body starts with the code (one-byte length) followed by the message text (two-byte
		// length).
		String text = new String(readCertBlock(readBuffer));

		byte[] codeByte = readByteBlock(readBuffer);

		String code = new String(codeByte);

		result.put("CODE", code);
		result.put("MESSAGE", text);

		// Only R2 replies with SC201 or SC203 are decrypted; the encrypted block follows those two
		// blocks.
		if (prefix.equals("R2")) {

			if (code.equals("SC201")) {
				byte[] body;
				try {
					// The whole body is passed because decrypt skips the code and message blocks
					// itself.
					body = decrypt(readBuffer, iv, secretKey);
				} catch (SecureException e) {
					e.printStackTrace();
					result.put("CODE", "PT206");
					result.put("MESSAGE", MessageRegistry.getInstance().getMessage("PT206"));
					return result;
				} catch (CertException e) {
					e.printStackTrace();
					result.put("CODE", "PT201");
					result.put("MESSAGE", MessageRegistry.getInstance().getMessage("PT201"));
					return result;
				}
				// The decrypted body is [cert length, 2 bytes][cert][key length, 2 bytes][key].
				byte[] certByte = readShortBlock(body);
				byte[] keyByte = readKeyBlock(body);
				result.put("CERT", certByte);
				result.put("KEY", keyByte);
			} else if (code.equals("SC203")) {
				byte[] body;
				try {
					body = decrypt(readBuffer, iv, secretKey);
				} catch (SecureException e) {
					e.printStackTrace();
					result.put("CODE", "PT206");
					result.put("MESSAGE", MessageRegistry.getInstance().getMessage("PT206"));
					return result;
				} catch (CertException e) {
					e.printStackTrace();
					result.put("CODE", "PT201");
					result.put("MESSAGE", MessageRegistry.getInstance().getMessage("PT201"));
					return result;
				}
				byte[] certByte = readShortBlock(body);
				byte[] keyByte = readKeyBlock(body);
				// 인증서, 키 블록 다음에 KM 인증서, KM 키 블록이 이어진다.
				int keyPos = readShortBlock(body).length + 2;
				// keyPos is the offset of the key length, and the KM cert length follows the key.
				// Example: a 100-byte cert and a 50-byte key give keyPos 102 and kmcCertPos 102 +
				// 2 + 50 = 154.
				int kmcCertPos = keyPos + 2 + ((int) (body[keyPos + 0] & 0xff) * 256 + (int) (body[keyPos + 1] & 0xff));
				int kmcCertLength = (int) (body[kmcCertPos + 0] & 0xff) * 256 + (int) (body[kmcCertPos + 1] & 0xff);													
				byte[] kmcCert = new byte[kmcCertLength];
				System.arraycopy(body, kmcCertPos + 2, kmcCert, 0, kmcCertLength);

				// The KM key block follows the KM cert the same way, with its own two-byte length.
				int kmcKeyPos = kmcCertPos + 2 + ((int) (body[kmcCertPos + 0] & 0xff) * 256 + (int) (body[kmcCertPos + 1] & 0xff));
				int kmcKeyLength = (int) (body[kmcKeyPos + 0] & 0xff) * 256 + (int) (body[kmcKeyPos + 1] & 0xff);													
				byte[] kmcKey = new byte[kmcKeyLength];
				System.arraycopy(body, kmcKeyPos + 2, kmcKey, 0, kmcKeyLength);
				result.put("CERT", certByte);
				result.put("KEY", keyByte);
				result.put("KMCERT", kmcCert);
				result.put("KMKEY", kmcKey);
			}
		} 
		return result;
	}

	/**
	 * Reads the leading block: a two-byte big-endian length at offset 0, then that many bytes
	 * starting at offset 2.
	 */
	public byte[] readShortBlock(byte[] data) {
		int pos = 0;
		int length = (int) (data[pos + 0] & 0xff) * 256 + (int) (data[pos + 1] & 0xff);
		byte[] frame = new byte[length];
		System.arraycopy(data, 2, frame, 0, frame.length);

		return frame;	
	}

	public byte[] readByteBlock(byte[] data) {
		int pos = 0;
		// One length byte at offset 0, then the bytes; for example, 5 followed by "SC201".
		int length = data[pos];
		byte[] frame = new byte[length];
		System.arraycopy(data, 1, frame, 0, frame.length);

		return frame;
	}

	public byte[] readKeyBlock(byte[] data) {
		// Skips the first short block (2 + its length) and reads the two-byte-length block after
		// it.
		int length = readShortBlock(data).length + 2;
		int pos = length;
		int keyLength = (int) ((data[pos + 0] & 0xff) * 256 + (data[pos + 1] & 0xff));
		byte[] frame = new byte[keyLength];
		System.arraycopy(data, pos + 2, frame, 0, frame.length);

		return frame;
	}

	/**
	 * Walks past the code block (1 + length) and the message block (2 + length), then reads a
	 * two-byte length and that many encrypted bytes. It decrypts them with the given iv and key
	 * and drops as many trailing bytes as the last decrypted byte's value.
	 */
	public byte[] decrypt(byte[] data, byte[] iv, byte[] secretKey) throws SecureException, CertException {
		if (data == null) {
			throw new SecureException("NL101");
		}
		if (iv == null) {
			throw new SecureException("NL103");
		}
		if (secretKey == null) {
			throw new SecureException("NL104");
		}

		int length = 0;

		int pos = 0;

		pos += this.readByteBlock(data).length + 1;

		pos += this.readCertBlock(data).length + 2;

		length = (int) (data[pos + 0] & 0xff) * 256 + (int) (data[pos + 1] & 0xff);

		byte[] encrypted = new byte[length];
		byte[] dec = new byte[length];
		System.arraycopy(data, pos + 2, encrypted, 0, length);

		dec = new AesCipher().decrypt(encrypted, iv, secretKey);

		// With a last byte of 6, the final 6 bytes are removed.
		int postPadded = dec[dec.length - 1];
		if (postPadded > 16) {
			System.out.println("invalid padding");
		}
		byte[] plain = new byte[dec.length - postPadded];

		System.arraycopy(dec, 0, plain, 0, dec.length - postPadded);

		return plain;
	}

	/**
	 * Frame is [2-byte prefix][2-byte length = index + 1 + payload][index from offset 4][1-byte
	 * payload length at 44][payload from 45]. Byte 44 sits right after a 40-byte index.
	 */
	public byte[] wrapPacket(String prefix, byte[] index, byte[] encrypted) throws SecureException {
		if (index == null) {
			throw new SecureException("NL108");
		}

		byte[] frame = new byte[45 + encrypted.length];
		byte[] prefixByte = prefix.getBytes();
		for (int i = 0; i < 2; i++) {
			// The array is freshly zeroed, so += stores the prefix bytes; the prefix string needs
			// at least two bytes.
			frame[i] += prefixByte[i];
		}

		frame[2] = (byte) (((index.length + 1 + encrypted.length) >>> 8) & 0xff);
		frame[3] = (byte) (((index.length + 1 + encrypted.length) >>> 0) & 0xff);

		System.arraycopy(index, 0, frame, 4, index.length);

		// Only the low byte of the payload length is stored, so this field holds lengths up to
		// 255.
		frame[44] = (byte) ((encrypted.length >>> 0) & 0xff);

		System.arraycopy(encrypted, 0, frame, 45, encrypted.length);

		return frame;
	}

	/**
	 * Reads the block after the one-byte-length code block: a two-byte length at offset 1 + code
	 * length, then the text.
	 */
	public byte[] readCertBlock(byte[] data) {
		int length = readByteBlock(data).length;
		int pos = 1 + length;
		int certLength = (int) ((data[pos + 0] & 0xff) * 256 + (data[pos + 1] & 0xff));
		byte[] frame = new byte[certLength];
		System.arraycopy(data, pos + 2, frame, 0, frame.length);

		return frame;
	}

	/**
	 * Derives index, key and IV from userRandomValue the same way register does, then pads and
	 * CBC-encrypts the plain bytes. The result is wrapped in a frame that carries a two-byte
	 * encrypted length.
	 */
	public byte[] encryptPayload(String prefix, String userRandomValue, byte[] plain) throws SecureException, CertException {
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		// userRandomValue must be exactly 12 characters, the length of the digit string register
		// produces.
		if (userRandomValue.length() != 12) {
			throw new SecureException("NL107");
		}
		byte[] index = new byte[20]; 
		byte[] secretKey = new byte[16];
		byte[] iv = new byte[16];
		byte[] buffer;
		buffer = userRandomValue.getBytes();
		String tempRandomValue = new String(buffer, 0, 12);
		KSNative.a().icrpcore(index, secretKey, iv, buffer, buffer.length);
		data.put("INDEX", AssetUtil.toHexString(index).getBytes());
		data.put("USERRANDOMVALUE", tempRandomValue);
		data.put("SEED_SKEY", secretKey);
		data.put("SEED_IV", iv);

		index = (byte[]) data.get("INDEX");
		secretKey = (byte[]) data.get("SEED_SKEY");
		iv = (byte[]) data.get("SEED_IV");

		if (plain == null) {
			throw new SecureException("NL100");
		}

		if (iv == null) {
			throw new SecureException("NL103");
		}

		if (secretKey == null) {
			throw new SecureException("NL104");
		}

		// PKCS#7 방식 패딩
		int prePadded = 16 - plain.length % 16;
		// Padding always adds 1 to 16 bytes: 10 bytes get 6 bytes of value 6, and 16 bytes get a
		// full extra block of 16s, for 32 in all.
		int length = plain.length + prePadded;
		byte[] padded = new byte[length];
		System.arraycopy(plain, 0, padded, 0, plain.length);
		for (int i = 0; i < prePadded; i++) {
			padded[plain.length + i] = (byte) prePadded;
		}

		AesCipher crypt = new AesCipher();

		if (length == 0) {
			throw new CertException(-3503);
		}

		if (length % 16 != 0) {
			throw new CertException(-3502);
		}

		if (iv.length == 0) {
			throw new CertException(-3504);
		}

		if (secretKey.length == 0) {
			throw new CertException(-3505);
		}

		byte[] encrypted = new byte[length];
		byte[] vector = new byte[16];

		crypt.setKey(secretKey, false);
		// The vector starts as a copy of the IV, so the iv array itself is not changed.
		System.arraycopy(iv, 0, vector, 0, 16);

		// CBC 모드 블록 암호화
		for (int i = 0; i < length / 16; i++) {

			for (int j = 0; j < 16; j++) {
				// Each plaintext block is XORed into the previous ciphertext block (the IV for the
				// first) before encryption, and the result becomes the next vector.
				vector[j] = (byte) (vector[j] ^ padded[j + i * 16]);
			}
			vector = crypt.encryptBlock(vector);
			System.arraycopy(vector, 0, encrypted, i * 16, 16);
		}

		// Frame is [2-byte prefix][2-byte length = index + 2 + encrypted][index][2-byte encrypted
		// length][encrypted]. The size encrypted + 46 matches a 40-byte index.
		byte[] frame = new byte[encrypted.length + 46];
		byte[] prefixByte = prefix.getBytes();
		for (int i = 0; i < 2; i++) {
			frame[i] += prefixByte[i];
		}

		frame[2] = (byte) (((index.length + 2 + encrypted.length) >>> 8) & 0xff);
		frame[3] = (byte) (((index.length + 2 + encrypted.length) >>> 0) & 0xff);

		System.arraycopy(index, 0, frame, 4, index.length);

		frame[index.length + 4] = (byte) ((encrypted.length >>> 8) & 0xff);
		frame[index.length + 4 + 1] = (byte) ((encrypted.length >>> 0) & 0xff);

		System.arraycopy(encrypted, 0, frame, index.length + 4 + 2, encrypted.length);

		return frame;
	}
}
