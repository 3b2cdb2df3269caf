package com.ellavo.stubs;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for what the fingerprint readers sense: the finger on the sensor (an image chosen by
 * the person running the app or a test, or none) and the card held to the reader (a serial, or
 * none). Both reader stand-ins (USB module, Bluetooth reader) read it.
 */
public final class Sensor {
    private static volatile BufferedImage finger = null;
    private static volatile byte[] card = null;

    private Sensor() {
    }

    /** Puts a finger on the sensor: any image file javax.imageio reads. */
    public static void place(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException("not an image: " + file);
        }
        place(image);
    }

    public static void place(BufferedImage image) {
        finger = image;
    }

    /** Lifts the finger off the sensor. */
    public static void lift() {
        finger = null;
    }

    public static boolean hasFinger() {
        return finger != null;
    }

    /** The finger as width*height grey bytes, one a pixel, top row first; null without a finger. */
    public static byte[] image(int width, int height) {
        BufferedImage source = finger;
        if (source == null) {
            return null;
        }
        BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = grey.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        return ((DataBufferByte) grey.getRaster().getDataBuffer()).getData();
    }

    /** Holds a card with this serial to the reader; null takes it away. */
    public static void setCard(byte[] serial) {
        card = serial;
    }

    /** The card's serial, or null without a card. */
    public static byte[] card() {
        return card;
    }
}
