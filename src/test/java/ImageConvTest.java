import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageConvTest {
    // sRGB primaries with a D50 white; the gammas follow
    static final String DISPLAY = "0.4361&0.3851&0.1431&0.2225&0.7169&0.0606&0.0139&0.0971&0.7141&0.9642&1&0.8249";

    @TempDir
    Path dir;
    URL codeBase; // the stand-in's own when null

    @AfterEach
    void clearCookie() {
        System.clearProperty("GetCookie");
    }

    /** Runs the applet on a one-pixel image of the given colour, as the browser stand-in does, and returns what paint draws. */
    int shown(int rgb, String cookie) throws Exception {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        File file = dir.resolve("photo.png").toFile();
        ImageIO.write(image, "png", file);
        System.setProperty("GetCookie", cookie);
        ImageConv applet = new ImageConv();
        applet.setStub(new AppletViewer(file.getPath()) {
            public URL getCodeBase() { return codeBase == null ? super.getCodeBase() : codeBase; }
        });
        applet.init();
        applet.start();
        BufferedImage screen = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        applet.paint(screen.createGraphics());
        // Masking drops the alpha byte, so results compare as 0xRRGGBB.
        return screen.getRGB(0, 0) & 0xffffff;
    }

    /**
     * Compares the blue, green and red bytes separately; with a tolerance of 1, 0x5d5b5c passes
     * against 0x5c5c5c.
     */
    static void assertNear(int expected, int actual, int tolerance) {
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals((expected >> shift) & 0xff, (actual >> shift) & 0xff, tolerance,
                    String.format("expected %06x, shown %06x", expected, actual));
    }

    @Test
    void imageIsConvertedForTheDisplay() throws Exception {
        assertNear(0x5c5c5c, shown(0x808080, DISPLAY + "&1.5&1.5&1.5"), 1);
        codeBase = dir.toUri().toURL(); // no sRGB.icm there, as when the classes run from a jar
        assertNear(0x5c5c5c, shown(0x808080, DISPLAY + "&1.5&1.5&1.5"), 1);
    }

    @Test
    void warmRoomLightTurnsGreyBluer() throws Exception {
        int shown = shown(0x808080, DISPLAY + "&2.2&2.2&2.2&1.0985&1&0.35585");
        // With alpha masked off, the 16-bit shift leaves only the red byte, so blue must exceed
        // red by more than 4.
        assertTrue((shown & 0xff) > (shown >> 16) + 4, String.format("shown %06x", shown));
    }

    @Test
    void rejectedCookieShowsTheOriginal() throws Exception {
        // With the first field replaced by 0, the applet must leave the pixel exactly as it was.
        assertEquals(0x808080, shown(0x808080, "0" + DISPLAY.substring(DISPLAY.indexOf('&')) + "&1.5&1.5&1.5"));
    }

    @Test
    void parserRules() {
        ImageConv applet = new ImageConv();
        applet.setStub(new AppletViewer("photo.png"));
        assertTrue(applet.build_icc_profiles_from_string(DISPLAY + "&2.2&2.2&1"), "one-character last field, no '&'");
        // A trailing ampersand after the three gammas still parses, and with no room light given,
        // the appearance profile stays off.
        assertTrue(applet.build_icc_profiles_from_string(DISPLAY + "&2.2&2.2&2.2&"), "15 fields");
        assertFalse(applet.use_appearance_profile);
        assertTrue(applet.build_icc_profiles_from_string(DISPLAY + "&2.2&2.2&2.2&0&1&0.8249"), "zero viewing condition");
        assertFalse(applet.use_appearance_profile);
    }
}
