/*
 * Tests the Delufx applet by hosting it the way a browser plugin would. load() writes a gradient
 * JPEG into a temporary code base and builds one proxy that serves as both AppletStub and
 * AppletContext. It then shows the applet in a Frame and runs init() on the event thread. The
 * proxy records every showDocument call in shown, which the click test inspects. close() stops any
 * running animation thread and disposes the frame after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Does the host's part as IcedTea-Web does: the applet showing in a Frame, init() on the AWT
// event thread, then start().
class DelufxTest {
    static final int W = 80, H = 60;
    @TempDir File base;
    final List<Object> shown = new ArrayList<>();
    Frame frame;
    Delufx applet;

    Delufx load(String urlname) throws Exception {
        BufferedImage pic = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        // Red is x*3 (at most 237) and green is y*4 (at most 236), so no channel overflows into
        // the next one; blue is fixed at 90.
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) pic.setRGB(x, y, (x * 3 << 16) | (y * 4 << 8) | 90);
        ImageIO.write(pic, "jpg", new File(base, "dlusion.jpg"));
        Map<String, String> params = Map.of("Urlname", urlname, "Frame", "_blank");
        // getAppletContext returns the proxy itself, so one object answers both the stub calls and
        // the context calls.
        Object host = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletStub.class, AppletContext.class},
            (self, m, a) -> switch (m.getName()) {
                case "getCodeBase" -> base.toURI().toURL();
                case "getParameter" -> params.get(a[0]);
                case "getAppletContext" -> self;
                case "getImage" -> Toolkit.getDefaultToolkit().getImage((URL) a[0]);
                // The arguments are the URL and the target frame name, which is why shown prints
                // as "[url, _blank]".
                case "showDocument" -> {
                    shown.addAll(Arrays.asList(a));
                    yield null;
                }
                default -> null;
            });
        applet = new Delufx();
        applet.setStub((AppletStub) host);
        frame = new Frame();
        frame.add(applet);
        frame.setSize(W + 40, H + 60);
        frame.setVisible(true);
        // invokeAndWait makes load() return only after init() has finished on the event thread.
        EventQueue.invokeAndWait(applet::init);
        return applet;
    }

    @AfterEach
    void close() throws Exception {
        // The frame is null when a test never called load(), as in the Circle test.
        if (frame == null) return;
        EventQueue.invokeAndWait(() -> {
            if (applet.killme != null) applet.stop();
        });
        frame.dispose();
    }

    // The animation thread counts frames; the ring only moves when a frame is drawn.
    void assertFramesAdvance() throws Exception {
        int frames = applet.frameNumber, radius = applet.radius;
        // Polls at most 100 times with a 50 ms sleep, about five seconds, and stops once both
        // values have changed.
        for (int i = 0; i < 100 && (applet.frameNumber == frames || applet.radius == radius); i++) Thread.sleep(50);
        assertNotEquals(frames, applet.frameNumber);
        assertNotEquals(radius, applet.radius);
    }

    @Test
    void rippleDisplacesThePicture() throws Exception {
        load("http://localhost/next.html");
        // The expected colours come from the decoded file rather than from pic, because JPEG
        // encoding is lossy.
        BufferedImage pic = ImageIO.read(new File(base, "dlusion.jpg"));
        for (int i = 0; i < W * H; i++) {
            int rgb = pic.getRGB(i % W, i / W);
            assertEquals(rgb >> 16 & 255, applet.red[i]);
            assertEquals(rgb >> 8 & 255, applet.green[i]);
            assertEquals(rgb & 255, applet.blue[i]);
        }
        // One frame on the event thread, copied there before a repaint runs the next one.
        int faded = 10 + 50 * W, source = 2 + 42 * W;
        int[][] after = new int[2][];
        EventQueue.invokeAndWait(() -> {
            // Clearing the map leaves only the seeded cell and the ring drawn by this step as
            // non-zero.
            Arrays.fill(applet.dispic, 0);
            applet.dispic[faded] = 12;
            applet.radius = 0;
            applet.sxpos = 40;
            applet.sypos = 30;
            applet.DisplacePic2();
            after[0] = applet.dispic.clone();
            after[1] = applet.pix.clone();
        });
        // Both points lie 15 pixels from the centre (40,30), one below it and one to its left.
        assertEquals(240, after[0][40 + 45 * W]);
        assertEquals(240, after[0][25 + 30 * W]);
        assertEquals(8, after[0][faded]);
        assertEquals(applet.red[source], after[1][faded] >> 16 & 255, 3);
        assertEquals(applet.green[source], after[1][faded] >> 8 & 255, 3);
        applet.start();
        assertFramesAdvance();
    }

    @Test
    void clickShowsTheDocument() throws Exception {
        Runnable click = () -> applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        load("http://localhost/next.html");
        click.run();
        assertEquals("[http://localhost/next.html, _blank]", shown.toString());
        // Tears down the first applet so the second load() gets a fresh frame; the @AfterEach call
        // then closes the second one.
        close();
        // Without an address a click opens nothing.
        assertNull(load("not a url").url);
        click.run();
        assertEquals("[http://localhost/next.html, _blank]", shown.toString());
    }

    @Test
    void stopEndsTheAnimationAndStartResumesIt() throws Exception {
        load("http://localhost/next.html");
        applet.start();
        assertFramesAdvance();
        // The thread is saved before stop() so it can still be joined afterwards.
        Thread thread = applet.killme;
        EventQueue.invokeAndWait(() -> {
            applet.stop();
            assertNull(applet.offImage);
        });
        thread.join(5000);
        assertFalse(thread.isAlive());
        applet.start();
        assertFramesAdvance();
    }

    @Test
    void ringsReachTheEdgesAndSkipPointsOffThePicture() {
        Delufx map = new Delufx();
        // Only the fields that Circle reads are set, giving a 20 by 10 map of 200 cells.
        map.picxsize = 20;
        map.picysize = 10;
        map.dispic = new int[200];
        map.Circle(-100, -100, 5, 240);
        assertArrayEquals(new int[200], map.dispic);
        map.Circle(0, 0, 5, 240);
        // Index 5 is (5,0) and index 100 is (0,5), both at radius 5 from the corner.
        assertEquals(240, map.dispic[5]);
        assertEquals(240, map.dispic[5 * 20]);
    }
}
