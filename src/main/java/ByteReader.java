public class ByteReader {

    public byte[] data;
    public int length;
    public int position;

    /**
     * The reader starts at position 0; length is passed separately from the array's size.
     */
    public ByteReader(byte[] bytes, int size) {
        data = bytes;
        length = size;
        position = 0;
    }

}
