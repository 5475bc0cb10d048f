/*
 * Launches one screen in Robolectric with native graphics at a fixed 411×731 dp size, chosen by
 * the activity system property (Audio542842 by default). After advancing the host by 1500, it
 * forces a layout, prints the title, each attached row's visible texts and the player's title and
 * times, then draws the window into target/screen.png. texts walks a view tree depth first to
 * build each row's line.
 */
package com.fensanex.mohamed_ramadan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric: `mvn -q test -Dtest=Start [-Dactivity=Audio542850]`. Prints
 * what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Start {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "Audio542842");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
        AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
        Activity activity = host.launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).get();
        host.advance(1500);
        View root = activity.getWindow().getDecorView();
        // An exact measure and layout at the window's current size give every child view its
        // bounds before it is read and drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        System.out.println("Screen: " + activity.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only the RecyclerView's attached children are printed, i.e. the rows laid out, not every
        // item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  row " + i + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("Track: " + text(activity, R.id.track_title)
                + "  " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        // A full-colour bitmap the size of the decor view; PNG is lossless, so the quality of 100
        // has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist or opening the file throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String texts(View view) {
        // A hidden text view adds nothing and a visible one adds its text in brackets, so a row
        // showing "Song A" over a hidden subtitle prints "[Song A]".
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? "[" + ((TextView) view).getText() + "]" : "";
        }
        StringBuilder texts = new StringBuilder();
        // Any other group concatenates its children's results depth first; a view that is neither
        // text nor group gives an empty string.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
