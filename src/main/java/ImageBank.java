import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBank {

    public Image image;
    public Graphics graphics;
    public byte[] indexData;
    public byte[] regionData;

    /**
     * The graphics argument may be null; the image and both tables are kept by reference.
     */
    public ImageBank(Image img, Graphics g, byte[] indices, byte[] regions) {
        image = img;
        graphics = g != null ? g : null;
        indexData = indices;
        regionData = regions;
    }

}
