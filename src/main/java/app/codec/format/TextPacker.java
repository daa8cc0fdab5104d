/*
 * Packs a byte string into variable-width records guided by a parallel array of kind codes, and
 * unpacks such records back into bytes. encode first splits positions 0..length-1 into chunks of
 * equal kind, at most 16 characters long (14 for kinds '6' and 'B'). It then writes each chunk as
 * a header byte whose high nibble is the kind and whose low nibble is the character count minus
 * one, followed by the characters bit-packed at 4, 5, 6, 7 or 8 bits each, or by nothing for kind
 * '1'. decode walks those headers in order, unpacks the bits and maps each value back to a byte.
 * The fields kinds, text and length must be set before encode runs, for example with fillRange
 * marking kinds; decode works only on its argument and does not read them.
 */
package app.codec.format;

public class TextPacker {

    /**
     * One kind code per text position, read at indices 0..length-1 by encode. The codes tested are
     * the characters '1' to '9', 'A' and 'B', and each one equals the high nibble of the header it
     * produces; any other value is written as a plain record with header nibble 0xF.
     */
    public byte[] kinds = null;
    /**
     * Bytes that encode packs, read at the same indices as kinds. decode never reads this field,
     * because its parameter of the same name hides it.
     */
    public byte[] text = null;
    /**
     * Number of positions encode processes; kinds and text both need at least this many entries.
     * Zero gives an empty encoded array.
     */
    public int length = 0;

    /**
     * Writes value, cast to a byte, into kinds from start to finish with both ends included, so
     * fillRange(2, 4, '3') marks positions 2, 3 and 4 as kind '3'. If start is greater than
     * finish, nothing is written. The return value is always 0.
     */
    public int fillRange(int start, int finish, int value) {

        // Fill the range
        for (; start <= finish; start++) {
            kinds[start] = (byte) value;
        }

        // Return completion status
        return 0;

    }

    /**
     * Runs in two passes: the first records the inclusive start and end of every chunk in
     * chkOffsets and chkEnds, and the second emits one header plus packed data per chunk into a
     * fixed 8192-byte buffer. The buffer is then cut to the bytes actually written.
     */
    public byte[] encode() {

        // Create new array
        byte[] result = new byte[8192];
        // Next free position in result. Once a byte is started for a partly filled bit group,
        // conPos already points past it, so a trailing partial byte is never lost.
        int conPos = 0;

        // Cycle through text
        int i = 0;
        int chkTypeByte = 0;
        // chkOffsets[n] and chkEnds[n] hold the first and last index of chunk n, and chkLengths
        // counts the chunks. Every chunk holds at least one character and a chunk of n characters
        // emits at most n + 1 bytes, so a length of at most 4095 keeps both tables and the
        // 8192-byte result (at most 2 × 4095 = 8190 bytes) within bounds.
        int[] chkOffsets = new int[4096];
        int[] chkEnds = new int[4096];
        int chkLengths = 0;
        for (i = 0; i < length; i++) {

            // Scan forward to find chunks
            int chkType = 0;
            // Despite its name, chkType counts the characters already taken into the current
            // chunk; chkTypeByte is the kind the whole chunk must share.
            chkTypeByte = kinds[i];
            chkOffsets[chkLengths] = i;
            int j = 0;
            // The scan starts at j = i, where the kind always matches, so a chunk always takes at
            // least one character before any break can happen.
            for (j = i; j < length; j++) {

                // We've reached a new chunk
                if (chkTypeByte != kinds[j]) {
                    // Setting i to j - 1 lets the outer loop's i++ resume at j, the first position
                    // not yet placed in a chunk.
                    i = j - 1;
                    chkEnds[chkLengths] = i;
                    break;
                }

                // Kinds '6' and 'B' can't have more than 14 characters in a recipe
                if (((chkTypeByte == 54) || (chkTypeByte == 66)) && (chkType > 13)) {
                    // chkType above 13 means 14 characters are already counted, so chunks of kind
                    // '6' or 'B' end at 14; for example, 20 characters of kind '6' become chunks
                    // of 14 and 6.
                    i = j - 1;
                    chkEnds[chkLengths] = i;
                    break;
                }

                // Can't have more than 16 characters in a recipe
                if (chkType > 15) {
                    // The count minus one must fit in the header's low nibble (0..15), so a chunk
                    // ends at 16 characters; 40 characters of kind '3' become chunks of 16, 16 and
                    // 8 with headers 0x3F, 0x3F and 0x37.
                    i = j - 1;
                    chkEnds[chkLengths] = i;
                    break;
                }

                // Count characters in the chunk
                chkType++;

            }
            // j reaches length only when the inner loop ran out without a break, because each
            // break happens with j still below length. The chunk then ends at the last index, and
            // i = length makes the outer loop stop after its increment.
            if (j == length) {
                chkEnds[chkLengths] = j - 1;
                i = j;
            }
            // Each pass of the outer loop records exactly one chunk.
            chkLengths++;

        }

        // Output recipes
        for (i = 0; i < 8192; i++) {
            result[i] = 0;
        }
        // chkType is now used as the index of the chunk being emitted, walking the chunks in the
        // order the scan found them.
        int chkType = 0;
        int index;
        int lastIndex;
        int characterLength;
        while (true) {

            // Get chunk bounds, stop after the last chunk
            index = chkOffsets[chkType];
            lastIndex = chkEnds[chkType];
            // The bounds are read before the stop test, so the final pass reads the slot at index
            // chkLengths, which the scan never filled, and then breaks without using it. With no
            // text at all, chkLengths is 0 and the loop stops at once, so encode returns an empty
            // array.
            chkType++;
            if (chkType > chkLengths) {
                break;
            }

            // Get character length
            characterLength = lastIndex - index;

            // characterLength, computed above, is the character count minus one (0..15) and goes
            // into the header's low nibble; decode adds the one back. recipePos is 1 while a 4-bit
            // output byte holds only its high nibble.
            int recipePos = 0;
            int bitCounter = 0; // Counts the characters packed so far
            byte recipeVal = 0;
            // Position within a packing cycle. It tells each character whether it starts a new
            // byte, finishes the previous one, or splits across both.
            byte rs;

            // Check for plain spaces
            if (kinds[index] == (byte) '1') {

                // Add header only
                result[conPos] = (byte) (characterLength + 0x10);
                // Kind '1' stores only the header. decode turns it back into count spaces whatever
                // bytes the chunk held, so three positions of kind '1' become the single byte
                // 0x12.
                conPos++;

            } // Check for 4-bit digits and signs
            else if (kinds[index] == (byte) '2') {

                // Add header (4-BIT)
                result[conPos] = (byte) (characterLength + 0x20);
                // Kind '2' packs two characters per byte, so a chunk of n characters takes 1 +
                // ceil(n / 2) bytes.
                conPos++;

                // Cycle through string
                recipePos = 0;
                bitCounter = 0;
                recipeVal = 0;
                for (int j = index; j <= lastIndex; j++) {

                    // Check if number
                    if ((text[j] >= 48) && (text[j] <= 57)) {
                        // Digits map to their value 0..9; the bytes checked below take codes
                        // 10..15, and decode reverses exactly these sixteen mappings. Only digits
                        // and those six bytes have codes in this kind.
                        recipeVal = (byte) (text[j] - 48);
                    } else {

                        // Decide on recipeval
                        if (text[j] == 32) {
                            recipeVal = 10; // SPACE
                        }
                        if (text[j] == 45) {
                            recipeVal = 11; // HYPHEN
                        }
                        if (text[j] == 61) {
                            recipeVal = 12; // EQUALS
                        }
                        if (text[j] == 35) {
                            recipeVal = 13; // HASH SIGN
                        }
                        if (text[j] == 10) {
                            recipeVal = 14; // newline
                        }
                        if (text[j] == 13) {
                            recipeVal = 15; // return
                        }

                    }
                    // bitCounter counts characters, so odd counts open a byte and even counts
                    // finish it.
                    bitCounter++;

                    // Odd characters start a byte, even ones complete it
                    if (bitCounter % 2 == 1) {
                        // An odd character goes in the high nibble of a new byte, and conPos stays
                        // on that byte so the next character can fill its low nibble; "12" becomes
                        // 0x12.
                        result[conPos] = (byte) (recipeVal << 4);
                        recipePos = 1;
                    } else {
                        // An even character ORs into the low nibble, completing the byte, and only
                        // then does conPos move on.
                        result[conPos] = (byte) (result[conPos] | recipeVal);
                        recipePos = 0;
                        conPos++;
                    }

                }

                // An odd count leaves the last byte holding only its high nibble, with conPos
                // still on it. Advancing keeps that byte with a zero low nibble, so "123" becomes
                // 0x22 0x12 0x30.
                if (recipePos == 1) {
                    conPos++;
                }
            } else if (kinds[index] == (byte) '3') {

                // 6bit
                bitCounter = 0;

                // Add header (6-BIT)
                result[conPos] = (byte) (characterLength + 0x30);
                // Kind '3' holds letters, digits, space and hyphen at 6 bits each. The chunk scan
                // is finished, so i is free to act as the character index here.
                conPos++;

                // Cycle through characters
                for (i = index; i <= lastIndex; i++) {

                    // Map character to a 6-bit value
                    recipeVal = 0;
                    // Codes are A-Z to 0..25, a-z to 26..51, 0-9 to 52..61, space to 62 and '-' to
                    // 63. Any other byte stays 0, which decode turns into 'A'.
                    if ((text[i] >= 65) && (text[i] <= 90)) { // A-Z
                        recipeVal = (byte) (text[i] - (byte) 'A');
                    } else if ((text[i] >= 97) && (text[i] <= 122)) { // a-z
                        recipeVal = (byte) (text[i] - (byte) 'a' + 26);
                    } else if ((text[i] >= 48) && (text[i] <= 57)) { // 0-9
                        recipeVal = (byte) (text[i] - (byte) '0' + 52);
                    } else if (text[i] == (byte) ' ') { // ' '
                        recipeVal = 62;
                    } else if (text[i] == (byte) '-') { // '-'
                        recipeVal = 63;
                    }

                    // Pack bits
                    bitCounter++;
                    // bitCounter is incremented first, so rs runs 1, 2, 3, 0 through each group of
                    // four characters, and four 6-bit values (24 bits) fill exactly three bytes.
                    rs = (byte) (bitCounter % 4);
                    if (rs == 1) {
                        // The first value of a group takes the top six bits of a fresh byte; its
                        // low two bits wait for the next value.
                        result[conPos] = (byte) (recipeVal << 2);
                        conPos++;
                    } else if (rs == 2) {
                        // The second value puts its top two bits into the previous byte's low bits
                        // and its low four bits at the top of a new byte. "AB" gives 0x00 0x10: A
                        // is 0 and B is 1, so only the second byte gets a bit.
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 4));
                        result[conPos] = (byte) (recipeVal << 4);
                        conPos++;
                    } else if (rs == 3) {
                        // The third value puts its top four bits into the previous byte and its
                        // low two bits at the top of a new byte.
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 2));
                        result[conPos] = (byte) (recipeVal << 6);
                        conPos++;
                    } else {
                        // The fourth value fills exactly the low six bits left free, so no byte is
                        // started and the next group begins on a fresh byte.
                        result[conPos - 1] = (byte) (result[conPos - 1] | recipeVal);
                    }

                }

            } // LOWERCASE 5-BIT ALPHABET
            else if (kinds[index] == (byte) '4') {
                // Kind '4' packs lowercase text at 5 bits per character, so eight characters (40
                // bits) fill exactly five bytes.
                bitCounter = 0;

                // Add header (5-BIT)
                result[conPos] = (byte) (characterLength + 0x40);
                conPos++;

                // Cycle through characters
                for (i = index; i <= lastIndex; i++) {

                    // Map character to a 5-bit value
                    recipeVal = 0;
                    // Codes are a-z to 0..25, then space, tab, newline, return, '-' and '=' to
                    // 26..31. Any other byte stays 0 and decodes as 'a'.
                    if ((text[i] >= 97) && (text[i] <= 122)) { // a-z
                        recipeVal = (byte) (text[i] - (byte) 'a');
                    } else if (text[i] == (byte) ' ') { // space
                        recipeVal = 26;
                    } else if (text[i] == (byte) '\t') { // tab
                        recipeVal = 27;
                    } else if (text[i] == (byte) '\n') { // newline
                        recipeVal = 28;
                    } else if (text[i] == (byte) '\r') { // return
                        recipeVal = 29;
                    } else if (text[i] == (byte) '-') { // '-'
                        recipeVal = 30;
                    } else if (text[i] == (byte) '=') { // '='
                        recipeVal = 31;
                    }

                    // Pack bits
                    rs = (byte) (bitCounter % 8);
                    // Unlike kind '3', rs is taken before bitCounter grows, so it runs 0..7 over
                    // each group of eight characters. The bit-pattern notes show which bits of the
                    // byte the value occupies.
                    if (rs == 0) { // 11111000
                        bitCounter++;
                        // A group starts with the value in the top five bits of a new byte,
                        // leaving three bits free.
                        result[conPos] = (byte) (recipeVal << 3);
                        conPos++;
                    } else if (rs == 1) { // 00000111
                        bitCounter++;
                        // The value's top three bits fill the three free bits, and its low two go
                        // to the top of a new byte. "ab" becomes 0x00 0x40, since b is 1 and only
                        // its lowest bit lands at the top of the second byte.
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 2));
                        result[conPos] = (byte) (recipeVal << 6);
                        conPos++;
                    } else if (rs == 2) { // 00111110
                        bitCounter++;
                        // This value fits wholly inside the current byte at bits 5..1, so no new
                        // byte is opened.
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal << (byte) 1));
                    } else if (rs == 3) { // 00000001
                        bitCounter++;
                        // Only one bit is free, so the value's top bit fills it and its low four
                        // bits start a new byte.
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 4));
                        result[conPos] = (byte) (recipeVal << 4);
                        conPos++;
                    } // 00001111
                    else if (rs == 4) {
                        bitCounter++;
                        // Four free bits take the value's top four bits, and its lowest bit goes
                        // to the top bit of a new byte.
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 1));
                        result[conPos] = (byte) (recipeVal << 7);
                        conPos++;
                    } else if (rs == 5) { // 01111100
                        bitCounter++;
                        // This value sits inside the current byte at bits 6..2, leaving two bits
                        // free.
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal << (byte) 2));
                    } else if (rs == 6) { // 00000011
                        bitCounter++;
                        // Those two free bits take the value's top two bits, and its low three
                        // bits start a new byte.
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 3));
                        result[conPos] = (byte) (recipeVal << 5);
                        conPos++;
                    } else {
                        bitCounter++;
                        // The eighth value fills the last five bits exactly, so the group closes
                        // on a byte boundary.
                        result[conPos - 1] = (byte) (result[conPos - 1] | recipeVal);
                    }

                }

            } // UPPERCASE 5-BIT ALPHABET
            else if (kinds[index] == (byte) '5') {
                // Kind '5' uses the same 5-bit layout as kind '4', with uppercase letters in place
                // of lowercase ones and header nibble 0x5.
                bitCounter = 0;

                // Add header (5-BIT UPPER)
                result[conPos] = (byte) (characterLength + 0x50);
                conPos++;

                // Cycle through characters
                for (i = index; i <= lastIndex; i++) {

                    // Map character to a 5-bit value
                    recipeVal = 0;
                    // A-Z map to 0..25 and the same six other bytes to 26..31. Any other byte
                    // stays 0 and decodes as 'A'.
                    if ((text[i] >= 65) && (text[i] <= 90)) { // A-Z
                        recipeVal = (byte) (text[i] - (byte) 'A');
                    } else if (text[i] == (byte) ' ') { // space
                        recipeVal = 26;
                    } else if (text[i] == (byte) '\t') { // tab
                        recipeVal = 27;
                    } else if (text[i] == (byte) '\n') { // newline
                        recipeVal = 28;
                    } else if (text[i] == (byte) '\r') { // return
                        recipeVal = 29;
                    } else if (text[i] == (byte) '-') { // '-'
                        recipeVal = 30;
                    } else if (text[i] == (byte) '=') { // '='
                        recipeVal = 31;
                    }

                    // Pack bits
                    rs = (byte) (bitCounter % 8);
                    // Same eight-value, five-byte cycle as kind '4', with the same bit positions
                    // at each step.
                    if (rs == 0) { // 11111000
                        bitCounter++;
                        result[conPos] = (byte) (recipeVal << 3);
                        conPos++;
                    } else if (rs == 1) { // 00000111
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 2));
                        result[conPos] = (byte) (recipeVal << 6);
                        conPos++;
                    } else if (rs == 2) { // 00111110
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal << (byte) 1));
                    } else if (rs == 3) { // 00000001
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 4));
                        result[conPos] = (byte) (recipeVal << 4);
                        conPos++;
                    } // 00001111
                    else if (rs == 4) {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 1));
                        result[conPos] = (byte) (recipeVal << 7);
                        conPos++;
                    } else if (rs == 5) { // 01111100
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal << (byte) 2));
                    } else if (rs == 6) { // 00000011
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 3));
                        result[conPos] = (byte) (recipeVal << 5);
                        conPos++;
                    } else {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | recipeVal);
                    }

                }

            } // 6BIT RAW AREA
            else if (kinds[index] == (byte) '7') {
                // Kind '7' takes each byte as its 6-bit value with no mapping or offset. decode
                // returns that 6-bit value unchanged, so this kind is meant for bytes 0..63.
                bitCounter = 0;

                // Add header (6BIT RAW)
                result[conPos] = (byte) (characterLength + 0x70);
                conPos++;

                // Cycle through characters
                for (i = index; i <= lastIndex; i++) {

                    // Take character as is
                    recipeVal = (byte) text[i];

                    // Pack bits
                    rs = (byte) (bitCounter % 4);
                    // rs is taken before the increment, so it runs 0..3 per group of four, and
                    // four values fill three bytes. Step 0 here places bits exactly as step 1 does
                    // for kind '3'.
                    if (rs == 0) { // 1111 1100
                        bitCounter++;
                        result[conPos] = (byte) (recipeVal << 2);
                        conPos++;
                    } else if (rs == 1) { // 0000 0011 ----
                        bitCounter++;
                        // The value's top two bits complete the previous byte, and its low four
                        // bits start the next one.
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 4));
                        result[conPos] = (byte) (recipeVal << 4);
                        conPos++;
                    } // 0000 1111 ----
                    else if (rs == 2) {
                        bitCounter++;
                        // The value's top four bits complete the previous byte, and its low two
                        // bits sit at the top of a new byte.
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 2));
                        result[conPos] = (byte) (recipeVal << 6);
                        conPos++;
                    } else {
                        bitCounter++;
                        // The fourth value fills the remaining six bits, closing the group on a
                        // byte boundary.
                        result[conPos - 1] = (byte) (result[conPos - 1] | recipeVal);
                    }

                }

            } // 6BIT AREA
            else if (kinds[index] == (byte) '8') {
                // Kind '8' covers bytes 0x40..0x7F by subtracting 0x40 before packing, so 'A'
                // (0x41) is stored as 1 and decode adds 64 back.
                bitCounter = 0;

                // Add header (6BIT)
                result[conPos] = (byte) (characterLength + 0x80);
                conPos++;

                // Cycle through characters
                for (i = index; i <= lastIndex; i++) {

                    // Offset character by 0x40
                    recipeVal = (byte) (text[i] - 0x40);

                    // Pack bits
                    rs = (byte) (bitCounter % 4);
                    // Same four-value, three-byte 6-bit cycle as kind '7'.
                    if (rs == 0) { // 1111 1100
                        bitCounter++;
                        result[conPos] = (byte) (recipeVal << 2);
                        conPos++;
                    } else if (rs == 1) { // 0000 0011 ----
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 4));
                        result[conPos] = (byte) (recipeVal << 4);
                        conPos++;
                    } // 0000 1111 ----
                    else if (rs == 2) {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 2));
                        result[conPos] = (byte) (recipeVal << 6);
                        conPos++;
                    } else {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | recipeVal);
                    }

                }

            } // 6BIT AREA
            else if (kinds[index] == (byte) '9') {
                // Kind '9' covers bytes 0x80..0xBF. text holds signed bytes, so 0x80 is -128, and
                // -128 - 0x80 = -256 casts to 0; 0xBF is -65, and -65 - 0x80 = -193 casts to 63.
                // decode adds 128 back.
                bitCounter = 0;

                // Add header (6BIT)
                result[conPos] = (byte) (characterLength + 0x90);
                conPos++;

                // Cycle through characters
                for (i = index; i <= lastIndex; i++) {

                    // Offset character by 0x80
                    recipeVal = (byte) (text[i] - 0x80);

                    // Pack bits
                    rs = (byte) (bitCounter % 4);
                    // Same four-value, three-byte 6-bit cycle as kind '7'.
                    if (rs == 0) { // 1111 1100
                        bitCounter++;
                        result[conPos] = (byte) (recipeVal << 2);
                        conPos++;
                    } else if (rs == 1) { // 0000 0011 ----
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 4));
                        result[conPos] = (byte) (recipeVal << 4);
                        conPos++;
                    } // 0000 1111 ----
                    else if (rs == 2) {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 2));
                        result[conPos] = (byte) (recipeVal << 6);
                        conPos++;
                    } else {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | recipeVal);
                    }

                }

            } // 6BIT AREA
            else if (kinds[index] == (byte) 'A') { // 10100000
                // Kind 'A' covers bytes 0xC0..0xFF. 0xC0 (-64) minus 0xC0 gives -256, which casts
                // to 0, and 0xFF (-1) gives -193, which casts to 63. decode adds 192 back.
                bitCounter = 0;

                // Add header (6BIT)
                result[conPos] = (byte) (characterLength + 0xA0);
                conPos++;

                // Cycle through characters
                for (i = index; i <= lastIndex; i++) {

                    // Offset character by 0xC0
                    recipeVal = (byte) (text[i] - 0xC0);

                    // Pack bits
                    rs = (byte) (bitCounter % 4);
                    // Same four-value, three-byte 6-bit cycle as kind '7'.
                    if (rs == 0) { // 1111 1100
                        bitCounter++;
                        result[conPos] = (byte) (recipeVal << 2);
                        conPos++;
                    } else if (rs == 1) { // 0000 0011 ----
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 4));
                        result[conPos] = (byte) (recipeVal << 4);
                        conPos++;
                    } // 0000 1111 ----
                    else if (rs == 2) {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 2));
                        result[conPos] = (byte) (recipeVal << 6);
                        conPos++;
                    } else {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | recipeVal);
                    }

                }

            } // 7BIT AREA
            else if (kinds[index] == (byte) '6') {
                // Kind '6' takes each byte as a 7-bit value 0..127, so eight characters (56 bits)
                // fill exactly seven bytes. The scan caps these chunks at 14 characters.
                bitCounter = 0;

                // Add header (7BIT)
                result[conPos] = (byte) (characterLength + 0x60);
                conPos++;

                // Cycle through characters
                for (i = index; i <= lastIndex; i++) {

                    // Take character as is
                    recipeVal = (byte) (text[i]);

                    // Pack bits
                    rs = (byte) (bitCounter % 8);
                    // A group starts with the value in the top seven bits of a new byte. At each
                    // later step the value's top bits fill the bits left free in the previous
                    // byte, and its rest starts a new byte, with the split moving one bit per
                    // step.
                    if (rs == 0) {
                        bitCounter++;
                        result[conPos] = (byte) (recipeVal << 1);
                        conPos++;
                    } else if (rs == 1) {
                        bitCounter++;
                        // "AB" traces as 0x41 << 1 = 0x82, then 0x42 >> 6 = 1 gives 0x83, and 0x42
                        // << 2 keeps 0x08 in the next byte. Read back seven bits at a time,
                        // 1000001 and 1000010 are 0x41 and 0x42 again.
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 6));
                        result[conPos] = (byte) (recipeVal << 2);
                        conPos++;
                    } else if (rs == 2) {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 5));
                        result[conPos] = (byte) (recipeVal << 3);
                        conPos++;
                    } else if (rs == 3) {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 4));
                        result[conPos] = (byte) (recipeVal << 4);
                        conPos++;
                    } else if (rs == 4) {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 3));
                        result[conPos] = (byte) (recipeVal << 5);
                        conPos++;
                    } else if (rs == 5) {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 2));
                        result[conPos] = (byte) (recipeVal << 6);
                        conPos++;
                    } else if (rs == 6) {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 1));
                        result[conPos] = (byte) (recipeVal << 7);
                        conPos++;
                    } else {
                        bitCounter++;
                        // After seven steps exactly seven bits remain free, so the eighth value
                        // fills them and the group ends on a byte boundary.
                        result[conPos - 1] = (byte) (result[conPos - 1] | recipeVal);
                    }

                }

            } // 7BIT AREA
            else if (kinds[index] == (byte) 'B') {
                // Kind 'B' covers bytes 0x80..0xFF by subtracting 0x80, which turns the signed
                // bytes -128..-1 into 0..127. It is packed with the same seven-byte cycle as kind
                // '6', and decode adds 128 back.
                bitCounter = 0;

                // Add header (7BIT) -- 0xB0
                result[conPos] = (byte) (characterLength + 0xB0);
                conPos++;

                // Cycle through characters
                for (i = index; i <= lastIndex; i++) {

                    // Offset character by 0x80
                    recipeVal = (byte) (text[i] - 0x80);

                    // Pack bits
                    rs = (byte) (bitCounter % 8);
                    // Same eight-value, seven-byte 7-bit cycle as kind '6'.
                    if (rs == 0) {
                        bitCounter++;
                        result[conPos] = (byte) (recipeVal << 1);
                        conPos++;
                    } else if (rs == 1) {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 6));
                        result[conPos] = (byte) (recipeVal << 2);
                        conPos++;
                    } else if (rs == 2) {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 5));
                        result[conPos] = (byte) (recipeVal << 3);
                        conPos++;
                    } else if (rs == 3) {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 4));
                        result[conPos] = (byte) (recipeVal << 4);
                        conPos++;
                    } else if (rs == 4) {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 3));
                        result[conPos] = (byte) (recipeVal << 5);
                        conPos++;
                    } else if (rs == 5) {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 2));
                        result[conPos] = (byte) (recipeVal << 6);
                        conPos++;
                    } else if (rs == 6) {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | (byte) (recipeVal >> (byte) 1));
                        result[conPos] = (byte) (recipeVal << 7);
                        conPos++;
                    } else {
                        bitCounter++;
                        result[conPos - 1] = (byte) (result[conPos - 1] | recipeVal);
                    }

                }

            } // PLAIN OUTPUT
            else {
                // Every other kind code lands here: header nibble 0xF and the bytes copied
                // unchanged, so three bytes give 0xF2 followed by those three bytes.
                result[conPos] = (byte) (characterLength + 0xF0);
                conPos++;
                for (i = index; i <= lastIndex; i++) {
                    result[conPos] = text[i];
                    conPos++;
                }

            }

        }

        // Truncate array
        byte[] resultSub = new byte[conPos];
        // Copies only the conPos bytes written, dropping the unused tail of the 8192-byte buffer.
        for (i = 0; i <= conPos - 1; i++) {
            resultSub[i] = result[i];
        }
        result = resultSub;

        // Return result
        return result;

    }

    /**
     * At the start of each pass i is on a header. Each branch unpacks that record's bytes and
     * leaves i on the last byte it used, so the loop's i++ lands on the next header. The parameter
     * hides the text field, so the fields play no part here.
     */
    public byte[] decode(byte[] text) {

        // Create decode array. A record takes at least its header byte and gives at most 16
        // characters, so the text is at most 16 times the packed length.
        byte[] result = new byte[text.length * 16];
        // Next write position in result; after the copy at the end it is the decoded length.
        int conPos = 0;

        // Setup arrays
        int i;
        int textLength = text.length;
        int j;
        for (i = 0; i < textLength; i++) {
            // The high nibble picks the record kind and the low nibble is the character count
            // minus one, so 0x22 means three 4-bit characters.
            int recByte = (int) (text[i]) & 0xF0;
            int recLength = (int) (text[i]) & 0x0F;
            // opCounter indexes bits in RecPutArray, newtext counts characters or bytes within the
            // record, and startFrom tracks byte positions in text.
            int opCounter = 0;
            int newtext = 0;
            int startFrom = 0;

            // Bit and character buffers
            byte[] RecPutArray = new byte[9608];
            byte[] ReArArray = new byte[100];
            // A spaces record has no data bytes: it yields recLength + 1 spaces and leaves i on
            // the header, so the next pass reads the very next byte.
            if (recByte == 0x10) {

                // Plain spaces, header only
                for (j = 0; j <= recLength; j++) {
                    result[conPos] = 32;
                    conPos++;
                }

            } else // VARIABLE 4BIT
            {
                if (recByte == 0x20) {
                    newtext = 0;
                    opCounter = 0;
                    startFrom = i + 1;

                    // Copies recLength + 1 bytes after the header into RecPutArray, highest bit
                    // first. That is one byte per character, more than a 4-bit record needs, so
                    // the later bits may belong to following records; only the bits this record
                    // needs are consumed below.
                    do {
                        newtext++;

                        // Convert
                        for (j = 0; j < 8; j++) {
                            try {
                                // Shifting left by j brings bit 7 - j to the top. Masking with
                                // 0x80 and casting gives 0 or -128, and the signed shift by 7
                                // gives 0 or -1, whose low bit is the wanted bit.
                                RecPutArray[opCounter] = (byte) ((byte) ((byte) (text[startFrom + newtext - 1] << j) & 0x80) >> 7);
                            } catch (Exception e) {

                            }
                            // Near the end of the input the read can pass text.length. The empty
                            // catch ignores that, the entry keeps its 0, and opCounter still
                            // advances.
                            opCounter++;
                        }
                    } while (newtext < recLength + 1);

                    // A second pass begins: opCounter restarts at the first unpacked bit, and
                    // startFrom restarts at the first data byte to count the bytes actually
                    // consumed.
                    newtext = 0;
                    opCounter = 0;
                    startFrom = i + 1;

                    // Convert to characters
                    for (j = 0; j <= recLength; j++) {

                        ReArArray[newtext] = 0;

                        // Get letter
                        for (int l = 0; l < 4; l++) {
                            // Each character is built highest bit first by shifting the value left
                            // and ORing in the next bit.
                            ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] << 1);

                            ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] | (RecPutArray[opCounter] & 1));

                            // startFrom grows at bits 0, 8, 16 and so on, once per data byte
                            // touched. Three 4-bit characters use 12 bits, touch bits 0 and 8, and
                            // so advance it by 2.
                            if (opCounter % 8 == 0) {
                                startFrom++;
                            }
                            opCounter++;

                        }
                        result[conPos] = ReArArray[newtext];

                        // Reverses the 4-bit mapping: 0..9 become '0'..'9', and 10..15 become
                        // space, '-', '=', '#', newline and return. The checks run in order, so a
                        // value already rewritten (14 to 10, say) is never rewritten again.
                        if ((result[conPos] >= 0) && (result[conPos] <= 9)) {
                            result[conPos] = (byte) (48 + result[conPos]);
                        } else {

                            if (result[conPos] == 10) {
                                result[conPos] = 32;  //space
                            }

                            if (result[conPos] == 11) {

                                result[conPos] = 45;  //hyphen
                            }

                            if (result[conPos] == 12) {
                                result[conPos] = 61;  //equals
                            }

                            if (result[conPos] == 13) {
                                result[conPos] = 35;  //hash
                            }

                            if (result[conPos] == 14) {
                                result[conPos] = 10;
                            }

                            if (result[conPos] == 15) {
                                result[conPos] = 13;
                            }

                        }
                        newtext++;
                        conPos++;
                    }

                    // startFrom now sits one past the last data byte, so stepping back lands on
                    // that byte. For a header at 0 with three characters, startFrom goes from 1 to
                    // 3, back to 2, and the next header is read at 3.
                    startFrom--;
                    i = startFrom;
                } else // 6 BIT
                {
                    // Same two passes with 6 bits per character, so four characters consume three
                    // data bytes.
                    if (recByte == 0x30) {
                        newtext = 0;
                        opCounter = 0;
                        startFrom = i + 1;
                        do {
                            newtext++;

                            // Convert
                            for (j = 0; j < 8; j++) {
                                try {
                                    RecPutArray[opCounter] = (byte) ((byte) ((byte) (text[startFrom + newtext - 1] << j) & 0x80) >> 7);
                                } catch (Exception e) {
                                }
                                opCounter++;
                            }
                        } while (newtext < recLength + 1);

                        newtext = 0;
                        opCounter = 0;
                        startFrom = i + 1;
                        // Convert to characters
                        for (j = 0; j <= recLength; j++) {
                            ReArArray[newtext] = 0;

                            // Get letter
                            for (int k = 0; k < 6; k++) {
                                ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] << 1);

                                ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] | (RecPutArray[opCounter] & 1));

                                if (opCounter % 8 == 0) {
                                    startFrom++;
                                }
                                opCounter++;

                            }
                            result[conPos] = ReArArray[newtext];

                            // Reverses kind '3': 0..25 to 'A'..'Z', 26..51 to 'a'..'z', 52..61 to
                            // '0'..'9', 62 to space and 63 to '-'. Together these cover every
                            // 6-bit value.
                            if ((result[conPos] >= 0) && (result[conPos] < 26)) {
                                result[conPos] = (byte) (65 + result[conPos]);
                            } else if ((result[conPos] >= 26) && (result[conPos] < 52)) {
                                result[conPos] = (byte) (97 + result[conPos] - 26);
                            } else if ((result[conPos] >= 52) && (result[conPos] < 62)) {
                                result[conPos] = (byte) (48 + (byte) (result[conPos]) - 52);
                            } else if (result[conPos] == 62) {
                                result[conPos] = 32;
                            } else if (result[conPos] == 63) {
                                result[conPos] = 45;
                            }

                            newtext++;
                            conPos++;
                        }

                        startFrom--;
                        i = startFrom;
                    } else // 5 BIT SMALL
                    {
                        // Lowercase 5-bit records: eight characters consume five data bytes.
                        if (recByte == 0x40) {
                            newtext = 0;
                            opCounter = 0;
                            startFrom = i + 1;
                            do {
                                newtext++;

                                // Convert
                                for (j = 0; j < 8; j++) {
                                    try {
                                        RecPutArray[opCounter] = (byte) ((byte) ((byte) (text[startFrom + newtext - 1] << j) & 0x80) >> 7);
                                    } catch (Exception e) {
                                    }
                                    opCounter++;
                                }
                            } while (newtext < recLength + 1);

                            newtext = 0;
                            opCounter = 0;
                            startFrom = i + 1;
                            // Convert to characters
                            for (j = 0; j <= recLength; j++) {
                                ReArArray[newtext] = 0;

                                // Get letter
                                for (int k = 0; k < 5; k++) {
                                    ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] << 1);

                                    ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] | (RecPutArray[opCounter] & 1));

                                    if (opCounter % 8 == 0) {
                                        startFrom++;
                                    }
                                    opCounter++;

                                }
                                result[conPos] = ReArArray[newtext];

                                // 0..25 give 'a'..'z', and 26..31 give space, tab, newline,
                                // return, '-' and '='.
                                if ((result[conPos] >= 0) && (result[conPos] <= 25)) {
                                    result[conPos] = (byte) (97 + result[conPos]);
                                } else if (result[conPos] == 26) {
                                    result[conPos] = 32; //space
                                } else if (result[conPos] == 27) {
                                    result[conPos] = 9; //tab
                                } else if (result[conPos] == 28) {
                                    result[conPos] = 10; //newline
                                } else if (result[conPos] == 29) {
                                    result[conPos] = 13; //return
                                } else if (result[conPos] == 30) {
                                    result[conPos] = 45; //hyphen
                                } else if (result[conPos] == 31) {
                                    result[conPos] = 61; //equals
                                }

                                newtext++;
                                conPos++;
                            }

                            startFrom--;
                            i = startFrom;
                        } else // 5 BIT BIG
                        {
                            // Uppercase 5-bit records, unpacked the same way as the lowercase
                            // ones.
                            if (recByte == 0x50) {
                                newtext = 0;
                                opCounter = 0;
                                startFrom = i + 1;
                                do {
                                    newtext++;

                                    // Convert
                                    for (j = 0; j < 8; j++) {
                                        try {
                                            RecPutArray[opCounter] = (byte) ((byte) ((byte) (text[startFrom + newtext - 1] << j) & 0x80) >> 7);
                                        } catch (Exception e) {
                                        }
                                        opCounter++;
                                    }
                                } while (newtext < recLength + 1);

                                newtext = 0;
                                opCounter = 0;
                                startFrom = i + 1;
                                // Convert to characters
                                for (j = 0; j <= recLength; j++) {
                                    ReArArray[newtext] = 0;

                                    // Get letter
                                    for (int k = 0; k < 5; k++) {
                                        ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] << 1);

                                        ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] | (RecPutArray[opCounter] & 1));

                                        if (opCounter % 8 == 0) {
                                            startFrom++;
                                        }
                                        opCounter++;

                                    }
                                    result[conPos] = ReArArray[newtext];

                                    // 0..25 give 'A'..'Z', and 26..31 the same six other bytes as
                                    // the lowercase case.
                                    if ((result[conPos] >= 0) && (result[conPos] <= 25)) {
                                        result[conPos] = (byte) (65 + result[conPos]);
                                    } else if (result[conPos] == 26) {
                                        result[conPos] = 32; //space
                                    } else if (result[conPos] == 27) {
                                        result[conPos] = 9; //tab
                                    } else if (result[conPos] == 28) {
                                        result[conPos] = 10; //newline
                                    } else if (result[conPos] == 29) {
                                        result[conPos] = 13; //return
                                    } else if (result[conPos] == 30) {
                                        result[conPos] = 45; //hyphen
                                    } else if (result[conPos] == 31) {
                                        result[conPos] = 61; //equals
                                    }

                                    newtext++;
                                    conPos++;
                                }

                                startFrom--;
                                i = startFrom;
                            } else // 7BIT RAW (96/0x60)
                            {
                                // 7-bit records from kind '6': each 7-bit value, 0..127, is output
                                // as is, and eight characters consume seven data bytes.
                                if (recByte == 0x60) {
                                    newtext = 0;
                                    opCounter = 0;
                                    startFrom = i + 1;
                                    do {
                                        newtext++;

                                        // Convert
                                        for (j = 0; j < 8; j++) {
                                            try {
                                                RecPutArray[opCounter] = (byte) ((byte) ((byte) (text[startFrom + newtext - 1] << j) & 0x80) >> 7);
                                            } catch (Exception e) {
                                            }
                                            opCounter++;
                                        }
                                    } while (newtext < recLength + 1);

                                    newtext = 0;
                                    opCounter = 0;
                                    startFrom = i + 1;
                                    // Convert to characters
                                    for (j = 0; j <= recLength; j++) {
                                        ReArArray[newtext] = 0;

                                        // Get letter
                                        for (int k = 0; k < 7; k++) {
                                            ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] << 1);

                                            ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] | (RecPutArray[opCounter] & 1));

                                            if (opCounter % 8 == 0) {
                                                startFrom++;
                                            }
                                            opCounter++;

                                        }
                                        result[conPos] = ReArArray[newtext];

                                        newtext++;
                                        conPos++;
                                    }

                                    startFrom--;
                                    i = startFrom;
                                } else if (recByte == 0x70) { // 6BIT RAW (112/0x70)
                                    newtext = 0;
                                    opCounter = 0;
                                    startFrom = i + 1;
                                    do {
                                        newtext++;

                                        // Convert
                                        for (j = 0; j < 8; j++) {
                                            try {
                                                RecPutArray[opCounter] = (byte) ((byte) ((byte) (text[startFrom + newtext - 1] << j) & 0x80) >> 7);
                                            } catch (Exception e) {
                                            }
                                            opCounter++;
                                        }
                                    } while (newtext < recLength + 1);

                                    newtext = 0;
                                    opCounter = 0;
                                    startFrom = i + 1;
                                    // Convert to characters
                                    for (j = 0; j <= recLength; j++) {
                                        ReArArray[newtext] = 0;

                                        // Get letter
                                        for (int k = 0; k < 6; k++) {
                                            ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] << 1);

                                            ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] | (RecPutArray[opCounter] & 1));

                                            if (opCounter % 8 == 0) {
                                                startFrom++;
                                            }
                                            opCounter++;

                                        }
                                        result[conPos] = ReArArray[newtext];

                                        newtext++;
                                        conPos++;
                                    }

                                    startFrom--;
                                    i = startFrom;
                                } else // 6BIT (128/0x80)
                                {
                                    // 6-bit records from kind '8', which stored the byte minus
                                    // 0x40.
                                    if (recByte == 0x80) {
                                        newtext = 0;
                                        opCounter = 0;
                                        startFrom = i + 1;
                                        do {
                                            newtext++;

                                            // Convert
                                            for (j = 0; j < 8; j++) {
                                                try {
                                                    RecPutArray[opCounter] = (byte) ((byte) ((byte) (text[startFrom + newtext - 1] << j) & 0x80) >> 7);
                                                } catch (Exception e) {
                                                }
                                                opCounter++;
                                            }
                                        } while (newtext < recLength + 1);

                                        newtext = 0;
                                        opCounter = 0;
                                        startFrom = i + 1;
                                        // Convert to characters
                                        for (j = 0; j <= recLength; j++) {
                                            ReArArray[newtext] = 0;

                                            // Get letter
                                            for (int k = 0; k < 6; k++) {
                                                ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] << 1);

                                                ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] | (RecPutArray[opCounter] & 1));

                                                if (opCounter % 8 == 0) {
                                                    startFrom++;
                                                }
                                                opCounter++;

                                            }
                                            // Adding 64 restores the range 0x40..0x7F, so 1
                                            // becomes 'A'.
                                            result[conPos] = (byte) (ReArArray[newtext] + 64);

                                            newtext++;
                                            conPos++;
                                        }

                                        startFrom--;
                                        i = startFrom;
                                    } else // 6BIT (144/0x90)
                                    {
                                        // 6-bit records from kind '9', which stored the byte minus
                                        // 0x80.
                                        if (recByte == 0x90) {
                                            newtext = 0;
                                            opCounter = 0;
                                            startFrom = i + 1;
                                            do {
                                                newtext++;

                                                // Convert
                                                for (j = 0; j < 8; j++) {
                                                    try {
                                                        RecPutArray[opCounter] = (byte) ((byte) ((byte) (text[startFrom + newtext - 1] << j) & 0x80) >> 7);
                                                    } catch (Exception e) {
                                                    }
                                                    opCounter++;
                                                }
                                            } while (newtext < recLength + 1);

                                            newtext = 0;
                                            opCounter = 0;
                                            startFrom = i + 1;
                                            // Convert to characters
                                            for (j = 0; j <= recLength; j++) {
                                                ReArArray[newtext] = 0;

                                                // Get letter
                                                for (int k = 0; k < 6; k++) {
                                                    ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] << 1);

                                                    ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] | (RecPutArray[opCounter] & 1));

                                                    if (opCounter % 8 == 0) {
                                                        startFrom++;
                                                    }
                                                    opCounter++;

                                                }
                                                // Adding 128 and casting maps 0..63 to 0x80..0xBF;
                                                // 63 gives 191, which is 0xBF.
                                                result[conPos] = (byte) (ReArArray[newtext] + 128);

                                                newtext++;
                                                conPos++;
                                            }

                                            startFrom--;
                                            i = startFrom;
                                        } else // 6BIT (160/0xA0)
                                        {
                                            // 6-bit records from kind 'A', which stored the byte
                                            // minus 0xC0.
                                            if (recByte == 0xA0) {
                                                newtext = 0;
                                                opCounter = 0;
                                                startFrom = i + 1;
                                                do {
                                                    newtext++;

                                                    // Convert
                                                    for (j = 0; j < 8; j++) {
                                                        try {
                                                            RecPutArray[opCounter] = (byte) ((byte) ((byte) (text[startFrom + newtext - 1] << j) & 0x80) >> 7);
                                                        } catch (Exception e) {
                                                        }
                                                        opCounter++;
                                                    }
                                                } while (newtext < recLength + 1);

                                                newtext = 0;
                                                opCounter = 0;
                                                startFrom = i + 1;
                                                // Convert to characters
                                                for (j = 0; j <= recLength; j++) {
                                                    ReArArray[newtext] = 0;

                                                    // Get letter
                                                    for (int k = 0; k < 6; k++) {
                                                        ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] << 1);

                                                        ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] | (RecPutArray[opCounter] & 1));

                                                        if (opCounter % 8 == 0) {
                                                            startFrom++;
                                                        }
                                                        opCounter++;

                                                    }
                                                    // Adding 192 maps 0 to 0xC0 and 63 to 0xFF once cast
                                                    // to a byte.
                                                    result[conPos] = (byte) (ReArArray[newtext] + 192);

                                                    newtext++;
                                                    conPos++;
                                                }

                                                startFrom--;
                                                i = startFrom;
                                            } else // 7BIT (176/0xB0)
                                            {
                                                // 7-bit records from kind 'B', which stored the byte
                                                // minus 0x80.
                                                if (recByte == 0xB0) {
                                                    newtext = 0;
                                                    opCounter = 0;
                                                    startFrom = i + 1;
                                                    do {
                                                        newtext++;

                                                        // Convert
                                                        for (j = 0; j < 8; j++) {
                                                            try {
                                                                RecPutArray[opCounter] = (byte) ((byte) ((byte) (text[startFrom + newtext - 1] << j) & 0x80) >> 7);
                                                            } catch (Exception e) {
                                                            }
                                                            opCounter++;
                                                        }
                                                    } while (newtext < recLength + 1);

                                                    newtext = 0;
                                                    opCounter = 0;
                                                    startFrom = i + 1;
                                                    // Convert to characters
                                                    for (j = 0; j <= recLength; j++) {
                                                        ReArArray[newtext] = 0;

                                                        // Get letter
                                                        for (int k = 0; k < 7; k++) {
                                                            ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] << 1);

                                                            ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] | (RecPutArray[opCounter] & 1));

                                                            if (opCounter % 8 == 0) {
                                                                startFrom++;
                                                            }
                                                            opCounter++;

                                                        }
                                                        // Adding 128 maps 0..127 to 0x80..0xFF after the
                                                        // cast.
                                                        result[conPos] = (byte) (ReArArray[newtext] + 128);

                                                        newtext++;
                                                        conPos++;
                                                    }

                                                    startFrom--;
                                                    i = startFrom;
                                                } else // 8BIT PLAIN
                                                {
                                                    // Every header nibble not matched above, including
                                                    // 0x0 and 0xC to 0xF, is read as recLength + 1 plain
                                                    // bytes, which matches the 0xF records encode
                                                    // writes.
                                                    newtext = 0;
                                                    opCounter = 0;
                                                    startFrom = i + 1;
                                                    do {
                                                        newtext++;

                                                        // Convert
                                                        for (j = 0; j < 8; j++) {
                                                            try {
                                                                RecPutArray[opCounter] = (byte) ((byte) ((byte) (text[startFrom + newtext - 1] << j) & 0x80) >> 7);
                                                            } catch (Exception e) {
                                                            }
                                                            opCounter++;
                                                        }
                                                    } while (newtext < recLength + 1);

                                                    newtext = 0;
                                                    opCounter = 0;
                                                    startFrom = i + 1;
                                                    // Convert to characters
                                                    for (j = 0; j <= recLength; j++) {
                                                        ReArArray[newtext] = 0;

                                                        // Get letter
                                                        for (int k = 0; k < 8; k++) {
                                                            // Eight shifts rebuild the whole byte; values above
                                                            // 0x7F come out as negative Java bytes with the same
                                                            // bit pattern.
                                                            ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] << 1);
                                                            ReArArray[newtext] = (byte) ((byte) ReArArray[newtext] | ((byte) RecPutArray[opCounter] & 1));
                                                            if (opCounter % 8 == 0) {
                                                                startFrom++;
                                                            }
                                                            opCounter++;

                                                        }
                                                        result[conPos] = ReArArray[newtext];

                                                        newtext++;
                                                        conPos++;
                                                    }

                                                    startFrom--;
                                                    i = startFrom;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Truncate result
        byte[] OutRecord = new byte[conPos];
        // Copies the conPos decoded bytes out of the oversized buffer, so the result length equals
        // the number of characters produced.
        for (int k = 0; k < conPos; k++) {
            OutRecord[k] = result[k];
        }

        return OutRecord;

    }

}
