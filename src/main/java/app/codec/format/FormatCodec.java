/*
 * Converts byte payloads between wire formats and builds cipher transformation strings. The
 * formats are Base64, URL encoding, the two combined, a 7-bit "BASE128" text packing and a
 * run-classifying text packer. encodeChain and decodeChain turn a four-digit format code, or an
 * '_'-separated list of step names, into successive applyFormat calls, each step's output feeding
 * the next. An unknown step name makes applyFormat throw CryptoException, which the chain methods
 * log and rethrow. All members are static, and lineBreaks is shared mutable state read by the
 * Base64 encoding steps.
 */
package app.codec.format;

import app.handshake.exception.CryptoException;
import com.initech.core.util.Base64Util;
import com.initech.core.util.LogUtil;
import com.initech.core.wrapper.util.Hex;
import com.initech.inibase.logger.Logger;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class FormatCodec {
	/**
	 * applyFormat and the chain methods log the step name and a hex dump of the input at debug
	 * level, so payload bytes appear in debug logs.
	 */
	public static Logger logger = Logger.getLogger("com.initech.inisafenet.util.ConvUtil");
	/**
	 * ENCBASE64 and ENCURLBASE64 read this on each call and pass it to Base64Util.encode. Because
	 * it is public and static, changing it alters their output for every caller in the JVM.
	 * Decoding steps don't consult it.
	 */
	public static boolean lineBreaks = true;	// Base64 line break 사용 여부
    
    /**
     * 0001, 0010, 0011 코드를 각각 1001, 1010, 1011 코드로 변환한다.
     * 그 밖의 코드는 그대로 반환한다.
     */
    public static String mapCode(String paramCode) {
    	logger.debug("encoding code: " + paramCode);
    	// A null argument fails here with NullPointerException.
    	String code = new String(paramCode);
    	// Only these three exact strings change, e.g. "0010" becomes "1010"; "1010", "0000" and
    	// anything else come back unchanged.
    	if(code.equals("0001")) {
    		code = "1001";
    	}
    	else if(code.equals("0010")) {
    		code = "1010";
    	}
    	else if(code.equals("0011")) {
    		code = "1011";
    	}
    	logger.debug("decoding code: " + code);
    	return code;
    }
    
    public static String buildTransformation(String name) {
    	try {
		    //input cipher name "SEED"-"OFB"
		    logger.debug("input cipher name: " + name);
		    
		    //parse
		    int split = name.indexOf('-') ;
		      
		    // split is -1 when there is no '-', so substring(0, -1) throws
		    // StringIndexOutOfBoundsException, which the catch turns into a null result.
		    String alg = name.substring (0, split) ;        	//alg:SEED
		    logger.debug("alg: " + alg);
		      
		    // With "SEED-OFB" split is 4, so alg is "SEED" and mode is "OFB". Only the first '-'
		    // splits, so "A-B-C" gives mode "B-C", which matches neither branch below.
		    String mode = name.substring (split+1, name.length()) ;	//mode:OFB
		    logger.debug("mode: " + mode);
		      	
		    //make transformation
		    String transformation = new String();
		    String padding = null;
		    
		    // OFB is widened to OFB128 with no padding, giving "SEED/OFB128". CBC keeps its name
		    // and gets PKCS5Padding, giving "SEED/CBC/PKCS5Padding". Any other mode returns null.
		    if ( mode.equals("OFB") )
		    	mode = "OFB128" ;
		    else if ( mode.equals("CBC") )
		    	padding = "PKCS5Padding";
		    else
		    	return null ;
		          
		    if ( padding != null )
		    	transformation = alg+"/"+mode+"/"+padding ;
			  else 
			    transformation = alg+"/"+mode ;
		      
			  return transformation ;
	    	  
    	} 
    	catch (Exception e) {
			// Any failure, including a null name, is logged and reported as null, the same result
			// as an unsupported mode.
			LogUtil.writeStackTrace(logger, e);
    		return null;
    	} 
    }
    
    /**
     * format 코드를 encode 알고리즘 이름으로 바꾼 뒤, '_'으로 구분된 알고리즘을 왼쪽부터 차례로
     * 앞 알고리즘의 결과에 적용하고 마지막 알고리즘의 결과를 반환한다.
     * 
     * @param	encodingType
     * @param	data
     * @return	데이터가 담긴 byte[]
     * @exception	CryptoException
     */
    public static byte[] encodeChain(String encodingType, byte[] data) throws CryptoException {
    	logger.debug("format: " + encodingType);
    	logger.debug("data: " + Hex.dumpHex(data));
    	
    	// The "0xxx" and "1xxx" spelling of each code select the same step. A string that is none
    	// of these codes is used as a chain of step names, such as "ZIP_ENCBASE64".
    	if(encodingType.equals("0000")) {
    		encodingType = "NONE";
    	}
    	else if(encodingType.equals("1001") || encodingType.equals("0001")) {
    		encodingType = "ENCBASE64";
    	}
    	else if(encodingType.equals("1010") || encodingType.equals("0010")) {
    		encodingType = "ENCURL";
    	}
    	else if(encodingType.equals("1011") || encodingType.equals("0011")) {
    		encodingType = "ENCURLBASE64";
    	}
    	
    	// Holds the latest step's output. If encodingType is empty, the loop never runs and null
    	// is returned.
    	byte[] data_ = null;
    	
    	String delimiter = "_";
    	int deli_idx = -1;
    	int cur_idx = 0;
    	int end_idx = encodingType.length();
    	int size = 1;
    	
    	// Runs while text remains after cur_idx. For "ZIP_ENCBASE64", deli_idx is 3, so "ZIP" runs
    	// and cur_idx becomes 4. No '_' remains after that, so "ENCBASE64" runs on ZIP's output
    	// and cur_idx becomes 13, ending the loop. A trailing '_' leaves cur_idx equal to end_idx
    	// and ends the loop with no extra step.
    	while(encodingType.indexOf(delimiter, cur_idx) >= 0 || cur_idx < end_idx) {
    		try {
    			// Equal indices mean an empty segment, from a leading '_' or two in a row.
    			// applyFormat("") matches no step and throws, so the whole chain fails.
    			if(cur_idx != (deli_idx = encodingType.indexOf(delimiter, cur_idx))) {
	    			String dStr = deli_idx == -1 ? encodingType.substring(cur_idx, end_idx) : encodingType.substring(cur_idx, deli_idx);
	    			data_ = applyFormat(dStr, data);
	    			// Writing the output back into data is what makes each step act on the
	    			// previous step's result.
	    			data = data_;
	    			if(deli_idx == -1)
	    				cur_idx = end_idx;
	    			else
	    				cur_idx = deli_idx + size;
    			} else {
    				data_ = applyFormat(new String(""), data);
    				cur_idx += size;
    			}
    		} catch (CryptoException e) {
    			LogUtil.writeStackTrace(logger, e);
    			// The caught exception is only logged; the caller gets a fresh CryptoException
    			// without it as cause.
    			throw new CryptoException();
			}
    	}
    	return data_;
    }
    
    /**
     * format 코드를 decode 알고리즘 이름으로 바꾼 뒤, '_'으로 구분된 알고리즘을 왼쪽부터 차례로
     * 앞 알고리즘의 결과에 적용하고 마지막 알고리즘의 결과를 반환한다.
     * 
     * @param	decodingType
     * @param	data
     * @return	데이터가 담긴 byte[]
     * @exception	CryptoException
     */
    public static byte[] decodeChain(String decodingType, byte[] data) throws CryptoException {
    	logger.debug("format: " + decodingType);
    	logger.debug("data: " + Hex.dumpHex(data));
    	
    	if(decodingType.equals("0000")) {
    		decodingType = "NONE";
    	}
    	else if(decodingType.equals("1001") || decodingType.equals("0001")) {
    		// The same codes as encodeChain map to the inverse steps here. Custom chains still run
    		// left to right, so they must list steps in undo order: to reverse "ZIP_ENCBASE64",
    		// pass "DECBASE64_UNZIP".
    		decodingType = "DECBASE64";
    	}
    	else if(decodingType.equals("1010") || decodingType.equals("0010")) {
    		decodingType = "DECURL";
    	}
    	else if(decodingType.equals("1011") || decodingType.equals("0011")) {
    		decodingType = "DECURLBASE64";
    	}
    	
    	byte[] data_ = null;
    	
    	String delimiter = "_";
    	int deli_idx = -1;
    	int cur_idx = 0;
    	int end_idx = decodingType.length();
    	int size = 1;
    	
    	// The same segment walk as encodeChain, with the same handling of empty and trailing
    	// segments.
    	while(decodingType.indexOf(delimiter, cur_idx) >= 0 || cur_idx < end_idx) {
    		try {
    			if(cur_idx != (deli_idx = decodingType.indexOf(delimiter, cur_idx))) {
	    			String dStr = deli_idx == -1 ? decodingType.substring(cur_idx, end_idx) : decodingType.substring(cur_idx, deli_idx);
	    			data_ = applyFormat(dStr, data);
	    			data = data_;
	    			if(deli_idx == -1)
	    				cur_idx = end_idx;
	    			else
	    				cur_idx = deli_idx + size;
    			} else {
    				data_ = applyFormat(new String(""), data);
    				cur_idx += size;
    			}
    		} catch (CryptoException e) {
    			LogUtil.writeStackTrace(logger, e);
    			throw new CryptoException();
			}
    	}
    	return data_;
    }
    
	public static byte[] applyFormat(String encodingType, byte[] data_) throws CryptoException {
		
		logger.debug("format: " + encodingType);
    	logger.debug("data: " + Hex.dumpHex(data_));
		
		// If a Base64 or URL step catches an exception, data stays null and is returned, so those
		// failures surface as null. Only an unrecognized name throws.
		byte[] data = null;
		
		/************************
		* format encoding
		*************************/
		
		if(encodingType.equals("NONE")) {
			// NONE hands back the same array instance.
			data = data_;
		}
		else if(encodingType.equals("ENCBASE64")) {
			try {		
				data = Base64Util.encode(data_, lineBreaks);			
			} catch (IOException e) {
				LogUtil.writeStackTrace(logger, e);
			}
			
		}
		else if(encodingType.equals("DECBASE64")) {
			try {
				data = Base64Util.decode(data_);
			} catch (IOException e) {
				LogUtil.writeStackTrace(logger, e);
			}
		}
		else if(encodingType.equals("ENCURL")) {
			// The byte/String conversions and the one-argument URLEncoder.encode all use the
			// platform default charset, so output depends on the JVM's default.
			data = URLEncoder.encode(new String(data_)).getBytes();
		}
		else if(encodingType.equals("DECURL")) {
			try {
				data = URLDecoder.decode(new String(data_)).getBytes();
			} catch (Exception e) {
				LogUtil.writeStackTrace(logger, e);
			}
		}
		else if(encodingType.equals("ENCBASE128")) { 
			
			// maxTemp rounds the length up to whole 7-byte groups at 8 characters per group, so 10
			// bytes give 2 groups and 16 characters. For non-empty input this exceeds the length,
			// so maxVal is maxTemp plus the 2 header bytes.
			int maxTemp = (int)(data_.length / 7) * 8 + (data_.length % 7 != 0 ? 1:0) * 8;
			int maxVal = data_.length < maxTemp ? maxTemp + 2 : data_.length;
	
			byte[] buf = new byte[56]; // 7 * 8이므로 56
			byte idxBuf = 0;
			// Indexes 0 and 1 hold the length header. Characters start at index 2 because idx_ is
			// incremented before each write. The last slot, index maxVal, is not reached by the
			// padding below and stays 0.
			byte[] rArr = new byte[maxVal+1];
			int idx_ = 1;
			int i=0;
			for(i = 0 ; i < data_.length ; i++) {
				// Spreads each byte into eight 0/1 entries, most significant bit first. Masking
				// after the shift drops the sign extension of negative bytes, so 0xA5 yields
				// 1,0,1,0,0,1,0,1.
				buf[idxBuf+0] = (byte)((data_[i] & 0x80) >> 7); 
				buf[idxBuf+1] = (byte)((data_[i] << 1 & 0x80) >> 7);
				buf[idxBuf+2] = (byte)((data_[i] << 2 & 0x80) >> 7);
				buf[idxBuf+3] = (byte)((data_[i] << 3 & 0x80) >> 7);
				buf[idxBuf+4] = (byte)((data_[i] << 4 & 0x80) >> 7);
				buf[idxBuf+5] = (byte)((data_[i] << 5 & 0x80) >> 7);
				buf[idxBuf+6] = (byte)((data_[i] << 6 & 0x80) >> 7);
				buf[idxBuf+7] = (byte)((data_[i] << 7 & 0x80) >> 7);
				idxBuf = (byte) (idxBuf + 8);
				
				// 7바이트(56비트)마다 7비트씩 묶어 46을 더한 문자 8개로 변환한다.
				if((i + 1) % 7 == 0 && i != 0){
					int off = 0;
					
					for(int j=0 ; j<8 ; j++) {
						
						idx_++;	
						// Builds a 7-bit value from buf[off..off+6], first entry highest, and adds
						// 46, so each character lies in 46..173 ('.' for seven zero bits). Values
						// above 127 are stored as negative bytes.
						rArr[idx_] = (byte) ((byte) ((byte)((byte)((byte)((byte)((byte)((byte)((byte) 0
								| (byte)buf[off+0] & 0x01) << 1
								| (byte)buf[off+1] & 0x01) << 1
								| (byte)buf[off+2] & 0x01) << 1
								| (byte)buf[off+3] & 0x01) << 1
								| (byte)buf[off+4] & 0x01) << 1
								| (byte)buf[off+5] & 0x01) << 1 
						        | (byte)buf[off+6] & 0x01) +46);
						off += 7;
					}
					// Resetting idxBuf lets the next 7-byte group overwrite buf from the start.
					idxBuf = 0;
				}
			}
			if(data_.length % 7 != 0) {
				// Leftover bytes fill fewer than 56 bits. The rest of buf is zeroed and
				// ceil(bits/7) characters are emitted: 3 leftover bytes give 24 bits and 4
				// characters, the last carrying 4 zero bits.
				int bits = data_.length % 7 * 8;
				for(i = bits ; i < 56 ; i++) {
					buf[i] = 0;
				}
				int cnt = bits % 7 != 0 ? bits / 7 + 1 : bits / 7;
				int off = 0;
				for(i = 0 ; i < cnt ; i++) {
					
					idx_++;
					rArr[idx_] = (byte) ((byte) ((byte)((byte)((byte)((byte)((byte)((byte)((byte) 0
							| (byte)buf[off+0] & 0x01) << 1
							| (byte)buf[off+1] & 0x01) << 1
							| (byte)buf[off+2] & 0x01) << 1
							| (byte)buf[off+3] & 0x01) << 1
							| (byte)buf[off+4] & 0x01) << 1
							| (byte)buf[off+5] & 0x01) << 1 
					        | (byte)buf[off+6] & 0x01) +46);
					off += 7;
				}
			}
			// Fills the remaining slots up to index maxVal-1 with '.'. For 10 input bytes, maxVal
			// is 18 and idx_ reaches 13 after 8+4 characters, so dots go at 14..17. '.' is 46, the
			// code for seven zero bits.
			int padCnt = maxVal - (idx_+1);
			for(int j=0 ; j< padCnt ; j++) {
				rArr[++idx_] = (byte)'.';
			}
			
			// The length header holds bits 7..13 and bits 0..6 of the input length, each plus 46,
			// so 200 bytes give 47 and 118. Only 14 bits are kept, so lengths from 16384 up are
			// recorded modulo 16384.
			int first = data_.length >> 7 & 0x7F;
			int last = data_.length & 0x7F;
			rArr[0] = (byte) ((first) +46);
			rArr[1] = (byte) ((last) +46);
			data = rArr;
		}
		else if(encodingType.equals("DECBASE128")) {
			byte[] buf = new byte[56];
			byte idxBuf = 0;
			byte[] rArr = null;
			// The header bytes are read unsigned to undo any wrap past 127. The output length is
			// (first-46)*128 + (last-46), so 47,118 gives 200.
			int first = (data_[0]<0?data_[0]+256:data_[0]);
			int last = (data_[1]<0?data_[1]+256:data_[1]);
			rArr = new byte[(first - 46 << 7) + last - 46];
			int rCount = -1;

			for(int i = 2 ; i < data_.length ; i++) {
				// Subtracting 46 and masking recovers each 7-bit value even from negative bytes. A
				// stored 173 reads as -83, and -129 has low bits 1111111, which is 127.
				buf[idxBuf+0] = (byte)(((byte)((data_[i] - 46) & 0x40)) >> 6); 
				buf[idxBuf+1] = (byte)(((byte)((data_[i] - 46) & 0x20)) >> 5);
				buf[idxBuf+2] = (byte)(((byte)((data_[i] - 46) & 0x10)) >> 4);
				buf[idxBuf+3] = (byte)(((byte)((data_[i] - 46) & 0x08)) >> 3);
				buf[idxBuf+4] = (byte)(((byte)((data_[i] - 46) & 0x04)) >> 2);
				buf[idxBuf+5] = (byte)(((byte)((data_[i] - 46) & 0x02)) >> 1);
				buf[idxBuf+6] = (byte)(((byte)((data_[i] - 46) & 0x01)) >> 0);
				idxBuf = (byte) (idxBuf + 7);

				// 문자 8개(56비트)마다 7바이트로 복원한다.
				if((i - 1) % 8 == 0 && i != 2){
					// rCount is the last written output index, starting at -1. Once the header
					// length is reached, extra groups from padding are dropped: the length check
					// stops later writes, and the single write that overruns is caught and
					// ignored.
					int off = 0;
					for(int j = 0 ; j < 7 ; j++) {
						if (rArr.length > rCount) {
							try {
								rArr[++rCount] = (byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) 0
										| (byte) buf[off + 0] & 0x01) << 1
										| (byte) buf[off + 1] & 0x01) << 1
										| (byte) buf[off + 2] & 0x01) << 1
										| (byte) buf[off + 3] & 0x01) << 1
										| (byte) buf[off + 4] & 0x01) << 1
										| (byte) buf[off + 5] & 0x01) << 1
										| (byte) buf[off + 6] & 0x01) << 1
										| (byte) buf[off + 7] & 0x01);
							} catch (Exception e) {
							}
							off += 8;
						}
					}
					idxBuf = 0;
				}
			}
			// Turns the bits left in buf after the last full group of 8 characters into bytes,
			// keeping only those within the header length.
			if(rCount < rArr.length) {
				int off = 0;
					for(int j = 0 ; j < 7 ; j++) {
						if (rArr.length > rCount) {
							try {
								rArr[++rCount] = (byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) 0
										| (byte) buf[off + 0] & 0x01) << 1
										| (byte) buf[off + 1] & 0x01) << 1
										| (byte) buf[off + 2] & 0x01) << 1
										| (byte) buf[off + 3] & 0x01) << 1
										| (byte) buf[off + 4] & 0x01) << 1
										| (byte) buf[off + 5] & 0x01) << 1
										| (byte) buf[off + 6] & 0x01) << 1
										| (byte) buf[off + 7] & 0x01);
							} catch (Exception e) {
							}
							off += 8;
						}
					}
			}
			data = rArr;
		}
		else if(encodingType.equals("ZIP")) {
			byte[] bArr = data_;
			// Each byte gets a kind, with 0x30 meaning unclaimed. Every pass below considers only
			// bytes still at 0x30, so pass order decides which class claims a byte, and a byte
			// claimed earlier breaks runs in later passes.
			TextPacker zipper = new TextPacker();
			zipper.text = bArr;
			zipper.length = bArr.length;
			// One extra slot holds a 0x00 terminator after the per-byte kinds.
			zipper.kinds = new byte[zipper.length+1];
			for(int i=0 ; i<=(int)zipper.length-1 ; i++) {
				zipper.kinds[i]=0x30;
			}
			zipper.kinds[(int)zipper.length]=0x00;
			int spCnt = 0, spIdx1 = 0, spIdx2 = 0;
			boolean isCnt = false;
			if(zipper.text == null || zipper.length <= 0) {
			} else {
		        for(int x=0 ; x<zipper.length ; x++) {
		                // Space runs are passed to fillRange with 0x31. A run still open at the
		                // end of the text is marked only if it has at least two spaces.
		                if((zipper.text[x] == ' ') && zipper.kinds[x]==0x30){
		                        if(isCnt) {
		                            spCnt++;
		                            spIdx2 = x;
		                        } else {
		                            isCnt=true;
		                            spCnt=1;
		                            spIdx1 = x;
		                        }
		                } else {
		                        if(spCnt > 0 && isCnt) {
		                            isCnt = false;
		                            zipper.fillRange(spIdx1, spIdx2, 0x31);
		                            spCnt = 0;
		                            spIdx1=0;
		                            spIdx2=0;
		                        } else {
		                            isCnt = false;
		                            spCnt = 0;
		                            spIdx1 = 0;
		                            spIdx2 = 0;
		                        }
		                }
		        }
		        if(spCnt >= 2 && isCnt){
		                zipper.fillRange(spIdx1, spIdx2, 0x31);
		        }
			}
			
			int numCnt = 0, numIdx1 = 0, numIdx2 = 0;
			isCnt = false;
			for(int x=0 ; x<zipper.length ; x++) {
				// Runs of at least 4 bytes drawn from digits, space, '-', '=', '#', CR and LF get
				// 0x32, so "12-34" qualifies but "12a" does not. Spaces already given 0x31 end
				// such a run.
				if(((zipper.text[x] >= '0' && zipper.text[x] <= '9')
				|| (zipper.text[x] == ' ')
				|| (zipper.text[x] == '-')
				|| (zipper.text[x] == '=')
				|| (zipper.text[x] == '#')
				|| (zipper.text[x] == '\n')
				|| (zipper.text[x] == '\r'))
				&& zipper.kinds[x]==0x30){
					if(isCnt) {
						numCnt++;
						numIdx2 = x;
					} else {
						isCnt=true;
						numCnt=1;
						numIdx1 = x;
					}
				} else {
					if(numCnt >= 4 && isCnt){
						isCnt = false;
						zipper.fillRange(numIdx1, numIdx2, 0x32);
						numCnt = 0;
						numIdx1=0;
						numIdx2=0;
					} else {
						isCnt = false;
						numCnt = 0;
						numIdx1 = 0;
						numIdx2 = 0;
					}
				}
			}
			if(numCnt >= 4 && isCnt){
				zipper.fillRange(numIdx1, numIdx2, 0x32);
			}
			
			int engCnt = 0, engIdx1 = 0, engIdx2 = 0;
			isCnt = false;
			for(int x=0 ; x<zipper.length ; x++) {
				// Runs of at least 5 bytes of lowercase letters mixed with space, tab, CR, LF, '-'
				// or '=' get 0x34.
				if(((zipper.text[x]>=0x61 && zipper.text[x]<=0x7a)	// 영문 소문자
				|| (zipper.text[x] == ' ')
				|| (zipper.text[x] == '\t')
				|| (zipper.text[x] == '\n')
				|| (zipper.text[x] == '\r')
				|| (zipper.text[x] == '-')
				|| (zipper.text[x] == '='))
				&& zipper.kinds[x]==0x30) {
					if(isCnt) {
						engCnt++;
						engIdx2 = x;
					} else {
						isCnt=true;
						engCnt=1;
						engIdx1 = x;
					}
				} else {
					if(engCnt >= 5 && isCnt){
						isCnt = false;
						zipper.fillRange(engIdx1, engIdx2, 0x34);
						engCnt = 0;
						engIdx1=0;
						engIdx2=0;
					} else {
						isCnt = false;
						engCnt = 0;
						engIdx1 = 0;
						engIdx2 = 0;
					}
				}
			}
			if(engCnt >= 5 && isCnt){
				zipper.fillRange(engIdx1, engIdx2, 0x34);
			}
			
			int ENGCnt = 0, ENGIdx1 = 0, ENGIdx2 = 0;
			isCnt = false;
			for(int x=0 ; x<zipper.length ; x++) {
				// The same rule for bytes 0x41..0x59 with the same separators, marked 0x35.
				if(((zipper.text[x]>=0x41 && zipper.text[x]<0x5a)	// 영문 대문자
				|| (zipper.text[x] == ' ')
				|| (zipper.text[x] == '\t')
				|| (zipper.text[x] == '\n')
				|| (zipper.text[x] == '\r')
				|| (zipper.text[x] == '-')
				|| (zipper.text[x] == '='))
				&& zipper.kinds[x]==0x30) {
					if(isCnt) {
						ENGCnt++;
						ENGIdx2 = x;
					} else {
						isCnt=true;
						ENGCnt=1;
						ENGIdx1 = x;
					}
				} else {
					if(ENGCnt >= 5 && isCnt){
						isCnt = false;
						zipper.fillRange(ENGIdx1, ENGIdx2, 0x35);
						ENGCnt = 0;
						ENGIdx1=0;
						ENGIdx2=0;
					} else {
						isCnt = false;
						ENGCnt = 0;
						ENGIdx1= 0;
						ENGIdx2 = 0;
					}
				}
			}
			if(ENGCnt >= 5 && isCnt){
				zipper.fillRange(ENGIdx1, ENGIdx2, 0x35);
			}
			
			int engNumCnt = 0, engNumIdx1 = 0, engNumIdx2 = 0;
			isCnt = false;
			for(int x=0 ; x<zipper.length ; x++) {
				// Runs of at least 6 bytes mixing letters, digits, space and '-' get 0x33,
				// covering stretches the earlier single-class passes left unclaimed.
				if(((zipper.text[x]>=0x41 && zipper.text[x]<=0x5a)
				|| (zipper.text[x]>=0x61 && zipper.text[x]<=0x7a)
				|| (zipper.text[x]>=0x30 && zipper.text[x]<=0x39)
				|| (zipper.text[x] == ' ')
				|| (zipper.text[x] == '-'))
				&& zipper.kinds[x]==0x30){
					if(isCnt) {
						engNumCnt++;
						engNumIdx2 = x;
					} else {
						isCnt=true;
						engNumCnt=1;
						engNumIdx1 = x;
					}
				} else {
					if(engNumCnt >= 6 && isCnt){
						isCnt = false;
						zipper.fillRange(engNumIdx1, engNumIdx2, 0x33);
						engNumCnt = 0;
						engNumIdx1=0;
						engNumIdx2=0;
					} else {
						isCnt = false;
						engNumCnt = 0;
						engNumIdx1 = 0;
						engNumIdx2 = 0;
					}
				}
			}
			if(engNumCnt >= 6 && isCnt){
				zipper.fillRange(engNumIdx1, engNumIdx2, 0x33);
			}
			
			int 짝수Cnt = 0, 짝수Idx1 = 0, 짝수Idx2 = 0;
			isCnt = false;
			for(int x=0 ; x<zipper.length ; x++) {
				// Java bytes are signed, so this matches byte values 0x00..0x3F only. Runs of at
				// least 6 get 0x37.
				if((zipper.text[x]>=0 && zipper.text[x]<=63)
				&& zipper.kinds[x]==0x30){
					if(isCnt) {
						짝수Cnt++;
						짝수Idx2 = x;
					} else {
						isCnt=true;
						짝수Cnt=1;
						짝수Idx1 = x;
					}
				} else {
					if(짝수Cnt >= 6 && isCnt){
						isCnt = false;
						zipper.fillRange(짝수Idx1, 짝수Idx2, 0x37);
						짝수Cnt = 0;
						짝수Idx1=0;
						짝수Idx2=0;
					} else {
						isCnt = false;
						짝수Cnt = 0;
						짝수Idx1 = 0;
						짝수Idx2 = 0;
					}
				}
			}
			if(짝수Cnt >= 6 && isCnt){
				zipper.fillRange(짝수Idx1, 짝수Idx2, 0x37);
			}
			
			int 홀수Cnt = 0, 홀수Idx1 = 0, 홀수Idx2 = 0;
			isCnt = false;
			for(int x=0 ; x<zipper.length ; x++) {
				// Byte values 0x40..0x7F in runs of at least 6 get 0x38.
				if((zipper.text[x]>=64 && zipper.text[x]<=127)
				&& zipper.kinds[x]==0x30){
					if(isCnt) {
						홀수Cnt++;
						홀수Idx2 = x;
					} else {
						isCnt=true;
						홀수Cnt=1;
						홀수Idx1 = x;
					}
				} else {
					if(홀수Cnt >= 6 && isCnt){
						isCnt = false;
						zipper.fillRange(홀수Idx1, 홀수Idx2, 0x38);
						홀수Cnt = 0;
						홀수Idx1=0;
						홀수Idx2=0;
					} else {
						isCnt = false;
						홀수Cnt = 0;
						홀수Idx1 = 0;
						홀수Idx2 = 0;
					}
				}
			}
			if(홀수Cnt >= 6 && isCnt){
				zipper.fillRange(홀수Idx1, 홀수Idx2, 0x38);
			}
			
			int ASCIICnt = 0, ASCIIIdx1 = 0, ASCIIIdx2 = 0;
			isCnt = false;
			for(int x=0 ; x<zipper.length ; x++) {
				// Any unclaimed byte 0x00..0x7F counts, so runs of at least 7 that mix the two
				// previous ranges get 0x36.
				if((zipper.text[x]>=0 && zipper.text[x]<=127)
				&& zipper.kinds[x]==0x30){
					if(isCnt) {
						ASCIICnt++;
						ASCIIIdx2 = x;
					} else {
						isCnt=true;
						ASCIICnt=1;
						ASCIIIdx1 = x;
					}
				} else {
					if(ASCIICnt >= 7 && isCnt){
						isCnt = false;
						zipper.fillRange(ASCIIIdx1, ASCIIIdx2, 0x36);
						ASCIICnt = 0;
						ASCIIIdx1=0;
						ASCIIIdx2=0;
					} else {
						isCnt = false;
						ASCIICnt = 0;
						ASCIIIdx1 = 0;
						ASCIIIdx2 = 0;
					}
				}
			}
			if(ASCIICnt >= 7 && isCnt){
				zipper.fillRange(ASCIIIdx1, ASCIIIdx2, 0x36);
			}
			
			int EXTCnt = 0, EXTIdx1 = 0, EXTIdx2 = 0;
			isCnt = false;
			for(int x=0 ; x<zipper.length ; x++) {
				if((zipper.text[x]>=128 && zipper.text[x]<=255)
				&& zipper.kinds[x]==0x30){
					if(isCnt) {
						EXTCnt++;
						EXTIdx2 = x;
					} else {
						isCnt=true;
						EXTCnt=1;
						EXTIdx1 = x;
					}
				} else {
					if(EXTCnt >= 7 && isCnt){
						isCnt = false;
						zipper.fillRange(EXTIdx1, EXTIdx2, 0x42);
						EXTCnt = 0;
						EXTIdx1=0;
						EXTIdx2=0;
					} else {
						isCnt = false;
						EXTCnt = 0;
						EXTIdx1 = 0;
						EXTIdx2 = 0;
					}
				}
			}
			if(EXTCnt >= 7 && isCnt){
				zipper.fillRange(EXTIdx1, EXTIdx2, 0x42);
			}
			// encode works from the text and the kinds array filled in by the passes above.
			data = zipper.encode();
		}
		else if(encodingType.equals("UNZIP")){
			TextPacker zipper = new TextPacker();
			// Unpacking takes only the packed bytes, without a kinds array.
			data = zipper.decode(data_);
		}
		else if(encodingType.equals("ENCURLBASE64")) {
			// encode Base64
			byte[] enc = null;
			try {
				// Base64 comes first, then URL encoding, so the '+', '/', '=' and line-break
				// characters Base64 may produce become %-escapes.
				enc = Base64Util.encode(data_, lineBreaks);
			} catch (IOException e) {
				LogUtil.writeStackTrace(logger, e);
			}
			
			// encode URL
			String ret = URLEncoder.encode(new String(enc));			
			data = ret.getBytes();
		}
		else if(encodingType.equals("DECURLBASE64")) {
			// decode URL
			byte[] dec = null;
			try {
				// Undoes ENCURLBASE64 in reverse order: URL-decode first, then Base64-decode the
				// recovered text.
				dec = URLDecoder.decode(new String(data_)).getBytes();
			} catch (Exception e) {
				LogUtil.writeStackTrace(logger, e);
			}
			
			// decode Base64
			try {
				data = Base64Util.decode(dec);
			} catch (IOException e) {
				LogUtil.writeStackTrace(logger, e);
			}
		}
		else {
			// Unknown names end here, including the empty name the chain methods pass for an empty
			// segment.
			throw new CryptoException();
		}
		return data;
	}
	
	/**
	 * XOR 연산을 수행한다.
	 * 
	 * @param	bytes1
	 * @param	bytes2
	 * @return	bytes1의 길이만큼 XOR 연산이 수행된 byte[]
	 */
	public static byte[] xor(byte[] bytes1, byte[] bytes2) {
		// The output length follows bytes1. bytes2 must be at least as long, or the loop throws
		// ArrayIndexOutOfBoundsException; any extra bytes in it are ignored. For example, {0x0F}
		// with {0xF0,0x01} gives {0xFF}.
		byte[] ret = new byte[bytes1.length];
		for(int i = 0; i < bytes1.length; i++)      
			ret[i] = (byte)((bytes1[i]) ^ (bytes2[i]));
		return ret;
	}	
}
