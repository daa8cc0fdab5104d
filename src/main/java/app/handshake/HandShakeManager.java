/*
 * Runs the client side of a three-message key agreement with a server, then encrypts and decrypts
 * application data under the agreed session key. initHandShakeClient builds the hello with a
 * 20-byte client random. updateHandShakeClient parses the server reply, stores the negotiated
 * settings in config, prepares key material and answers. finalHandShakeClient checks the randoms
 * the server sends back and returns an encrypted confirmation. The three must run in that order on
 * one instance, because each reads fields the previous one set; the negotiated version (3001, 5001
 * or 5101), pad length, integrity flag and hash algorithm then steer encryptData and decryptData.
 */
package app.handshake;

import app.codec.format.CertVerifier;
import app.codec.format.FormatCodec;
import app.codec.format.SeedKeyHelper;
import app.security.keystore.HandShakeConfig;
import app.handshake.exception.CryptoException;

import com.initech.core.INISAFECore;
import com.initech.core.crypto.INICipher;
import com.initech.core.util.Base64Util;
import com.initech.core.util.LogUtil;
import com.initech.core.wrapper.util.Hex;
import com.initech.inibase.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * Keeps all handshake and session state in fields of this object and of HandShakeBase (config,
 * cipher, iv, serverMode), so the handshake calls and later data calls must all go through the
 * same instance.
 */
public class HandShakeManager extends HandShakeBase implements Serializable
{
	/**
	 * For 3001 and 5001 this holds the server random read from the reply, which is encrypted back
	 * to the server and must match the second half of the final message; for 5101 it is
	 * overwritten with the client random once that has been encrypted.
	 */
	public byte[] nonce;
	/**
	 * Digest name passed to the asymmetric encrypt and decrypt calls on the 5101 path; the 3001
	 * and 5001 session-key encryption passes its own fixed digest instead.
	 */
	public String secureHashAlg = "SHA256";

	/**
	 * Transient, so it is not written during serialization, and a deserialized instance gets null
	 * here because field initializers do not run when a Serializable object is restored.
	 */
	public transient Logger log = Logger
		.getLogger(HandShakeManager.class);

	/**
	 * Symmetric data key: makeSessionKey sets it, the wrapping step replaces it with its masked
	 * form, finalHandShakeClient unmasks it, and for 5101 finalHandShakeClient derives it from the
	 * two randoms.
	 */
	public SecretKey sessionKey;
	/**
	 * Client random sent in the hello; for 3001 and 5001 it must come back as the first 20 bytes
	 * of the decrypted final message.
	 */
	public byte[] randomByte = null;
	/**
	 * Despite the name, this holds the random XOR pad used to mask the session key, not a
	 * ciphertext; finalHandShakeClient XORs it with the stored key again to recover the real key.
	 */
	public byte[] encryptedSessionKey = null;
	/**
	 * Result of the most recent XOR between the pad and the session key bytes, used to build the
	 * replacement key object.
	 */
	public byte[] wrappedSessionKey = null;
	/**
	 * Used only by 5101: 20 bytes sent encrypted under the server public key and checked against
	 * the first half of the decrypted final message.
	 */
	public byte[] clientRandom = null;

	/**
	 * Runs once when the class loads: compares the installed crypto, PKI and core library versions
	 * with fixed minimums, prints a notice if needed, and registers the class.
	 */
	static
	{
		try
		{
			// Dots are removed so a version such as "4.0.4" becomes the integer 404; any character
			// that is not a digit makes parseInt throw and sends control to the catch below.
			String cryptoVersion = INISAFECore.getCryptoVersion()
				.replaceAll("\\.", "");
			String pkiVersion = INISAFECore.getPKIVersion()
				.replaceAll("\\.", "");
			String coreVersion = INISAFECore.getVersion()
				.replaceAll("\\.", "");

			int cryptoVer = Integer.parseInt(cryptoVersion);
			int pkiVer = Integer.parseInt(pkiVersion);
			int coreVer = Integer.parseInt(coreVersion);

			// Each version is compared on its own; for example core "2.1.3" gives 213, which is
			// not below 213 and passes. An old module only prints a notice to standard output, and
			// nothing is thrown.
			if ((cryptoVer < 404) || (pkiVer < 114) || (coreVer < 213))
			{
				System.out.println("");
				System.out.println("[확인 사항]");
				System.out
					.println("INISAFE Crypto v4.0.4 이상을 적용하셔야 합니다.");
				System.out
					.println("INISAFE PKI v1.1.4 이상을 적용하셔야 합니다.");
				System.out
					.println("INISAFE Core v2.1.3 이상을 적용하셔야 합니다.");
				System.out
					.println("JDK/JRE버전은 1.4이상을 사용하셔야 합니다.");
				System.out.println("현재 INISAFE Crypto 버전: "
					+ cryptoVer);
				System.out.println("현재 INISAFE PKI 버전: " + pkiVer);
				System.out.println("현재 INISAFE Core 버전: " + coreVer);
				System.out.println("");
			}
		}
		catch (Exception e)
		{
			// Any exception from the version getters or from parsing is reduced to a printed
			// notice asking to check that the modules are installed.
			System.out.println("[확인 사항]");
			System.out
				.println("INISAFE Crypto, INISAFE PKI, INISAFE Core 모듈이 설치되었는지 확인하십시오.");
		}

		// Registration runs whether or not the version check passed or threw.
		ModuleRegistry.register("HandShakeManager");
	}

	/**
	 * Builds the client or server state. The order matters: config must exist before
	 * loadPrivateKeyPassword reads the password flag and profile, and that method also loads the
	 * keystore before the stream is set up.
	 */
	public HandShakeManager(InputStream is, boolean serverMode) throws CryptoException
	{
		super.serverMode = serverMode;

		this.config = new HandShakeConfig("HandShake_Service", null);
		// The version starts as "0", while initHandShakeClient accepts only null, 3001, 5001 or
		// 5101, so a supported value has to be in config by the time the handshake begins.
		this.config.setClientVersion("0");

		loadPrivateKeyPassword();
		setupStream(is);
	}

	/**
	 * Builds the first message: type 1101 and a ver record, then for 3001 and 5001 a ran1 record
	 * with a fresh 20-byte client random, and for 5001 also a ctyp record with the certificate
	 * type; 5101 sends only the version. For 3001 the raw message is 44 bytes: 4 for the type,
	 * 4+4+4 for ver, and 4+4+20 for ran1. Any failure, including an unsupported version, is logged
	 * and rethrown as code 2502.
	 */
	public byte[] initHandShakeClient(byte[] encbase64) throws CryptoException
	{
		StringBuffer buffer = new StringBuffer();

		buffer
			.append("[initHandShakeClient] Client Information -> Server\r\n");

		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		byte[] encoded;
		try
		{
			this.randomByte = new byte[20];

			// Kept in a field because finalHandShakeClient compares it with the client random the
			// server echoes back.
			this.randomByte = RandomBytes.generate(20, this.config.isSecureRandom());

			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);

			// A null version is treated exactly like 3001.
			if (this.config.getClientVersion() == null
				|| this.config.getClientVersion().equals("3001"))
			{
				dos.write("1101".getBytes());

				dos.write("ver\000".getBytes());
				// writeInt emits the length as 4 big-endian bytes, which the readInt calls in the
				// parsing methods expect.
				dos.writeInt(4);

				dos.write("3001".getBytes());

				dos.write("ran1".getBytes());
				dos.writeInt(20);
				dos.write(this.randomByte);
			}
			else if (this.config.getClientVersion().equals("5001"))
			{
				dos.write("1101".getBytes());

				dos.write("ver\000".getBytes());
				dos.writeInt(4);

				dos.write("5001".getBytes());

				dos.write("ran1".getBytes());
				dos.writeInt(20);
				dos.write(this.randomByte);

				// The certificate type sent here is also what updateHandShakeClient checks to
				// decide whether the server certificate is verified.
				dos.write("ctyp".getBytes());
				dos.writeInt(this.config.getCertType().length());
				dos.write(this.config.getCertType().getBytes());
			}
			else if (this.config.getClientVersion().equals("5101"))
			{
				dos.write("1101".getBytes());

				dos.write("ver\000".getBytes());
				dos.writeInt(4);

				dos.write("5101".getBytes());
			}
			else
			{
				this.log
					.error("지원하지 않는 프로토콜 버전 입니다. ClientVersion=[" + this.config.getClientVersion() + "]");
				throw new CryptoException("지원하지 않는 프로토콜 버전 입니다. ClientVersion=[" + this.config.getClientVersion() + "]");
			}

			dos.flush();

			byte[] data = bos.toByteArray();

			buffer.append(" - random(HEX) : " + Hex.dumpHex(this.randomByte))
				.append("\r\n");

			buffer.append(" - random(Base64) : " + new String(Base64Util.encode(this.randomByte, this.config.getBase64Flags())))
				.append("\r\n");

			// Without a message encoding flag the bytes go out as Base64 and then URL encoding;
			// with a flag, FormatCodec maps it to a chain name and applies that chain. The parsing
			// methods decode replies using the same flag, so both sides have to agree on it.
			if (this.config.getMsgEncodingFlag() == null)
			{
				byte[] encodeB64 = Base64Util.encode(data,
					this.config.getBase64Flags());
				encoded = URLEncoder.encode(new String(encodeB64)).getBytes();
			}
			else
			{
				String code = FormatCodec
					.mapCode(this.config.getMsgEncodingFlag());

				encoded = FormatCodec.encodeChain(code, data);
			}

			buffer.append(
				" - Client Info : " + Hex.dumpHex(encoded))
				.append("\r\n");

			this.log.debug(buffer.toString());
		}
		catch (Exception e)
		{
			this.log.error(buffer.toString());
			LogUtil.writeStackTrace(this.log, e);
			throw new CryptoException("It cannot initHandShakeClient",
				"2502");
		}
		finally
		{
			if (dos != null)
			{
				try
				{
					dos.close();
				}
				catch (IOException ignored)
				{
				}
			}
			if (bos != null)
			{
				try
				{
					bos.close();
				}
				catch (IOException ignored)
				{
				}
			}

		}

		return encoded;
	}

	/**
	 * Parses the server reply, records the negotiated settings in config, then builds and encodes
	 * the second client message. Records are read strictly in order, and the version decides which
	 * optional records are expected; a record length of zero or less throws. Every CryptoException
	 * raised while parsing is rethrown as it is, and other failures become 2507. After the reply
	 * is built, the session key may be masked for storage.
	 */
	public byte[] updateHandShakeClient(byte[] encbase64)
		throws CryptoException
	{
		byte[] serverCert = null;
		byte[] data = null;
		byte[] encNonce = null;
		byte[] random_len = null;
		int certLen = 0;

		String certReq = "N";

		StringBuffer buffer = new StringBuffer();

		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try
		{
			buffer
				.append("[updateHandShakeClient] Receive Server Info\r\n");

			buffer.append(
				" - Server Info(Hex) : " + Hex.dumpHex(encbase64))
				.append("\r\n");

			// Reverses the encoding used on send: URL-decode then Base64-decode, or the
			// flag-mapped FormatCodec chain.
			if (this.config.getMsgEncodingFlag() == null)
			{
				byte[] decodeB64 = Base64Util.decode(URLDecoder.decode(
					new String(encbase64)).getBytes());

				data = decodeB64;
			}
			else
			{
				String code = FormatCodec
					.mapCode(this.config.getMsgEncodingFlag());

				data = FormatCodec.decodeChain(code, encbase64);
			}

			buffer.append(
				" - Server Info(Base64) : " + Hex.dumpHex(data))
				.append("\r\n");

			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);

			// The tag names read throughout are logged, but their contents are never compared, so
			// records are recognised only by their position.
			byte[] msgType = new byte[4];
			dis.readFully(msgType);

			buffer.append(
				" -- msgType : " + new String(msgType))
				.append("\r\n");

			byte[] certName = new byte[4];
			dis.readFully(certName);

			logMessage("d", "NET_UpdateHandShake certName = [" + new String(certName) + "]");

			// The first record is the server certificate or public key. It is required, is passed
			// to the base class through setCertificate, and is later echoed in the ccrt record.
			certLen = dis.readInt();
			if (certLen > 0)
			{
				serverCert = new byte[certLen];
				dis.readFully(serverCert);

				buffer.append(
					" -- Certificate or PublicKey : " + Hex.dumpHex(serverCert))
					.append("\r\n");

				super.setCertificate(serverCert);
			}
			else
			{
				throw new CryptoException("Cert Length = " + certLen);
			}

			// Only 3001 and 5001 carry a server random; it is stored as nonce so it can be
			// encrypted back to the server and checked again in the final message.
			if ((this.config.getClientVersion().equals("3001"))
				|| (this.config.getClientVersion().equals("5001")))
			{
				byte[] randomName = new byte[4];
				dis.readFully(randomName);

				logMessage("d", "NET_UpdateHandShake randomName = [" + new String(randomName) + "]");

				int randomLen = dis.readInt();

				logMessage("d", "NET_UpdateHandShake randomLen = [" + randomLen + "]");
				if (randomLen > 0)
				{
					byte[] encRandom = new byte[randomLen];
					dis.readFully(encRandom);

					buffer
						.append(
							" -- Random(Hex) : " + Hex.dumpHex(encRandom)).append("\r\n");

					buffer
						.append(
							" -- Random(Hex) : " + new String(Base64Util.encode( encRandom, this.config.getBase64Flags())))
								.append("\r\n");

					this.nonce = encRandom;
				}
				else
				{
					throw new CryptoException("Random Length = " + randomLen);
				}
			}

			byte[] algName = new byte[4];
			dis.readFully(algName);

			logMessage("d", "NET_UpdateHandShake algName = [" + algName + "]");

			int algLen = dis.readInt();

			byte[] algMessage = null;
			if (algLen > 0)
			{
				algMessage = new byte[algLen];
				dis.readFully(algMessage);

				buffer
					.append(
						" -- alg : " + new String(algMessage))
						.append("\r\n");
			}
			else
			{
				throw new CryptoException("Algorithm Length = " + algLen);
			}

			// The algorithm text is turned into a transformation name and saved as the key
			// generation algorithm that makeSessionKey and the key-building calls use; a null
			// result means the name is not recognised.
			String stdTransformationName = FormatCodec
				.buildTransformation(new String(algMessage));

			if (stdTransformationName == null)
			{
				throw new CryptoException("No such Algorithm: " + new String(algMessage));
			}

			this.config.setKeyGenAlg(stdTransformationName);
			logMessage("d", "keyGenAlg: " + this.config.getKeyGenAlg());

			byte[] encodingFlagName = new byte[4];
			dis.readFully(encodingFlagName);

			buffer.append(
				" -- Encoding flagName : " + new String(encodingFlagName))
				.append("\r\n");

			// The flag is stored in config and then validated by setEncodingFlag, which accepts
			// only 0000, 0001, 0010 or 0011, so any other value aborts the handshake.
			int flagLen = dis.readInt();

			byte[] encodingFlag = null;
			if (flagLen > 0)
			{
				encodingFlag = new byte[flagLen];
				dis.readFully(encodingFlag);

				buffer.append(
					" -- Encoding flag : " + new String(encodingFlag))
					.append("\r\n");

				this.config.setEncodingFlag(new String(encodingFlag));

				setEncodingFlag(new String(encodingFlag));
			}
			else
			{
				throw new CryptoException("Flag Length = " + flagLen);
			}

			// Only 5001 carries a client certificate request; a value of Y later adds a ccrt
			// record to the reply.
			if (this.config.getClientVersion().equals("5001"))
			{
				byte[] ccert_req_Name = new byte[4];
				dis.readFully(ccert_req_Name);

				logMessage("d", "NET_UpdateHandShake ccert_req_Name = [" + new String(ccert_req_Name) + "]");

				int ccert_req_Len = dis.readInt();

				logMessage("d", "NET_UpdateHandShake ccert_req_Len = [" + ccert_req_Len + "]");
				if (ccert_req_Len > 0)
				{
					byte[] certReqBuf = new byte[ccert_req_Len];
					dis.readFully(certReqBuf);

					certReq = new String(certReqBuf);

					this.config.setCertReq(certReq);

					buffer.append(
						" -- Cert Req : " + certReq).append(
						"\r\n");
				}
				else
				{
					throw new CryptoException("Client Cert Request Length = " + ccert_req_Len);
				}

			}

			// The pad length arrives as decimal text, for example the bytes "16" give a 16-byte
			// random pad in encryptData; text that is not a number makes parseInt throw, and that
			// surfaces as 2507.
			if ((this.config.getClientVersion().equals("5001"))
				|| (this.config.getClientVersion().equals("5101")))
			{
				byte[] ranpad_Name = new byte[4];
				dis.readFully(ranpad_Name);

				logMessage("d", "NET_UpdateHandShake ranpad_Name = [" + new String(ranpad_Name) + "]");

				int ranpad_Len = dis.readInt();

				logMessage("d", "NET_UpdateHandShake ranpad_Len = [" + ranpad_Len + "]");
				if (ranpad_Len > 0)
				{
					random_len = new byte[ranpad_Len];
					dis.readFully(random_len);

					buffer.append(
						" -- Random Len : " + new String(random_len))
						.append("\r\n");

					this.config.setRandomPadLen(Integer
						.parseInt(new String(random_len)));
				}
				else
				{
					throw new CryptoException("Random Padding Length = " + ranpad_Len);
				}

			}

			// Only 5001 carries the integrity flag. It is stored as text, and encryptData and
			// decryptData compare it with N or Y.
			if (this.config.getClientVersion().equals("5001"))
			{
				byte[] integrity_chk_Name = new byte[4];

				dis.readFully(integrity_chk_Name);

				logMessage("d", "NET_UpdateHandShake integrity_chk_Name = [" + new String(integrity_chk_Name) + "]");

				int integrity_chk_Len = dis.readInt();

				logMessage("d", "NET_UpdateHandShake integrity_chk_Len = [" + integrity_chk_Len + "]");

				if (integrity_chk_Len > 0)
				{
					byte[] integrityCheck = new byte[integrity_chk_Len];
					dis.readFully(integrityCheck);

					logMessage("d", "NET_UpdateHandShake integrity_chk = [" + new String(integrityCheck) + "]");

					buffer.append(
						" -- Integrity : " + new String(random_len))
						.append("\r\n");

					this.config.setIntegrityCheck(new String(
						integrityCheck));
				}
				else
				{
					throw new CryptoException("Integrity Check Option Length = " + integrity_chk_Len);
				}

			}

			// The hash algorithm named here is the one encryptData and decryptData use for the
			// integrity digest in 5001 and 5101.
			if ((this.config.getClientVersion().equals("5001"))
				|| (this.config.getClientVersion().equals("5101")))
			{
				byte[] hash_alg_Name = new byte[4];

				dis.readFully(hash_alg_Name);

				logMessage("d", "NET_UpdateHandShake hash_alg_Name = [" + new String(hash_alg_Name) + "]");

				int hash_alg_Len = dis.readInt();

				logMessage("d", "NET_UpdateHandShake hash_alg_Len = [" + hash_alg_Len + "]");

				if (hash_alg_Len > 0)
				{
					byte[] hashAlg = new byte[hash_alg_Len];
					dis.readFully(hashAlg);

					buffer.append(
						" -- Hash Alg : " + new String(hashAlg))
						.append("\r\n");

					this.config.setHashAlg(new String(hashAlg));

				}
				else
				{
					throw new CryptoException("Hash Algorithm = " + hash_alg_Len);
				}
			}

			// The server certificate is verified only when the certificate type is CERT, a peer
			// certificate is present in config, and this instance is not in server mode.
			if ("CERT".equalsIgnoreCase(this.config.getCertType()))
			{
				if (this.config.getPeerCertificate(1) != null)
				{
					if ((!this.serverMode)
						&& (!CertVerifier.verify(this.config
							.getPeerCertificate(1),
							this.config, this.config
								.getVerifyOptions())))
					{
						this.log
							.error("Certificate Verify Fail ! ");
						throw new CryptoException(
							"Certificate Verify Fail !");
					}

				}

			}

			// Leftover bytes after the last expected record are rejected with code 2506, so a
			// reply with extra or misordered records fails here.
			if (dis.available() > 0)
			{
				logMessage("e",
					"HandShakeManager :: updateHandShakeClient :: dis.available() <= 0");

				throw new CryptoException("out of data length", "2506");
			}

			this.log.debug(buffer.toString());
		}
		catch (CryptoException e)
		{
			// Protocol errors raised above keep their own message and code; only other exceptions
			// are logged with the raw input and wrapped as 2507.
			throw e;
		}
		catch (Exception e)
		{
			this.log.error(buffer.toString());
			LogUtil.writeStackTrace(this.log, e);

			logMessage("e",
				"HandShakeManager :: updateHandShakeClient :: NET_UpdateHandShake");
			logMessage("e", "serverPhase2: " + Hex.dumpHex(encbase64));
			logMessage("e", "serverCert: " + Hex.dumpHex(serverCert));
			logMessage("e", "nonce: " + Hex.dumpHex(this.nonce));

			throw new CryptoException("updateHandShakeClient step - 1",
				"2507");
		}
		finally
		{
			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (IOException ignored)
				{
				}
			}
			if (bais != null)
			{
				try
				{
					bais.close();
				}
				catch (IOException ignored)
				{
				}
			}

		}

		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		byte[] encoded = null;
		int enc_random_len = 0;
		byte[] encSessionKey = null;
		int enc_session_key_len = 0;
		// This local shadows the field; makeSessionKey stores the same key in the field too, and
		// the wrapping step at the end reads this local.
		SecretKey sessionKey = null;

		data = null;

		// 3001 and 5001 create a fresh symmetric session key and encrypt its bytes with the server
		// key: OAEP with SHA256 for 5001, PKCS1 with SHA1 for 3001. Failures log the certificate
		// and become code 2508.
		if ((this.config.getClientVersion().equals("3001"))
			|| (this.config.getClientVersion().equals("5001")))
		{
			try
			{
				logMessage("d",
					"NET_UpdateHandShake makeSessionKey start");
				sessionKey = makeSessionKey();

				logMessage("d",
					"NET_UpdateHandShake sessionKey encrypt start");
				logMessage("d", "NET_UpdateHandShake sessionKeyEncryptAlg [" + this.config.getSessionKeyEncryptAlg() + "]");

				if (this.config.getClientVersion().equals("5001"))
				{
					super.prepareCipher();
					encSessionKey = super.asymmetricEncrypt(-1,
						"RSA/ECB/OAEPPadding", "SHA256",
						sessionKey.getEncoded());
				}
				else if (this.config.getClientVersion()
					.equals("3001"))
				{
					super.prepareCipher();
					encSessionKey = super.asymmetricEncrypt(-1,
						"RSA/ECB/PKCS1Padding", "SHA1",
						sessionKey.getEncoded());
				}
				else
				{
					this.config.getSessionKeyEncryptAlg();
					super.prepareCipher();
					encSessionKey = super
						.asymmetricEncrypt(-1, this.config
							.getSessionKeyEncryptAlg(),
							this.secureHashAlg, sessionKey
								.getEncoded());
				}

				enc_session_key_len = encSessionKey.length;

				logMessage(
					"d",
					"Key_StepC02 NET_UpdateHandShake ClientVersion [" + this.config .getClientVersion() + "]");

				logMessage(
					"d",
					"Key_StepC02 NET_UpdateHandShake sessionKeyEncryptAlg [" + this.config .getSessionKeyEncryptAlg() + "]");

				logMessage(
					"d",
					"Key_StepC02 NET_UpdateHandShake secure_hashAlg [" + this.secureHashAlg + "]");

				logMessage(
					"d",
					"Key_StepC02 NET_UpdateHandShake encSessionKey [" + Hex.dumpHex(encSessionKey) + "]");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				LogUtil.writeStackTrace(this.log, e);
				try
				{
					logMessage("e", "HandShakeManager :: updateHandShakeClient :: serverCert:" + Hex.dumpHex(this.config.getLocalCertificate(1).getEncoded()));
					logMessage("e", "HandShakeManager :: updateHandShakeClient :: encSessionKey:" + Hex.dumpHex(encSessionKey));
				}
				catch (Exception ex)
				{
				}
				throw new CryptoException("updateHandShakeClient step - 2", "2508");
			}
		}
		try
		{
			// 3001 and 5001 encrypt the server random under the new session key. 5101 instead
			// makes its own 20-byte random, encrypts it with the server public key, and keeps it
			// as nonce. Failures become 2509.
			if ((this.config.getClientVersion().equals("3001"))
				|| (this.config.getClientVersion().equals("5001")))
			{
				logMessage("d",
					"NET_UpdateHandShake randomByte2(nonce) encrypt start");
				// Uses the unmasked local key; the masking step runs only after the whole message
				// is built.
				encNonce = this.cipher.Symmetric_encrypt(sessionKey,
					this.iv, this.config.getDataEncryptAlg(), this.nonce);

				enc_random_len = encNonce.length;

				logMessage("d",
					"NET_UpdateHandShake encrypted randomByte2 [" + Hex.dumpHex(encNonce) + "]");

				logMessage(
					"d",
					"NET_UpdateHandShake encrypted randomByte2 [" + new String( Base64Util.encode( encNonce, this.config.getBase64Flags())) + "]");

				logMessage("d", "NET_UpdateHandShake nonce encrypt end");
			}
			else if (this.config.getClientVersion().equals("5101"))
			{
				this.clientRandom = new byte[20];

				logMessage("d", this.config.getClientVersion() + " makes client random.");
				this.clientRandom = RandomBytes.generate(20, this.config.isSecureRandom());

				logMessage("d", "client_random: " + Hex.dumpHex(this.clientRandom));

				logMessage("d", "client_random encrypt by serverkey");
				logMessage("d", "serverPubKey : " + Hex.dumpHex(this.config.getPublicKey(1).getEncoded()));
				logMessage("d", "=====> secure_hashAlg : " + this.secureHashAlg);

				this.config.getSessionKeyEncryptAlg();
				super.prepareCipher();
				encNonce = super.asymmetricEncrypt(-1, this.config.getSessionKeyEncryptAlg(), this.secureHashAlg, this.clientRandom);

				enc_random_len = encNonce.length;

				logMessage("d", "encrypted client_random : " + Hex.dumpHex(encNonce));

				this.nonce = this.clientRandom;
			}
		}
		catch (Exception e)
		{
			LogUtil.writeStackTrace(this.log, e);
			logMessage("e",
				"HandShakeManager :: updateHandShakeClient :: NET_UpdateHandShake nonce:" + Hex.dumpHex(this.nonce));
			throw new CryptoException("It cannot ecrypt", "2509");
		}
		try
		{
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);

			// Second message, type 1102: 3001 sends er2 (the encrypted server random) and esk (the
			// encrypted session key); 5001 adds ccrt with the server certificate when certReq is
			// Y; 5101 sends er1 (the encrypted client random) and ccrt. An unsupported version,
			// like any framing or encoding failure, leaves as 2510.
			if (this.config.getClientVersion().equals("3001"))
			{
				dos.write("1102".getBytes());

				dos.write("er2\000".getBytes());
				dos.writeInt(enc_random_len);
				dos.write(encNonce);

				dos.write("esk\000".getBytes());
				dos.writeInt(enc_session_key_len);
				dos.write(encSessionKey);
			}
			else if (this.config.getClientVersion().equals("5001"))
			{
				dos.write("1102".getBytes());

				dos.write("er2\000".getBytes());
				dos.writeInt(enc_random_len);
				dos.write(encNonce);

				dos.write("esk\000".getBytes());
				dos.writeInt(enc_session_key_len);
				dos.write(encSessionKey);

				if (certReq.equalsIgnoreCase("Y"))
				{
					dos.write("ccrt".getBytes());
					dos.writeInt(certLen);
					dos.write(serverCert);
				}
			}
			else if (this.config.getClientVersion()
				.equals("5101"))
			{
				dos.write("1102".getBytes());
				dos.write("er1\000".getBytes());
				dos.writeInt(enc_random_len);
				dos.write(encNonce);
				dos.write("ccrt".getBytes());
				dos.writeInt(certLen);
				dos.write(serverCert);
			}
			else
			{
				logMessage("e", "지원하지 않는 프로토콜 버전 입니다. ClientVersion=[" + this.config.getClientVersion() + "]");
				throw new CryptoException("지원하지 않는 프로토콜 버전 입니다. ClientVersion=[" + this.config.getClientVersion() + "]");
			}

			dos.flush();

			data = bos.toByteArray();

			logMessage("d",
				"NET_UpdateHandShake Origin Data [" + Hex.dumpHex(data) + "]");

			logMessage(
				"d",
				"NET_UpdateHandShake Origin Data [" + new String( Base64Util.encode(data, this.config.getBase64Flags())) + "]");

			logMessage("d", "NET_UpdateHandShake end");
			if (this.config.getMsgEncodingFlag() == null)
			{
				byte[] encodeB64 = Base64Util.encode(data,
					this.config.getBase64Flags());

				encoded = URLEncoder.encode(new String(encodeB64))
					.getBytes();
			}
			else
			{
				String code = FormatCodec.mapCode(this.config
					.getMsgEncodingFlag());

				encoded = FormatCodec.encodeChain(code, data);
			}

		}
		catch (Exception e)
		{
			LogUtil.writeStackTrace(this.log, e);
			logMessage("e",
				"NET_UpdateHandShake Origin Data [" + Hex.dumpHex(data) + "]");

			logMessage("e",
				"HandShakeManager :: updateHandShakeClient :: " + e.getMessage());

			throw new CryptoException("It cannot read data stream",
				"2510");
		}
		finally
		{
			if (dos != null)
			{
				try
				{
					dos.close();
				}
				catch (IOException ignored)
				{
				}
			}
			if (bos != null)
			{
				try
				{
					bos.close();
				}
				catch (IOException ignored)
				{
				}
			}

		}

		// When wrapping is on, the stored key becomes the key XOR a fresh pad of equal length, and
		// the pad is kept in encryptedSessionKey. For example, a key byte 0x5A with pad byte 0x3C
		// is stored as 0x66, and 0x66 XOR 0x3C gives 0x5A back. The local key is null for 5101, so
		// nothing is masked there, and failures here are only logged.
		if (this.config.isWrapSessionKey())
		{
			try
			{
				if (sessionKey != null)
				{
					// mask the session key with a random pad of the same length
					byte[] wrappingRandom = RandomBytes.generate(
						sessionKey.getEncoded().length,
						this.config.isSecureRandom());

					this.encryptedSessionKey = wrappingRandom;
					this.wrappedSessionKey = FormatCodec.xor(
						wrappingRandom, sessionKey.getEncoded());

					// The key object is rebuilt from the masked bytes using the negotiated key
					// generation algorithm.
					this.sessionKey = this.cipher
						.Symmetric_makeSessionKey(
							this.wrappedSessionKey,
							this.config.getKeyGenAlg());
				}
			}
			catch (Exception e)
			{
				LogUtil.writeStackTrace(this.log, e);
			}
		}

		return encoded;
	}

	/**
	 * Reads the server's final message (type, random tag, length, encrypted randoms), unmasks the
	 * session key if wrapping is on, decrypts the randoms and checks them against what was sent.
	 * It then returns an encrypted type 1103 confirmation. It depends on updateHandShakeClient
	 * having set randomByte or clientRandom, nonce and the session key on this instance.
	 */
	public byte[] finalHandShakeClient(byte[] finalData)
		throws CryptoException
	{
		byte[] random = null;
		try
		{
			logMessage("d", "NET_FinalHandShake start");
			logMessage("d", "HandShakeMsgEncodingFlag : " + this.config.getMsgEncodingFlag());
			byte[] data = null;
			if (this.config.getMsgEncodingFlag() == null)
			{
				byte[] decodeB64 = Base64Util.decode(URLDecoder.decode(new String(finalData)).getBytes());

				data = decodeB64;
			}
			else
			{
				String code = FormatCodec.mapCode(this.config.getMsgEncodingFlag());

				data = FormatCodec.decodeChain(code, finalData);
			}

			logMessage("d", "NET_FinalHandShake Origin received data = [" + Hex.dumpHex(data) + "]");

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			byte[] msgType = new byte[4];
			dis.readFully(msgType);
			logMessage("d", "NET_FinalHandShake msgType = [" + new String(msgType) + "]");

			byte[] rand = new byte[4];
			dis.readFully(rand);
			logMessage("d", "NET_FinalHandShake randomName = [" + new String(rand) + "]");

			int randLen = dis.readInt();
			logMessage("d", "NET_FinalHandShake randomLen = [" + randLen + "]");
			if (randLen > 0)
			{
				random = new byte[randLen];
				dis.readFully(random);

				logMessage("d", "NET_FinalHandShake enc rand1+rand2 = [" + Hex.dumpHex(random) + "]");

				logMessage("d", "NET_FinalHandShake enc rand1+rand2 = [" + new String(Base64Util.encode(random, this.config.getBase64Flags())) + "]");
			}
			else
			{
				throw new CryptoException("Random Length = " + randLen);
			}
			// Bytes left after the random record are rejected with code 2519.
			if (dis.available() > 0)
			{
				logMessage("e", "HandShakeManager :: finalHandShakeClient :: dis.available() <= 0");
				throw new CryptoException("out of data length", "2519");
			}

			bais.close();
			dis.close();
		}
		catch (CryptoException e)
		{
			// CryptoExceptions from parsing are logged and rethrown unchanged; other failures
			// become 2520.
			LogUtil.writeStackTrace(this.log, e);
			logMessage("e", e.toString(), e);
			throw e;
		}
		catch (Exception e)
		{
			LogUtil.writeStackTrace(this.log, e);
			logMessage("e",
				"HandShakeManager :: finalHandShakeClient :: NET_FinalHandShake serverPhase3:" + Hex.dumpHex(finalData));

			throw new CryptoException("finalHandShakeClient step - 1",
				"2520");
		}

		byte[] data = null;
		// Undoes the mask applied in updateHandShakeClient by XORing the stored key with the saved
		// pad; any failure is only logged and the key is left as it was.
		if (this.config.isWrapSessionKey())
		{
			try
			{
				if (this.sessionKey != null)
				{
					this.wrappedSessionKey = FormatCodec.xor(this.encryptedSessionKey, this.sessionKey.getEncoded());

					this.sessionKey = this.cipher.Symmetric_makeSessionKey(this.wrappedSessionKey, this.config.getKeyGenAlg());
				}
			}
			catch (Exception e)
			{
				LogUtil.writeStackTrace(this.log, e);
				logMessage("e", e.toString(), e);
			}
		}

		try
		{
			logMessage("d", "FinalHandShake this.random1 = [" + Hex.dumpHex(this.randomByte) + "]");

			// 3001 and 5001 decrypt the randoms with the symmetric session key; 5101 decrypts them
			// through the base class's asymmetric private-key path. Either failure becomes 2521.
			if ((this.config.getClientVersion().equals("3001"))
				|| (this.config.getClientVersion().equals("5001")))
			{
				data = this.cipher.Symmetric_decrypt(this.sessionKey, this.iv, this.config.getDataEncryptAlg(), random);
			}
			else if (this.config.getClientVersion().equals("5101"))
			{
				this.config.getSessionKeyEncryptAlg();
				String keyName = this.config.profiles.get(this.config.profileName).keyName;
				data = super.asymmetricDecrypt(-1,
											   this.config.getSessionKeyEncryptAlg(),
											   this.secureHashAlg,
											   random,
											   false);
			}
		}
		catch (Exception e)
		{
			LogUtil.writeStackTrace(this.log, e);
			logMessage("e",
				"iv: " + Hex.dumpHex(this.iv));
			logMessage(
				"e",
				"dataEncryptAlg: " + this.config.getDataEncryptAlg());
			logMessage("e", "randomByte2: " + Hex.dumpHex(random));
			logMessage(
				"e",
				"HandShakeManager :: finalHandShakeClient :: NET_FinalHandShake Error: enc(rand1+rand2) decrypt fail");

			throw new CryptoException("It cannot decrypt with random",
				"2521");
		}

		// decrypted data is client random (20 bytes) followed by server random (20 bytes)
		if (this.config.getClientVersion().equals("5101"))
		{
			logMessage("d", "data = [" + Hex.dumpHex(data) + "]");
			logMessage("d", "this.randomByte = [" + Hex.dumpHex(this.randomByte) + "]");

			// The decrypted data needs at least 40 bytes; a shorter array makes arraycopy throw an
			// IndexOutOfBoundsException, and this code is outside any try block.
			byte[] server_random = new byte[20];
			byte[] client_random = new byte[20];

			System.arraycopy(data, 0, client_random, 0, 20);
			System.arraycopy(data, 20, server_random, 0, 20);

			logMessage("d", "client_random = [" + Hex.dumpHex(client_random) + "]");
			logMessage("d", "server_random = [" + Hex.dumpHex(server_random) + "]");

			// The echoed client random must equal the one encrypted in updateHandShakeClient; a
			// mismatch gives 2523.
			int rt = memcmp(this.clientRandom, client_random);

			if (rt != 0)
			{
				logMessage("e",
					"randomByte: " + this.randomByte);
				logMessage("e",
					"client_random: " + client_random);
				logMessage("e",
					"HandShakeManager :: finalHandShakeClient :: randomByte is not equals");

				throw new CryptoException("randomByte is not equals", "2523");
			}

			// For 5101 the session key is the server random XOR the client random, byte by byte;
			// for example 0x0F and 0xF0 give 0xFF. A failure to build the key is only logged.
			byte[] sessionKeyBytes = FormatCodec.xor(server_random, client_random);

			try
			{
				this.sessionKey = this.cipher.Symmetric_makeSessionKey(
					sessionKeyBytes, this.config.getKeyGenAlg());
			}
			catch (Exception e)
			{
				LogUtil.writeStackTrace(this.log, e);
				logMessage("e", e.toString());
			}
		}
		else if ((this.config.getClientVersion().equals("3001"))
			|| (this.config.getClientVersion().equals("5001")))
		{
			logMessage("d", "data = [" + Hex.dumpHex(data) + "]");

			logMessage("d",
				"this.randomByte = [" + Hex.dumpHex(this.randomByte) + "]");

			byte[] server_random = new byte[20];
			byte[] client_random = new byte[20];

			System.arraycopy(data, 0, client_random, 0, 20);
			System.arraycopy(data, 20, server_random, 0, 20);

			logMessage("d", "client_random = [" + Hex.dumpHex(client_random) + "]");

			logMessage("d", "server_random = [" + Hex.dumpHex(server_random) + "]");

			// For 3001 and 5001 the first half must equal the hello random and the second half the
			// server random, giving 2523 and 2522 respectively on a mismatch.
			int rt = memcmp(this.randomByte, client_random);

			if (rt != 0)
			{
				logMessage("e",
					"randomByte: " + this.randomByte);
				logMessage("e",
					"client_random: " + client_random);
				logMessage("e",
					"HandShakeManager :: finalHandShakeClient :: randomByte is not equals");

				throw new CryptoException("randomByte is not equals", "2523");
			}

			rt = memcmp(this.nonce, server_random);

			if (rt != 0)
			{
				logMessage("e",
					"nonce: " + this.nonce);
				logMessage("e",
					"server_random: " + server_random);
				logMessage("e",
					"HandShakeManager :: finalHandShakeClient :: memcmp(this.nonce, server_random) != 0");

				throw new CryptoException(
					"memcmp(this.nonce, server_random) != 0", "2522");
			}
		}

		// The confirmation is the fixed text "Handshake succeeded" encrypted under the session
		// key, framed as type 1103 with a res record and encoded like the other messages.
		// Encryption failures give 2524; framing or encoding failures give 2525.
		if (this.sessionKey != null)
		{
			byte[] data2 = null;
			int data2Len = 0;
			try
			{
				logMessage("d", "nonce encrypt start");
				data2 = this.cipher.Symmetric_encrypt(this.sessionKey, this.iv, this.config.getDataEncryptAlg(),
					"Handshake succeeded".getBytes());

				data2Len = data2.length;
				logMessage("d", "nonce encrypt end");
			}
			catch (Exception e)
			{
				LogUtil.writeStackTrace(this.log, e);
				logMessage("e", "iv: " + Hex.dumpHex(this.iv));
				logMessage("e", "dataEncryptAlg: " + this.config.getDataEncryptAlg());
				logMessage("e", "HandShakeManager :: finalHandShakeClient :: nonce:" + Hex.dumpHex(this.nonce));

				throw new CryptoException("It cannot encyrpt with session key", "2524");
			}

			try
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				DataOutputStream dos = new DataOutputStream(bos);
				try
				{
					dos.write("1103".getBytes());

					dos.write("res\000".getBytes());
					dos.writeInt(data2Len);
					dos.write(data2);

					data2 = bos.toByteArray();
					logMessage("d", "NET_FinalHandShake end");
				}
				finally
				{
					bos.close();
					dos.close();
				}

				byte[] encoded = null;
				if (this.config.getMsgEncodingFlag() == null)
				{
					byte[] encodeB64 = Base64Util.encode(data2, this.config.getBase64Flags());

					encoded = URLEncoder.encode(new String(encodeB64)).getBytes();
				}
				else
				{
					String code = FormatCodec.mapCode(this.config.getMsgEncodingFlag());

					encoded = FormatCodec.encodeChain(code, data2);
				}

				logMessage("d", "NET_FinalHandShake final data = [" + Hex.dumpHex(encoded) + "]");

				return encoded;
			}
			catch (Exception e)
			{
				LogUtil.writeStackTrace(this.log, e);
				logMessage("e", "HandShakeManager :: finalHandShakeClient :: nonce:" + Hex.dumpHex(this.nonce));

				throw new CryptoException("It cannot encoding", "2525");
			}
		}

		// Reached only when no session key exists at this point.
		throw new CryptoException("SeesionKey is null..");
	}

	/**
	 * Encrypts application data through encryptData for the configured version and then applies
	 * the named FormatCodec chain. The one compound format, ZIP_ENCBASE128, compresses with ZIP
	 * before encryption and applies ENCBASE128 after it.
	 */
	public byte[] encrypt(String format, byte[] data) throws CryptoException
	{
		if (debugEnabled)
		{
			logMessage("d",
				"format: " + format);
			logMessage("d", "data: " + Hex.dumpHex(data));

		}

		byte[] encData = null;

		if (format.equals("ZIP_ENCBASE128"))
		{
			byte[] zipData = FormatCodec.encodeChain("ZIP", data);
			byte[] encrypted = encryptData(zipData, this.config.getClientVersion());

			encData = FormatCodec.encodeChain("ENCBASE128", encrypted);
		}
		else
		{
			byte[] encrypted = encryptData(data, this.config.getClientVersion());

			encData = FormatCodec.encodeChain(format, encrypted);
		}

		logMessage("d",
			"encData: " + Hex.dumpHex(encData));

		return encData;
	}

	/**
	 * Builds the plaintext block for the given version and encrypts it with the session key, IV
	 * and data algorithm. 3001 encrypts the data alone. 5001 uses pad|data, hash|pad|data, data,
	 * or hash|data, depending on whether the pad length is positive and whether the integrity flag
	 * is N. 5101 always hashes, using pad|hash|data or hash|data. Any failure, including an
	 * unsupported version, becomes code 2530.
	 */
	public byte[] encryptData(byte[] data, String ClientVersion)
		throws CryptoException
	{
		StringBuffer buffer = new StringBuffer();

		byte[] dataEnc = null;
		try
		{
			buffer.append("\n[Encrypt Infomation]\r\n");

			buffer.append(
				" - IV : " + Hex.dumpHex(this.iv))
				.append("\r\n");

			buffer.append(
				" - DataEncryptAlg : " + this.config.getDataEncryptAlg())
				.append("\r\n");

			buffer.append(
				" - RandomPadLen : " + this.config.getRandomPadLen())
				.append("\r\n");

			buffer.append(
				" - CheckIntegrity : " + this.config.getIntegrityCheck())
				.append("\r\n");

			buffer.append(
				" - HashAlg : " + this.config.getHashAlg())
				.append("\r\n");

			buffer.append(
				" - Protocol Version : " + ClientVersion)
				.append("\r\n");

			this.log.debug(buffer.toString());

			if (ClientVersion.equals("3001"))
			{
				dataEnc = this.cipher.Symmetric_encrypt(
					this.sessionKey,
					this.iv, this.config
						.getDataEncryptAlg(), data);
			}
			else if (ClientVersion.equals("5001"))
			{
				int index = 0;

				if (this.config.getRandomPadLen() > 0)
				{
					byte[] random_b = RandomBytes.generate(
						this.config.getRandomPadLen(),
						this.config.isSecureRandom());

					// With an 8-byte pad, a 32-byte digest such as SHA-256 and 100 data bytes, the
					// integrity branch builds 140 bytes: hash at 0..31, pad at 32..39, data at
					// 40..139.
					if (this.config.getIntegrityCheck()
						.equalsIgnoreCase("N"))
					{
						// random pad | data
						byte[] in = new byte[random_b.length
							+ data.length];

						System.arraycopy(random_b, 0, in, 0,
							random_b.length);
						index += random_b.length;

						System.arraycopy(data, 0, in, index,
							data.length);

						dataEnc = this.cipher.Symmetric_encrypt(this.sessionKey, this.iv, this.config.getDataEncryptAlg(), in);
					}
					else
					{
						// hash | random pad | data
						byte[] hash = RandomBytes.digest(data, this.config
							.getHashAlg());

						byte[] in = new byte[random_b.length
							+ data.length + hash.length];

						System.arraycopy(hash, 0, in, 0, hash.length);
						index += hash.length;

						System.arraycopy(random_b, 0, in, index,
							random_b.length);
						index += random_b.length;

						System.arraycopy(data, 0, in, index,
							data.length);

						dataEnc = this.cipher.Symmetric_encrypt(this.sessionKey, this.iv, this.config.getDataEncryptAlg(), in);
					}
				}
				else if (this.config.getIntegrityCheck()
					.equalsIgnoreCase("N"))
				{
					dataEnc = this.cipher.Symmetric_encrypt(
						this.sessionKey,
						this.iv, this.config
							.getDataEncryptAlg(), data);
				}
				else
				{
					byte[] hash = RandomBytes.digest(data, this.config
						.getHashAlg());

					byte[] in = new byte[hash.length + data.length];
					System.arraycopy(hash, 0, in, 0, hash.length);
					index += hash.length;

					System.arraycopy(data, 0, in, index, data.length);

					dataEnc = this.cipher.Symmetric_encrypt(this.sessionKey, this.iv, this.config.getDataEncryptAlg(), in);
				}

			}
			else if (ClientVersion.equals("5101"))
			{
				int index = 0;

				if (this.config.getRandomPadLen() > 0)
				{
					logMessage(
						"d",
						"random_len: " + this.config.getRandomPadLen());

					byte[] random_b = RandomBytes.generate(
						this.config.getRandomPadLen(),
						this.config.isSecureRandom());

					// Here the hash comes after the pad: with an 8-byte pad and a 32-byte digest,
					// the pad is at 0..7, the hash at 8..39 and the data from 40 on.
					byte[] hash = RandomBytes.digest(data, this.config
						.getHashAlg());

					// random pad | hash | data
					byte[] in = new byte[random_b.length
						+ data.length + hash.length];

					System.arraycopy(random_b, 0, in, 0,
						random_b.length);
					index += random_b.length;

					System.arraycopy(hash, 0, in, index, hash.length);
					index += hash.length;

					System.arraycopy(data, 0, in, index, data.length);

					dataEnc = this.cipher.Symmetric_encrypt(this.sessionKey, this.iv, this.config.getDataEncryptAlg(), in);
				}
				else
				{
					byte[] hash = RandomBytes.digest(data, this.config
						.getHashAlg());

					byte[] in = new byte[hash.length + data.length];
					System.arraycopy(hash, 0, in, 0, hash.length);
					index += hash.length;

					System.arraycopy(data, 0, in, index, data.length);

					dataEnc = this.cipher.Symmetric_encrypt(this.sessionKey, this.iv, this.config.getDataEncryptAlg(), in);

				}

			}
			else
			{
				logMessage("e", "지원하지 않는 프로토콜 버전 입니다. ClientVersion=[" + this.config.getClientVersion() + "]");
				throw new CryptoException("지원하지 않는 프로토콜 버전 입니다. ClientVersion=[" + this.config.getClientVersion() + "]");
			}

		}
		catch (Exception e)
		{
			LogUtil.writeStackTrace(this.log, e);
			this.log.error(buffer.toString());
			throw new CryptoException("It cannot encrypt", "2530");
		}

		this.log.debug("-- Encrypt Data" + Hex.dumpHex(dataEnc));

		return dataEnc;
	}

	/**
	 * Reverse of encrypt: decodes with the named chain, then decrypts; for DECBASE128_UNZIP it
	 * decodes DECBASE128 first and unzips afterwards. Any failure, including one already wrapped
	 * by decryptData, is rethrown as 2531.
	 */
	public byte[] decrypt(String format, byte[] data) throws CryptoException
	{
		logMessage("d",
			"format: " + format);
		logMessage("d", "data: " + Hex.dumpHex(data));

		byte[] decData = null;
		try
		{
			if (format.equals("DECBASE128_UNZIP"))
			{
				byte[] decodeData = FormatCodec.decodeChain("DECBASE128", data);
				byte[] decryptedData = decryptData(decodeData, this.config.getClientVersion());
				decData = FormatCodec.decodeChain("UNZIP", decryptedData);
			}
			else
			{
				byte[] decodeData = FormatCodec.decodeChain(format, data);
				decData = decryptData(decodeData, this.config.getClientVersion());
			}
		}
		catch (Exception e)
		{
			LogUtil.writeStackTrace(this.log, e);
			logMessage("e",
				"format: " + format);

			logMessage("e",
				"HandShakeManager :: decrypt(String format, byte[] data) ::");

			throw new CryptoException("It cannot decrypt", "2531");
		}

		if (debugEnabled)
		{
			logMessage("d",
				"decData: " + Hex.dumpHex(decData));
		}

		return decData;
	}

	/**
	 * Decrypts with the session key, then strips the pad and checks the hash using the same layout
	 * encryptData built for the version, taking the hash length from RandomBytes.digestLength.
	 * Only the data part is returned. Integrity mismatches and unsupported versions are thrown
	 * inside the try and leave as code 2532.
	 */
	public byte[] decryptData(byte[] data, String ClientVersion)
		throws CryptoException
	{
		StringBuffer buffer = new StringBuffer();

		byte[] buf = null;
		try
		{
			buffer.append("\n[Decrypt Infomation]\r\n");

			buffer.append(
				" - IV : " + Hex.dumpHex(this.iv))
				.append("\r\n");

			buffer.append(
				" - DataEncryptAlg : " + this.config.getDataEncryptAlg())
				.append("\r\n");

			buffer.append(
				" - RandomPadLen : " + this.config.getRandomPadLen())
				.append("\r\n");

			buffer.append(
				" - CheckIntegrity : " + this.config.getIntegrityCheck())
				.append("\r\n");

			buffer.append(
				" - HashAlg : " + this.config.getHashAlg())
				.append("\r\n");

			buffer.append(
				" - Protocol Version : " + ClientVersion)
				.append("\r\n");

			this.log.debug(buffer.toString());

			byte[] data_Dec = this.cipher.Symmetric_decrypt(
				this.sessionKey,
				this.iv, this.config
					.getDataEncryptAlg(), data);

			if (ClientVersion.equals("5001"))
			{
				if (this.config.getRandomPadLen() > 0)
				{
					if (this.config.getIntegrityCheck()
						.equalsIgnoreCase("N"))
					{
						// Pad-only layout: the first padLen bytes are dropped, so 108 decrypted
						// bytes with an 8-byte pad return 100 bytes.
						byte[] in = new byte[data_Dec.length
							- this.config.getRandomPadLen()];

						System.arraycopy(data_Dec, this.config.getRandomPadLen(),
						in, 0,
						data_Dec.length
						- this.config.getRandomPadLen());

						return in;
					}
					else
					{
						// hash|pad|data layout: the hash is read from offset 0, and the data
						// starts after the hash plus the pad, at 40 with a 32-byte digest and an
						// 8-byte pad.
						int index = 0;

						byte[] in_hash = new byte[RandomBytes
							.digestLength(this.config.getHashAlg())];

						byte[] in = new byte[data_Dec.length
							- this.config.getRandomPadLen()
							- in_hash.length];

						System.arraycopy(data_Dec, index,
							in_hash, 0,
							in_hash.length);
						index += in_hash.length;

						System.arraycopy(data_Dec, this.config
							.getRandomPadLen()
							+ index, in, 0,
							data_Dec.length
							- this.config.getRandomPadLen()
							- in_hash.length);

						byte[] hash = RandomBytes.digest(in, this.config
							.getHashAlg());

						if (Arrays.equals(in_hash, hash))
						{
							logMessage("d",
								"Success Integrity Check..");

							if (!this.serverMode)
							{
								this.log
									.debug("-- Decrypt Data : " + Hex.dumpHex(in));
							}
							else if (debugEnabled)
							{
								logMessage(
									"d",
									"-- Decrypt Data : " + Hex.dumpHex(in));
							}
							return in;
						}

						logMessage("d", "Fail Integrity Check..");
						throw new CryptoException(
							"복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:" + Hex.dumpHex(in_hash) + ", 원본 해쉬값:" + Hex.dumpHex(hash));
					}

				}

				// No-pad layout with integrity: hash|data; for example 132 decrypted bytes with a
				// 32-byte digest leave 100 data bytes, which are hashed again and compared.
				if (this.config.getIntegrityCheck()
					.equalsIgnoreCase("Y"))
				{
					int index = 0;

					byte[] in_hash = new byte[RandomBytes
						.digestLength(this.config.getHashAlg())];

					byte[] in = new byte[data_Dec.length
						- in_hash.length];

					System.arraycopy(data_Dec, index, in_hash, 0,
						in_hash.length);
					index += in_hash.length;

					System.arraycopy(data_Dec, index, in, 0,
						data_Dec.length - in_hash.length);

					byte[] hash = RandomBytes.digest(in, this.config
						.getHashAlg());

					if (Arrays.equals(in_hash, hash))
					{
						logMessage("d",
							"Success Integrity Check..");

						if (!this.serverMode)
						{
							this.log.debug("-- Decrypt Data : " + Hex.dumpHex(in));
						}
						else if (debugEnabled)
						{
							logMessage("d",
								"-- Decrypt Data : " + Hex.dumpHex(in));
						}
						return in;
					}

					logMessage("d", "Fail Integrity Check..");
					throw new CryptoException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:" + Hex.dumpHex(in_hash) + ", 원본 해쉬값:" + Hex.dumpHex(hash));
				}

				// With no pad and no Y flag, the decrypted bytes are returned as they are.
				return data_Dec;
			}
			else if (ClientVersion.equals("5101"))
			{
				// pad|hash|data layout: the hash is read from offset padLen, and the data from
				// padLen plus the hash length.
				if (this.config.getRandomPadLen() > 0)
				{
					int index = 0;

					byte[] in_hash = new byte[RandomBytes.digestLength(this.config.getHashAlg())];
					byte[] in = new byte[data_Dec.length
					- this.config.getRandomPadLen()
					- in_hash.length];

					System.arraycopy(data_Dec, this.config
					.getRandomPadLen(), in_hash, 0,
					in_hash.length);
					index += in_hash.length;

					System.arraycopy(data_Dec, this.config
					.getRandomPadLen()
					+ index, in, 0, data_Dec.length
					- this.config.getRandomPadLen()
					- in_hash.length);

					byte[] hash = RandomBytes.digest(in, this.config
					.getHashAlg());

					if (Arrays.equals(in_hash, hash))
					{
						logMessage("d",
							"Success Integrity Check..");
						if (!this.serverMode)
						{
							this.log.debug("-- Decrypt Data : " + Hex.dumpHex(in));
						}
						else if (debugEnabled)
						{
							logMessage(
								"d",
								"-- Decrypt Data : " + Hex.dumpHex(in));
						}
						return in;
					}
					logMessage("d", "Fail Integrity Check..");
					throw new CryptoException(
						"복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:" + Hex.dumpHex(in_hash) + ", 원본 해쉬값:" + Hex.dumpHex(hash));
				}

				// No-pad 5101 layout is always hash|data; the hash is checked no matter what the
				// integrity flag says.
				int index = 0;

				byte[] in_hash = new byte[RandomBytes.digestLength(this.config.getHashAlg())];

				byte[] in = new byte[data_Dec.length - in_hash.length];

				System.arraycopy(data_Dec, 0, in_hash, 0, in_hash.length);
				index += in_hash.length;

				System.arraycopy(data_Dec, in_hash.length, in, 0, data_Dec.length - in_hash.length);

				byte[] hash = RandomBytes.digest(in, this.config.getHashAlg());

				if (Arrays.equals(in_hash, hash))
				{
					logMessage("d", "Success Integrity Check..");
					if (!this.serverMode)
					{
						this.log.debug("-- Decrypt Data : " + Hex.dumpHex(in));
					}
					else if (debugEnabled)
					{
						logMessage("d", "-- Decrypt Data : " + Hex.dumpHex(in));
					}

					return in;
				}
				logMessage("d", "Fail Integrity Check..");
				throw new CryptoException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:" + Hex.dumpHex(in_hash) + ", 원본 해쉬값:" + Hex.dumpHex(hash));

			}

			// Only 3001 falls through to here, and it returns the decrypted bytes without any pad
			// or hash handling.
			if (!ClientVersion.equals("3001"))
			{
				logMessage("e", "지원하지 않는 프로토콜 버전 입니다. ClientVersion=[" + this.config.getClientVersion() + "]");

				throw new CryptoException("지원하지 않는 프로토콜 버전 입니다. ClientVersion=[" + this.config.getClientVersion() + "]");
			}
			buf = data_Dec;

			if (!this.serverMode)
			{
				this.log.debug("-- Decrypt Data : " + Hex.dumpHex(buf));
			}
			else if (debugEnabled)
			{
				logMessage("d", "-- Decrypt Data : " + Hex.dumpHex(buf));
			}

			return buf;
		}
		catch (Exception e)
		{
			LogUtil.writeStackTrace(this.log, e);
			this.log.error(buffer.toString());
			throw new CryptoException("It cannot decrypt", "2532");
		}
	}

	/**
	 * Accepts exactly four flag values and writes the accepted one into the active profile; 0010
	 * is accepted but logged as an error. Any other value throws code 2547 and leaves the profile
	 * unchanged.
	 */
	public void setEncodingFlag(String encodingFlag) throws CryptoException
	{
		if ((encodingFlag.equals("0000")) || (encodingFlag.equals("0001"))
			|| (encodingFlag.equals("0010"))
			|| (encodingFlag.equals("0011")))
		{
			if (encodingFlag.equals("0010"))
			{
				logMessage("e",
					"HandShakeManager :: setEncodingFlag :: Unsafe encoding flag = 0010");
			}

			this.config.profiles.get(this.config.profileName).encodingFlag =  encodingFlag;
		}
		else
		{
			logMessage("e", "Unsupport encoding flag (" + encodingFlag + ")");
			throw new CryptoException("Unsupport encoding flag (" + encodingFlag + ")", "2547");
		}
	}

	/**
	 * Compares two arrays like C memcmp: it returns the length difference when the lengths differ,
	 * otherwise the signed difference of the first unequal bytes, or 0 when they are equal. For
	 * example {1,5} against {1,7} gives -2, and bytes are signed, so 0x80 counts as -128. A null
	 * argument throws, which is reported as code 2540.
	 */
	public int memcmp(byte[] x, byte[] y) throws CryptoException
	{
		try
		{
			if (x.length == y.length)
			{
				for (int i = 0; i < x.length; i++)
				{
					if (x[i] != y[i])
					{
						return x[i] - y[i];
					}
				}
			}
			else
			{
				return x.length - y.length;
			}
		}
		catch (Exception e)
		{
			LogUtil.writeStackTrace(this.log, e);
			logMessage("e", "HandShakeManager :: memcmp :: ");
			e.printStackTrace();
			throw new CryptoException("It cannot memcmp", "2540");
		}

		return 0;
	}

	/**
	 * When the password flag is "true" or "1" in any case, decrypts the Base64 private key
	 * password from config with SEED/CBC/PKCS5Padding using the base class's seedKey and seedIv,
	 * and stores the result in the active profile. Any failure in that part becomes code 2545. It
	 * then loads the keystore.
	 */
	public final void loadPrivateKeyPassword() throws CryptoException
	{
		if ((this.config.getPasswordFlag().equalsIgnoreCase("true"))
			|| (this.config.getPasswordFlag().equalsIgnoreCase("1")))
		{
			try
			{
				Logger log = Logger.getLogger(SeedKeyHelper.class);
				String algorithm = "SEED/CBC/PKCS5Padding";

				INICipher cipher = new INICipher();

				if (this.config.getPrivateKeyPassword() == null)
				{
					throw new CryptoException(
						"PrivateKeyPassword is null");
				}

				byte[] key = this.seedKey;
				byte[] iv = this.seedIv;
				byte[] enc = this.config.getPrivateKeyPassword().getBytes();
				byte[] seed = null;
				try
				{
					// The SEED key object is built from the raw key bytes, and the Base64 text is
					// decoded before decryption.
					seed = cipher.Symmetric_decrypt(
						cipher.Symmetric_makeSessionKey(key, "SEED"),
						iv,
						algorithm,
						Base64Util.decode(enc));
				}
				catch (Exception e)
				{
					log.error("enc: " + Hex.dumpHex(enc));
					log.error(">>>>>>>>>> 복호화에 실패했습니다.(키가 잘못되었습니다.)");

					LogUtil.writeStackTrace(log, e);
					seed = new byte[0];
				}

				System.out
					.println("#########################################111");
				System.out.println(seed);
				System.out
					.println("#########################################111");

				// The password is what remains after the skip, so 28 decrypted bytes give an
				// 8-character password. A failed decryption leaves an empty array, which makes the
				// 20-byte skip throw, and the outer catch reports that as 2545.
				if (seed != null)
				{
					// the first 20 bytes of the decrypted value are skipped
					byte[] data = new byte[seed.length - 20];
					System.arraycopy(seed, 20, data, 0, seed.length - 20);

					this.config.profiles.get(this.config.profileName).privateKeyPass =  new String(data);
				}
				else
				{
					throw new CryptoException(
						"PrivateKeyPassword decrypt error");
				}
			}
			catch (Exception e)
			{
				LogUtil.writeStackTrace(this.log, e);
				logMessage("e", e.toString(), e);
				throw new CryptoException(
					"properties is private key password decrypt error",
					"2545");
			}

		}
		// Runs on every call, whether or not a password had to be decrypted, so the keystore is
		// loaded each time an instance is constructed.
		super.loadKeyStore();
	}

	/**
	 * Creates the session key with the negotiated key generation algorithm, stores it in the field
	 * and returns it. With secure random on, the cipher generates the key itself; otherwise it is
	 * built from 20 bytes of keying material. Any failure becomes code 2511.
	 */
	public final SecretKey makeSessionKey() throws CryptoException
	{
		try
		{
			if (this.config.isSecureRandom())
			{
				this.sessionKey = this.cipher
					.Symmetric_makeSessionKey(this.config.getKeyGenAlg());
			}
			else
			{
				// In this branch randomSource must be set, or the NullPointerException thrown here
				// becomes 2511; the keying material itself comes from a new SecureRandom.
				if (this.randomSource == null)
				{
					throw new NullPointerException();
				}

				byte[] keyingMaterial = new byte[20];
				new SecureRandom().nextBytes(keyingMaterial);

				this.sessionKey = this.cipher.Symmetric_makeSessionKey(keyingMaterial, this.config.getKeyGenAlg());
			}
		}
		catch (Exception e)
		{
			LogUtil.writeStackTrace(this.log, e);
			logMessage("e", "HandShakeManager :: makeSessionKey :: ");

			throw new CryptoException("It cannot make a session key",
				"2511");
		}

		return this.sessionKey;
	}
}
