/*
 * Converts between byte arrays and Strings, treating pure 7-bit data as one byte per char and
 * using EUC-KR for anything above 127. The decoders share one pattern: scan the bytes, use the
 * AssetUtil char conversion when all of them are ASCII (cut at the first zero byte), otherwise
 * decode with a Charset, and answer emptyResult instead of throwing. decodeTrimmed strips blank
 * bytes from both ends before decoding, and the parse methods read a signed decimal from ASCII
 * bytes.
 */
package app.text;

import app.asset.util.AssetUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class TextCodec {
    /**
     * Charset.forName throws if the runtime lacks EUC-KR, which would fail class initialization.
     */
    public static Charset eucKrCharset = Charset.forName("EUC-KR");
    /**
     * Set to "" in the static block below; every decoder returns it on failure, so callers get an
     * empty string rather than an exception.
     */
    public static String emptyResult;

    /**
     * Blank means NUL, tab, LF, CR or space; decodeTrimmed strips exactly these from both ends.
     */
    public static boolean isBlankByte(byte b) {
        return b == 0 || b == 13 || b == 32 || b == 9 || b == 10;
    }

    public static byte[] toBytes(CharSequence _value) {
        byte[] ret = null;
        if (_value != null) {
            try {
                ret = new byte[_value.length()];
                for (int ch = 0; ch < ret.length; ++ch) {
                    char c = _value.charAt(ch);
                    // One char above 127 abandons the one-byte copy, and the whole value is
                    // re-encoded as EUC-KR below, so a single Hangul char changes the path for the
                    // entire string.
                    if (127 < c) {
                        ret = null;
                        break;
                    }

                    ret[ch] = (byte) (c & 255);
                }
            } catch (Exception _ex) {
                _ex.printStackTrace();
                ret = null;
            }

            if (ret == null) {
                String str = _value.toString();
                try {
                    ret = str.getBytes("EUC-KR");
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                    ret = str.getBytes();
                }
            }
        }

        // Null input returns null, while the decoders return emptyResult for null.
        return ret;
    }

    public static String decode(byte[] _value, Charset _charset) {
        char[] chars = null;
        try {
            int data = _value.length;
            // 7비트 범위를 벗어나거나 0 을 만나면 순차 변환을 멈춤
            boolean stopped = false;

            for (int e = 0; e < data; ++e) {
                char c = (char) (255 & _value[e]);
                // A high byte leaves chars null so the Charset decodes the whole array; a zero
                // byte met first hands only the bytes before it to toCharsRange, and later bytes
                // are never examined.
                if (127 < c) {
                    stopped = true;
                    break;
                }

                if (c == 0) {
                    chars = AssetUtil.toCharsRange(_value, 0, e);
                    stopped = true;
                    break;
                }
            }

            if (!stopped) {
                chars = AssetUtil.toChars(_value, 0, _value.length);
            }
        } catch (Exception _ex) {
            _ex.printStackTrace();
            chars = null;
        }

        try {
            // A null _value fails at length above and again here, so null decodes to emptyResult.
            return chars == null ? new String(_value, _charset) : String.valueOf(chars);
        } catch (Exception _ex) {
            _ex.printStackTrace();
            return emptyResult;
        }
    }

    public static String decodeNamed(byte[] _value, int _start, int _len, String _charset) {
        try {
            // An unknown or malformed charset name throws here and yields emptyResult.
            Charset charset = Charset.forName(_charset);
            return decodeRange(_value, _start, _len, charset);
        } catch (Exception _ex) {
            _ex.printStackTrace();
            return emptyResult;
        }
    }

    public static String decodeRange(byte[] _value, int _start, int _len, Charset _charset) {
        char[] end = null;
        try {
            // Same scan as decode over _start up to _start + _len; a range past the array end
            // throws in the loop or in the String constructor and ends as emptyResult.
            int limit = _start + _len;
            boolean stopped = false;

            for (int i = _start; i < limit; ++i) {
                char c = (char) (_value[i] & 255);
                if (127 < c) {
                    stopped = true;
                    break;
                }

                if (c == 0) {
                    end = AssetUtil.toCharsRange(_value, _start, i);
                    stopped = true;
                    break;
                }
            }

            if (!stopped) {
                end = AssetUtil.toChars(_value, _start, _len);
            }
        } catch (Exception _ex) {
            _ex.printStackTrace();
            end = null;
        }

        try {
            return end == null ? new String(_value, _start, _len, _charset) : String.valueOf(end);
        } catch (Exception _ex) {
            _ex.printStackTrace();
            return emptyResult;
        }
    }

    public static String decodeTrimmed(byte[] _value, int _start, int _len) {
        try {
            // charset holds the bytes to decode, not a Charset; it stays _value when the trimmed
            // range already spans the whole array, so no copy is made then.
            byte[] charset = _value;
            Charset end = eucKrCharset;
            if (_value != null) {
                int p = -1;
                int t;
                // A negative _start leaves p at -1, which ends in emptyResult.
                if (_start >= 0) {
                    t = Math.min(_value.length, _start + _len);
                    if (t < 1) {
                        p = -1;
                    } else {
                        int e;
                        for (e = _start; e < t; ++e) {
                            byte first = _value[e];
                            if (!isBlankByte(first)) {
                                p = e;
                                break;
                            }
                        }
                    }
                }

                if (p >= 0) {
                    int e = -1;
                    if (_start >= 0) {
                        t = Math.min(_value.length, _start + _len);
                        if (t < 1) {
                            e = -1;
                        } else {
                            // Scans back from the range end to the last non-blank byte; since p
                            // proved one exists, e stops at or after p.
                            for (e = t - 1; e >= _start; --e) {
                                byte last = _value[e];
                                if (!isBlankByte(last)) {
                                    break;
                                }
                            }

                            if (e < _start) {
                                e = -1;
                            }
                        }
                    }

                    if (e >= 0) {
                        // Example: bytes ' ', 'A', 'B', 0 with _start 0 and _len 4 give p 1 and e
                        // 2, so size is 2 and "AB" is decoded.
                        int size = e - p + 1;
                        if (charset.length != size) {
                            if (size > 0) {
                                charset = new byte[size];
                                System.arraycopy(_value, p, charset, 0, size);
                            } else {
                                charset = null;
                            }
                        }
                    } else {
                        charset = null;
                    }
                } else {
                    charset = null;
                }
            }

            return charset == null ? emptyResult : decode(charset, end);
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }

        return emptyResult;
    }

    public static int parseInt(byte[] _value) {
        return _value == null ? 0 : parseIntRange(_value, 0, _value.length);
    }

    public static int parseIntRange(byte[] _value, int _start, int _len) {
        if (_value == null) {
            return 0;
        } else {
            int value = 0;
            int e = 1;

            int end;
            int m;
            // Digits accumulate in base 10 with no overflow check, so values past
            // Integer.MAX_VALUE wrap; spaces and commas are skipped, '+' is ignored and any other
            // byte stops the scan.
            for (end = Math.min(_value.length, _start + _len); _start < end; ++_start) {
                m = 255 & _value[_start];
                if (48 <= m && 57 >= m) {
                    value = value * 10 + (m - 48);
                } else if (32 == m || 44 == m) {
                    // 공백과 쉼표는 건너뜀
                } else if (45 == m) {
                    // A minus anywhere before the stop makes the result negative and a second one
                    // does not flip it back, so "-1,234" gives -1234 and "12a3" gives 12.
                    e = -1;
                } else if (43 != m) {
                    break;
                }
            }

            m = value * e;
            return m;
        }
    }

    static {
        // The encoder and decoder are discarded; this block runs after the field initializers
        // above, so eucKrCharset is already set here.
        eucKrCharset.newEncoder();
        eucKrCharset.newDecoder();
        emptyResult = "";
    }
}
