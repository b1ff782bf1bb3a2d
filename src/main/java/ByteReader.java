public class ByteReader {

    public byte[] data;
    public int entryId;
    public int position;

    /**
     * The reader starts at position 0; entryId is the pack entry that the bytes were read from.
     */
    public ByteReader(byte[] bytes, int id) {
        data = bytes;
        entryId = id;
        position = 0;
    }

}
