package com.welnefen.negocios;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/** Starts the app as the host would, prints the home screen and writes it to target/home.png. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        // The device's part: Robolectric leaves ANDROID_ID unset.
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5f2c9a8e41d07b36");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println(Ui.texts(root));
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
