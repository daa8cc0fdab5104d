/*
 * Checks that TextPacker's encode and decode are inverses. Each test appends bytes to text with
 * one kind character per byte in kinds, packs them and expects decode to return the same bytes.
 */
package app.codec.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.junit.Test;

/** The ZIP and UNZIP steps of the handshake's message encoding. */
public class TextPackerTest {

    private final ByteArrayOutputStream text = new ByteArrayOutputStream();
    private final ByteArrayOutputStream kinds = new ByteArrayOutputStream();

    /**
     * The kind is written once per byte, so kinds stays exactly as long as text.
     */
    private void add(char kind, byte[] bytes) {
        text.write(bytes, 0, bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            kinds.write(kind);
        }
    }

    private void add(char kind, String ascii) {
        add(kind, ascii.getBytes(Charset.forName("US-ASCII")));
    }

    private byte[] pack() {
        TextPacker packer = new TextPacker();
        packer.text = text.toByteArray();
        packer.kinds = kinds.toByteArray();
        // length covers the whole text; encode is given no other bound.
        packer.length = packer.text.length;
        return packer.encode();
    }

    @Test
    public void packedTextOfEveryKindUnpacksToTheSameBytes() {
        add('1', "    ");
        add('2', "2026-12-16 #=\r\n");
        add('3', "Samsung 005930 -");
        add('4', "buy order\tok=\n");
        add('5', "KOSPI INDEX-");
        add('6', "{ok}~|");
        add('7', "0123:;<=>?");
        add('8', "@ABC_`xyz");
        add('9', new byte[] {(byte) 0x80, (byte) 0x9F, (byte) 0xBF});
        add('A', new byte[] {(byte) 0xC0, (byte) 0xE0, (byte) 0xFF});
        add('B', "\uC0BC\uC131\uC804\uC790".getBytes(Charset.forName("EUC-KR")));
        add('0', new byte[] {0x00, '!', (byte) 0x7F});
        byte[] original = text.toByteArray();

        byte[] packed = pack();

        // Twelve runs of mixed kinds must still pack into fewer bytes than the raw text.
        assertEquals("packing saves room", true, packed.length < original.length);
        assertArrayEquals(original, new TextPacker().decode(packed));
    }

    @Test
    public void longRunsAreSplitIntoRecordsOfSixteenOrFourteenCharacters() {
        add('2', "12345678901234567890");
        add('6', "abcdefghijklmnop");

        byte[] packed = pack();

        // 20 digits: 16 in 8 bytes, then 4 in 2. 16 seven-bit characters: 14 in 13 bytes, then 2.
        assertEquals(0x2F, packed[0] & 0xFF);
        // Each record has one header byte, so headers sit at 0, 9 (1+8), 12 (9+1+2) and 26
        // (12+1+13), and the total is 26+1+2 = 29. The expected headers hold the kind in the high
        // nibble and the count less one in the low nibble: 0x2F is sixteen digits, 0x6D fourteen
        // characters.
        assertEquals(0x23, packed[9] & 0xFF);
        assertEquals(0x6D, packed[12] & 0xFF);
        assertEquals(0x61, packed[26] & 0xFF);
        assertEquals(29, packed.length);
        assertArrayEquals(text.toByteArray(), new TextPacker().decode(packed));
    }

    @Test
    public void aTextThatUnpacksToMoreThan8192BytesIsUnpackedWhole() {
        // Ten thousand spaces of one kind, so the decoded text runs past 8192 bytes.
        add('1', new String(new char[10000]).replace('\0', ' '));

        byte[] packed = pack();

        assertArrayEquals(text.toByteArray(), new TextPacker().decode(packed));
    }
}
