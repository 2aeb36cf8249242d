/*
 * Decodes image files and re-encodes them as JPEG or PNG byte arrays. Both encoders first pass
 * through one private scaler, which fits the longer side into maxSize. The JPEG path forces an
 * opaque RGB canvas before lossy compression at a caller-chosen quality. The PNG path keeps an
 * alpha channel. Both encoders return the whole encoded image in memory.
 */
package evrodex;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Small image helpers for the preview pipeline. Scaling is performed explicitly
 * with high-quality rendering hints and never enlarges the source.
 */
public final class ImageUtil {
    private ImageUtil() {
    }

    /** Decode an image file; fails when no reader recognizes it. */
    public static BufferedImage readImage(Path source) throws IOException {
        // ImageIO.read returns null, rather than throwing, when no installed reader accepts the
        // file, so that case is turned into an IOException here.
        BufferedImage image = ImageIO.read(source.toFile());
        if (image == null) {
            throw new IOException("Could not read " + source.getFileName());
        }
        return image;
    }

    private static BufferedImage scale(BufferedImage image, int maxSize, boolean opaque) {
        // For a 4000x3000 image with maxSize 1000, scale is 1000/4000 = 0.25, giving 1000x750. For
        // 800x600, 1000/800 is 1.25, capped to 1, so the size is kept.
        double scale = Math.min(1, (double) maxSize / Math.max(image.getWidth(), image.getHeight()));
        // The floor of 1 keeps very thin images valid. For 5000x1 at maxSize 1000, the height
        // rounds from 0.2 to 0, then becomes 1. With maxSize 0, the scale is 0 and the output is
        // 1x1.
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage output = new BufferedImage(
                width,
                height,
                opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = output.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        // The JPEG path has no alpha, so transparent source pixels are composited over black.
        if (opaque) {
            graphics.setColor(Color.BLACK);
            graphics.fillRect(0, 0, width, height);
        }
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        return output;
    }

    public static byte[] encodeJpeg(Path source, int maxSize, float quality) throws IOException {
        BufferedImage image = scale(readImage(source), maxSize, true);
        // next() throws NoSuchElementException if the runtime offers no JPEG writer.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (ImageOutputStream output = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(output);
            ImageWriteParam parameters = writer.getDefaultWriteParam();
            parameters.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            parameters.setCompressionQuality(quality);
            writer.write(null, new IIOImage(image, null, null), parameters);
        } finally {
            // The writer is disposed even when writing fails, so its native resources are released
            // either way.
            writer.dispose();
        }
        // Read only after try-with-resources closed the ImageOutputStream, which flushes its
        // buffered bytes into the array stream.
        return stream.toByteArray();
    }

    public static byte[] encodePng(BufferedImage image, int maxSize) throws IOException {
        BufferedImage scaled = scale(image, maxSize, false);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", stream);
        return stream.toByteArray();
    }
}
