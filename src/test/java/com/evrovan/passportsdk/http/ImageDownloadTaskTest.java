/*
 * Runs ImageDownloadTask against a JDK HttpServer on a free local port, which serves generated
 * PNGs or plain text. The nested Got listener starts the task and polls until an image or a
 * failure code arrives. Between sleeps it idles Robolectric's main looper so that callbacks posted
 * there are delivered. The tests check that a PNG decodes to a Bitmap of the requested size. They
 * also check that an empty URL and a non-image body both fail with code 0 and the message given to
 * the task.
 */
package com.evrovan.passportsdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloadTaskTest {

    private HttpServer server;
    private String base;

    /** What the listener got: the Bitmap, or the code and message of onFail. */
    private static class Got implements ImageDownloaderListener {
        /**
         * These fields are volatile so that the polling loop in run() sees values set by the
         * task's callbacks.
         */
        volatile Object image;
        volatile Integer code;
        volatile String message;

        public void onSucc(Object object) {
            image = object;
        }

        public void onFail(int errorCode, String errorMessage) {
            message = errorMessage;
            code = errorCode;
        }

        Got run(String url) throws InterruptedException {
            new ImageDownloadTask(url, this, "验证码加载失败").execute();
            // The loop runs at most 2000 rounds of 10 ms, about 20 seconds, before returning
            // whatever arrived; a task that never answers fails on the test's asserts, not here.
            for (int i = 0; i < 2000 && image == null && code == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /png?w=W&h=H answers a WxH PNG; anything else answers its own path as text.
        server.createContext("/", ex -> {
            String query = ex.getRequestURI().getQuery();
            byte[] out;
            if (ex.getRequestURI().getPath().equals("/png")) {
                // Stripping "w=" and "h=" and splitting on '&' turns "w=7&h=3" into ["7","3"], so
                // the width must come first in the query.
                String[] wh = query.replace("w=", "").replace("h=", "").split("&");
                BufferedImage image = new BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]),
                        BufferedImage.TYPE_INT_RGB);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                out = png.toByteArray();
            } else {
                // Echoing the path gives a text body that cannot decode as an image, which is what
                // the non-image case needs.
                out = ex.getRequestURI().getPath().getBytes();
            }
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void pngArrivesAsBitmap() throws Exception {
        Got got = new Got().run(base + "/png?w=7&h=3");
        Bitmap bitmap = (Bitmap) got.image;
        assertEquals(7, bitmap.getWidth());
        assertEquals(3, bitmap.getHeight());
        assertNull(got.code);
    }

    @Test
    public void emptyUrlOrNonImageFailsWithGivenMessage() throws Exception {
        Got got = new Got().run("");
        // The empty URL fails without any request, with code 0 and the message passed to the
        // ImageDownloadTask constructor.
        assertEquals(Integer.valueOf(0), got.code);
        assertEquals("验证码加载失败", got.message);

        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: bytes that are no image decode to null
        got = new Got().run(base + "/captcha.txt");
        assertNull(got.image);
        assertEquals(Integer.valueOf(0), got.code);
        assertEquals("验证码加载失败", got.message);
    }
}
