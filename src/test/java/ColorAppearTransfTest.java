/*
 * Checks ColorAppearTransf three ways: a profile built for equal display and room whites, run
 * between two sRGB profiles, must leave sRGB colours nearly unchanged; the adapted white for equal
 * whites must be that white on a 0 to 100 scale; and a Von Kries transform of the source white
 * must land on the target white.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;

import org.junit.jupiter.api.Test;

class ColorAppearTransfTest {
    static final double[] D50 = {0.9642, 1, 0.8249};

    @Test
    void profileForTheDisplayWhiteLeavesColoursAlone() {
        ICC_Profile appearance = new ColorAppearTransf().getProfile(D50, D50);
        new ColorAppearTransf().getProfile(D50, new double[] {1.0985, 1, 0.35585}); // must leave the first alone
        ICC_Profile sRGB = ICC_Profile.getInstance(ColorSpace.CS_sRGB);
        int[] colours = {0x808080, 0x00ff00, 0xffff00};
        BufferedImage in = new BufferedImage(3, 1, BufferedImage.TYPE_INT_RGB);
        in.setRGB(0, 0, 3, 1, colours, 0, 3);
        BufferedImage out = new BufferedImage(3, 1, BufferedImage.TYPE_INT_RGB);
        // The chain goes sRGB to appearance to sRGB, a round trip, so each channel may end at most
        // 2 away from its input.
        new ColorConvertOp(new ICC_Profile[] {sRGB, appearance, sRGB}, null).filter(in.getRaster(), out.getRaster());
        for (int x = 0; x < 3; x++)
            ImageConvTest.assertNear(colours[x], out.getRGB(x, 0) & 0xffffff, 2);
    }

    @Test
    void roomLightEqualToTheDisplayWhiteIsTheAdaptedWhite() {
        ColorAppearTransf transf = new ColorAppearTransf();
        transf.getProfile(D50, D50); // fills the matrices that the adapted white uses
        double[] white = new double[3];
        transf.compute_adapted_white_point(D50, D50, white);
        assertArrayEquals(new double[] {96.42, 100, 82.49}, white, 0.05);
    }

    @Test
    void sourceWhiteIsAdaptedToTheTargetWhite() {
        double[] from = {109.85, 100, 35.585}, to = {96.42, 100, 82.49}, out = new double[3];
        // The source white is both the colour and the from-white, so adapting it must give the
        // target white to within 1e-9.
        new ColorAppearTransf().VonKriesTransform(from, out, from, to);
        assertArrayEquals(to, out, 1e-9);
    }
}
