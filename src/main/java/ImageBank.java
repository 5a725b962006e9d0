import javax.microedition.lcdui.Image;

/**
 * One bank file: the first 19 bytes of a PNG, then a table of 4-byte records (2 bytes length, 2
 * bytes offset from the start of the file, both little-endian), then the entries.
 */
public class ImageBank {
    private int id;
    /**
     * Bank 0 only, filled by load: the whole file, and its records 0 and 1.
     */
    public byte[] data;
    public byte[] startRecord;
    public byte[] endRecord;

    public ImageBank(int i) {
        id = i;
    }

    /**
     * Bank 0 is decoded with f = 0, because its own first 19 bytes are what decodeBytes restores.
     */
    public void load() {
        data = BJGame.canvas.readBytes("/bank" + id + ".bin");
        BJGame.canvas.decodeBytes(data, 0);
        startRecord = new byte[4];
        endRecord = new byte[4];
        System.arraycopy(data, 19, startRecord, 0, 4);
        System.arraycopy(data, 23, endRecord, 0, 4);
    }

    public byte[] loadBytes(int entry, int f) {
        return loadBytes(entry, 1, f);
    }

    /**
     * count consecutive entries in one array, decoded with f.
     */
    public byte[] loadBytes(int entry, int count, int f) {
        byte[] file = BJGame.canvas.readBytes("/bank" + id + ".bin");
        int last = entry + count - 1;
        int from = record(file, entry, 2);
        int to = record(file, last, 2) + record(file, last, 0);
        byte[] b = new byte[to - from];
        System.arraycopy(file, from, b, 0, b.length);
        BJGame.canvas.decodeBytes(b, f);
        return b;
    }

    /**
     * part 0 is the entry's length, part 2 its offset.
     */
    private static int record(byte[] file, int entry, int part) {
        int at = 19 + entry * 4 + part;
        return BJGame.bytesToInt(file[at], file[at + 1]);
    }

    public Image loadImage(int entry) {
        byte[] b = loadBytes(entry, 19);
        return Image.createImage(b, 0, b.length);
    }
}
