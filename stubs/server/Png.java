/*
 * Part of the stand-in server (see StubServer): small generated PNG images for the image URLs a
 * run registers with AppLink (menu icons) and ASuiro (ad images), and for Graph's profile pictures.
 */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.imageio.ImageIO;

final class Png {
    private Png() {
    }

    /** A width x height PNG filled with one colour taken from the name, so images differ by name. */
    static byte[] generate(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xffffff;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Whether the registered URL points at the requested path on this server. */
    static boolean isPathOf(String url, String requestPath) {
        if (url == null) {
            return false;
        }
        try {
            return requestPath.equals(new URI(url).getPath());
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
