/*
 * Stand-in for the phone: runs the app on Robolectric. As a JUnit class it is the README's start
 * command: it launches the activity that the manifest names as the launcher, prints the texts on
 * screen and writes a PNG of the screen. Setting -Dpage=<home item text> taps that home item first.
 */
package dev.soldafen.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StandInDevice.SCREEN)
public class StandInDevice {
    /** The stand-in phone's screen. */
    public static final String SCREEN = "w400dp-h860dp-xhdpi";

    /** Launches the manifest's launcher activity, as the phone's home screen does. */
    public static Activity launch() throws Exception {
        // An arm64 phone (Robolectric alone reports armeabi-v7a), on the stand-in network.
        ShadowBuild.setSupported64BitAbis(new String[] {"arm64-v8a"});
        StandInWeb.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        if (launcher == null) throw new IllegalStateException("the manifest names no launcher activity");
        main.setClassName(context, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        return Robolectric.buildActivity(type, main).setup().get();
    }

    /** Every visible text under view, in screen order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            // An empty field shows its hint, in brackets.
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text != null && text.length() > 0) out.add(text.toString());
            else if (textView.getHint() != null) out.add("[" + textView.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The view under root whose own text is text, or null. */
    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView) {
            TextView view = (TextView) root;
            boolean empty = view.getText() == null || view.getText().length() == 0;
            if (text.contentEquals(view.getText()) || empty && text.equals("[" + view.getHint() + "]")) return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing text, or the nearest clickable view that holds it. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("nothing on screen says " + text + ": " + texts(root));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types text into the empty field whose hint is hint. */
    public static void type(View root, String hint, String text) {
        View field = find(root, "[" + hint + "]");
        if (field == null) throw new AssertionError("no field " + hint + ": " + texts(root));
        ((TextView) field).setText(text);
    }

    /**
     * Runs the main looper until a view under root says text, as a user waits for it; fails after
     * timeoutMs.
     */
    public static View waitFor(View root, String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            View found = find(root, text);
            if (found != null) return found;
            if (System.currentTimeMillis() > end) throw new AssertionError("never saw " + text + ": " + texts(root));
            Thread.sleep(20);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        View root = activity.getWindow().getDecorView();
        String page = System.getProperty("page", "");
        if (!page.isEmpty()) tap(root, page);
        for (String text : texts(root)) System.out.println("screen: " + text);
        File png = screenshot(activity, new File("target/screen.png").getAbsoluteFile());
        System.out.println("screenshot: " + png);
    }
}
