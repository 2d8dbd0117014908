/*
 * Drives the app as a user would: it fills DeviceAddActivity's fields, taps validate, stores a box
 * and then opens MainActivity. It waits for the first sensor reading and lays the window out at a
 * fixed 480 by 800. It then prints the visible texts depth first and draws the same layout into
 * the PNG.
 */
package com.beldaza.apps.airsend;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.beldaza.apps.airsend.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;


/**
 * The start run (mvn -B test -Pstart): the app's main screen as the launcher opens it, beside the
 * device and AirSend+ stand-ins, once a device "Home" and an on/off box "Lamp" are stored. Prints
 * the screen's visible texts and writes target/screenshots/main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void mainScreen() throws Exception {
        // Because a device is stored first, MainActivity does not open the device screen on its
        // own.
        DeviceAddActivity add = Robolectric.buildActivity(DeviceAddActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.name)).setText("Home");
        ((EditText) add.findViewById(R.id.lbLocalIP)).setText("127.0.0.1");
        ((EditText) add.findViewById(R.id.lbPassword)).setText(PASSWORD);
        add.findViewById(R.id.validate).performClick();
        addBox("Lamp", "OffOnRemote", "device", "Home", "protoId", "" + 0x0320, "address", "4660");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = main.getWindow().getDecorView();
        // the start refreshes every box: wait for the sensors' reading
        waitFor("temperature", 10000, () -> {
            TextView temp = decor.findViewById(R.id.temp);
            return temp != null && temp.getText().toString().endsWith("C");
        });

        // The window is measured and laid out by hand to the bitmap's exact size, so the printout
        // and the picture match.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        System.out.println("Main screen:");
        print(decor);
        Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File png = new File(System.getProperty("airsend.outDir"), "screenshots/main.png");
        // Creates the screenshots folder under airsend.outDir if it does not exist.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // compress returns false when the PNG cannot be written, and the test then fails.
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screenshot: " + png);
    }

    private static void print(View v) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // A text view's text takes precedence over the content description. A view with neither
        // prints nothing, but its children are still visited.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText().toString().trim());
        else if (v.getContentDescription() != null)
            System.out.println("  [" + v.getContentDescription() + "]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
