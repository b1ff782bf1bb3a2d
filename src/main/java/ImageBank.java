import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBank {

    public Image image;
    public Graphics graphics;
    public byte[] pngData;
    public byte[] paletteData;

    /**
     * The graphics argument may be null; the image, the PNG file and its palette are kept by
     * reference.
     */
    public ImageBank(Image img, Graphics g, byte[] png, byte[] palette) {
        image = img;
        graphics = g;
        pngData = png;
        paletteData = palette;
    }

}
