// Stand-in for the platform's kd.bos.util.ImageUtils: scales pictures with javax.imageio (written as PNG).
package kd.bos.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class ImageUtils {

    private ImageUtils() {
    }

    public static void scale(InputStream in, OutputStream out, double scale) throws IOException {
        BufferedImage src = read(in);
        write(src, Math.max(1, (int) Math.round(src.getWidth() * scale)), Math.max(1, (int) Math.round(src.getHeight() * scale)), 0, out);
    }

    public static void scale(InputStream in, OutputStream out, int width, int height) throws IOException {
        write(read(in), width, height, 0, out);
    }

    public static void rotateAndscale(InputStream in, OutputStream out, double degree, double scale) throws IOException {
        BufferedImage src = read(in);
        write(src, Math.max(1, (int) Math.round(src.getWidth() * scale)), Math.max(1, (int) Math.round(src.getHeight() * scale)), degree, out);
    }

    private static BufferedImage read(InputStream in) throws IOException {
        BufferedImage src = ImageIO.read(in);
        if (src == null) {
            throw new IOException("not a picture");
        }
        return src;
    }

    private static void write(BufferedImage src, int width, int height, double degree, OutputStream out) throws IOException {
        BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        if (degree != 0) {
            g.setTransform(AffineTransform.getRotateInstance(Math.toRadians(degree), width / 2.0, height / 2.0));
        }
        g.drawImage(src, 0, 0, width, height, null);
        g.dispose();
        ImageIO.write(dst, "png", out);
    }
}
