package app.net.compress;

/**
 * What the LZO1X decoder reports besides its result: the number of bytes it wrote.
 */
public class LzState {

    public int outLength;
}
