/*
 * Runs a local HTTP receiver for each test and checks the export from the main screen end to end.
 * scanned opens the main screen, picks the export menu item and answers the scanner with a QR
 * text. A confirmation dialog then names the target, and only a positive answer posts the boxes as
 * JSON. The handler logs every request into received and answers 500 for the /fail path and 200
 * otherwise, so tests can check both the body sent and the message shown for a failed upload.
 */
package com.beldaza.apps.airsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.beldaza.apps.airsend.testsupport.AppTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExportTest extends AppTest {
    /**
     * Started before and stopped after each test, so each test gets its own port.
     */
    private HttpServer server;
    /** Each request the receiver got: "METHOD path content-type body". */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Before
    public void startReceiver() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress; a backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The body is the same success JSON for every path; only the status code differs.
            byte[] out = "{\"status\":true}".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, out.length);
            exchange.getResponseBody().write(out);
            // Closing the exchange ends the response, so the client's request completes.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopReceiver() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Opens the main screen, asks for the export, and answers the scanner with this QR text. */
    private void scanned(String qr) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_export);
        // The export asks for a scan through an intent started for a result with the scanner
        // action; the QR text is fed back as its result.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
    }

    @Test
    public void exportsTheBoxesAfterConfirming() throws Exception {
        addDevice("Home", PASSWORD);
        // Quotes and a non-ASCII letter in the name test the escaping and the encoding of the JSON
        // body.
        addBox("Lamp \"Ω\"", "OffOnRemote", "device", "Home", "protoId", "" + 0x0320, "address", "4660", "command", "1");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/import";
        scanned("{\"url\":\"" + url + "\"}");

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your boxes will be sent to:\n" + url, shadowOf(confirm).getMessage().toString());
        // The pause before confirming shows that nothing is sent while the dialog is open.
        Thread.sleep(300);
        assertEquals(0, received.size());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("export", 8000, () -> "Boxes exported".equals(ShadowToast.getTextOfLatestToast()));

        // Devices are sent with name, local IP and password. Boxes are sent with their device's
        // IP, pid 0x0320 written as decimal 800, and the stored command 1 as opt.
        assertEquals("[POST /import application/json {\"interfaces\":[{\"name\":\"Home\",\"localip\":\"127.0.0.1\","
                + "\"password\":\"secret\"}],\"devices\":[{\"name\":\"Lamp \\\"Ω\\\"\",\"localip\":\"127.0.0.1\",\"type\":\"4097\","
                + "\"opt\":\"1\",\"pid\":\"800\",\"addr\":\"4660\"}]}]", received.toString());
    }

    @Test
    public void cancelUnreadableCodeAndServerError() throws Exception {
        addDevice("Home", PASSWORD);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        scanned("{\"url\":\"" + base + "/import\"}");
        // A Cancel press ends the first export without sending anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // dismissed with the back key: as Cancel, and the exports after it are not held up
        scanned("{\"url\":\"" + base + "/import\"}");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.cancel();
        // After the back-key cancel, nothing is sent and no toast appears, even once the queued
        // work has run.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        scanned("not a QR code of the export");
        // An unreadable QR text opens no new dialog (the latest is still the canceled one) and
        // shows "Error" without contacting the server.
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertEquals(0, received.size());

        scanned("{\"url\":\"" + base + "/fail\"}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("error message", 8000, () -> "Cannot connect to the server".equals(ShadowToast.getTextOfLatestToast()));
        // The failed request still reached the server, and it is the only request in the whole
        // test.
        assertEquals(1, received.size());
    }
}
