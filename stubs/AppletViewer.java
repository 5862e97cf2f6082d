/*
 * Stand-in for the browser page that holds the applet, and the program's start:
 * AppletViewer <image file> <width> <height>, like an applet tag. It is the applet's stub and
 * context: the code base is the folder ImageConv.class was loaded from, where sRGB.icm lies,
 * and "img" is the image file as an absolute file: URL.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public class AppletViewer implements AppletStub, AppletContext {
    private final String img;

    public AppletViewer(String imageFile) {
        img = new File(imageFile).getAbsoluteFile().toURI().toString();
    }

    public static void main(String[] args) {
        ImageConv applet = new ImageConv();
        applet.setStub(new AppletViewer(args[0]));
        applet.setPreferredSize(new Dimension(Integer.parseInt(args[1]), Integer.parseInt(args[2])));
        applet.init();
        applet.start();
        Frame frame = new Frame("ImageConv");
        frame.add(applet);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        frame.setVisible(true);
    }

    public boolean isActive() { return true; }
    /**
     * A browser gives the URL of the page holding the applet here, but this stub gives the code
     * base.
     */
    public URL getDocumentBase() { return getCodeBase(); }
    public URL getCodeBase() { return ImageConv.class.getProtectionDomain().getCodeSource().getLocation(); }
    public String getParameter(String name) { return "img".equals(name) ? img : null; }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}

    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public AudioClip getAudioClip(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void showDocument(URL url) {}
    public void showDocument(URL url, String target) {}
    public void showStatus(String status) {}
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
