/*
 * Formats a byte range as a hex dump in which each line holds 16 two-digit uppercase hex values
 * separated by spaces, then two spaces and a 16-character text column. Hex digits are built by
 * hand and passed through TextCodec.decode. The text column is a reused 16-byte buffer that is
 * flushed once per full line and once more for a final partial line.
 */
package app.text;

import app.asset.util.AssetUtil;

public class HexDump {
    public static final char[] hexPrefix = new char[]{'0', 'x'};

    // 한 줄에 16바이트씩 16진수와 문자 표현을 함께 기록함.
    public static String hexDump(byte[] _value, int _start, int _len) {
        // Null input returns a message string instead of throwing.
        if (_value == null) {
            return "tohexa_report:: null == _value";
        } else {
            StringBuilder builder = new StringBuilder();
            // count clamps the range to the array end; a _start past the end makes it negative, so
            // no byte is dumped and an empty string comes back.
            int count = Math.min(_value.length - _start, _len);
            int idx = 0;
            int dline = 16;
            int row = 0;
            int lines = 0;
            byte[] e = new byte[16];
            AssetUtil.fillBytes(e, (byte) 32, e.length);

            int linex;
            for (linex = _start; linex < _start + count; ++linex) {
                byte j = _value[linex];
                // Masking with 255 turns the signed byte into 0..255 before splitting it into
                // nibbles, so 0xAF gives 10 and 15.
                long i = (long) (255 & j);
                int hex = (int) (i / 16L);
                int n = (int) (i % 16L);
                // 48 + n gives '0'..'9' and 55 + n gives 'A'..'F' because 55 + 10 is 65, so 0xAF
                // becomes "AF".
                byte[] loopx = new byte[]{(byte) (hex >= 0 && 9 >= hex ? 48 + hex : 55 + hex), (byte) (n >= 0 && 9 >= n ? 48 + n : 55 + n)};
                builder.append(TextCodec.decode(loopx, TextCodec.eucKrCharset));
                builder.append(' ');
                byte zCheck = _value[linex];
                // NUL, tab, LF, CR and 127 show as a space so they cannot break the line layout;
                // row is always 0 here because it is reset as soon as it is raised.
                e[idx + dline * row] = 0 != zCheck && 13 != zCheck && 127 != zCheck && 9 != zCheck && 10 != zCheck ? _value[linex] : 32;
                if (dline <= ++idx) {
                    idx = 0;
                    builder.append(' ');
                    builder.append(' ');
                    ++row;
                }

                if (row >= 1) {
                    ++lines;
                    row = 0;
                    builder.append(TextCodec.decode(e, TextCodec.eucKrCharset));
                    builder.append('\n');
                    AssetUtil.fillBytes(e, (byte) 32, e.length);
                }

                if (_len <= lines) {
                    idx = 0;
                    row = 0;
                    break;
                }
            }

            if (idx > 0 || row > 0) {
                // 남은 칸을 공백으로 채운 뒤 문자 표현을 붙임
                for (int line = 0; line < 1 - row; ++line) {
                    for (int col = 0; col < dline - idx; ++col) {
                        builder.append(' ');
                        builder.append(' ');
                        builder.append(' ');
                    }

                    builder.append(' ');
                    builder.append(' ');
                    idx = 0;
                }

                builder.append(TextCodec.decode(e, TextCodec.eucKrCharset));
                builder.append('\n');
            }

            return builder.toString();
        }
    }
}
