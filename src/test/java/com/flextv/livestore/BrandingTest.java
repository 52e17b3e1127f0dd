/*
 * Checks which image MainActivity's logo and background views show, and how the logo animates in.
 * Each case seeds storage first: hash-named files under cine-branding with their names in the
 * start_cine_panel preferences, and image0/image1 and old_image0/old_image1 in the cache
 * directory, index 0 being the logo and 1 the background. It then launches the activity and tells
 * the sources apart by bitmap width.
 */
package com.flextv.livestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.obvidor.Task.CineIntroLogo;
import com.obvidor.Task.mATVView;
import com.obvidor.Task.mATVViewBG;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** The branded images that MainActivity shows, and the logo's animation. */
@RunWith(RobolectricTestRunner.class)
public class BrandingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Encodes a square of one colour as PNG bytes; size becomes the width the assertions read
     * back, which is how each source is recognised.
     */
    private static byte[] image(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    private static File write(File file, byte[] bytes) throws IOException {
        // Creates missing parent directories, as cine-branding may not exist yet; returns the file
        // so a case can delete it later to expose the next fallback.
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        }
        return file;
    }

    /** Stores a branding file, named by its hash, for a slot. */
    private void brand(String slot, byte[] bytes) throws Exception {
        StringBuilder name = new StringBuilder();
        // Masking each byte to 0..255 before %02x gives two hex digits per byte, so the name is
        // the 64-character lowercase SHA-256 of the content.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) name.append(String.format("%02x", item & 255));
        name.append(".png");
        write(new File(context.getFilesDir(), "cine-branding/" + name), bytes);
        store(slot, name.toString());
    }

    private void store(String slot, String name) {
        context.getSharedPreferences("start_cine_panel", Context.MODE_PRIVATE).edit().putString(slot, name).commit();
    }

    private static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void brandingFileWinsOverCachedImages() throws Exception {
        File cache = context.getCacheDir();
        // Cached images 20 pixels wide exist too, yet the expected widths are 10 and 12, so the
        // branding files take precedence.
        write(new File(cache, "old_image0.jpg"), image(20, 0xFF202020));
        write(new File(cache, "old_image1.jpg"), image(20, 0xFF202020));
        brand("logo", image(10, 0xFFFF0000));
        brand("background", image(12, 0xFF0000FF));
        MainActivity activity = launch();
        assertEquals(10, width(activity.<CineIntroLogo>findViewById(R.id.logo)));
        assertEquals(12, width(activity.<mATVViewBG>findViewById(R.id.background)));
    }

    @Test
    public void fallsBackToOldImageThenImageThenBundledDrawable() throws Exception {
        File cache = context.getCacheDir();
        // Each fallback level gets its own widths, old images 20 and 21 and plain images 30 and
        // 31, so every assertion names the level that was chosen.
        File oldLogo = write(new File(cache, "old_image0.jpg"), image(20, 0xFF202020));
        File logo = write(new File(cache, "image0.jpg"), image(30, 0xFF303030));
        File oldBackground = write(new File(cache, "old_image1.jpg"), image(21, 0xFF202020));
        File background = write(new File(cache, "image1.jpg"), image(31, 0xFF303030));
        // A name that is not a hash, and a hash-named file that does not decode, are passed over.
        write(new File(context.getFilesDir(), "cine-branding/logo.png"), image(10, 0xFFFF0000));
        store("logo", "logo.png");
        store("background", "0000000000000000000000000000000000000000000000000000000000000000.png");
        write(new File(context.getFilesDir(), "cine-branding/" + "0".repeat(64) + ".png"), new byte[] {1, 2, 3});
        MainActivity activity = launch();
        // Both branding entries are passed over, so the old_ cache images win over the plain ones.
        assertEquals(20, width(activity.findViewById(R.id.logo)));
        assertEquals(21, width(activity.findViewById(R.id.background)));

        // Deleting the old_ images must expose the plain ones; if the first delete fails, && skips
        // the second and the assertion fails.
        assertTrue(oldLogo.delete() && oldBackground.delete());
        activity = launch();
        assertEquals(30, width(activity.findViewById(R.id.logo)));
        assertEquals(31, width(activity.findViewById(R.id.background)));

        assertTrue(logo.delete() && background.delete());
        activity = launch();
        // With no cache images left the bundled drawables show; they are recognised by their
        // top-left pixel rather than by width.
        assertEquals(0xFFA8EE81, ((BitmapDrawable) activity.<ImageView>findViewById(R.id.logo).getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals(0xFF1E3A5F, ((BitmapDrawable) activity.<ImageView>findViewById(R.id.background).getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void loadImageChangesTheViewItIsCalledOn() throws Exception {
        mATVView logo = new mATVView(context);
        mATVViewBG background = new mATVViewBG(context);
        // These later instances are never used: the widths below show that loadImage changed the
        // instance it was called on, not the most recently created one.
        new mATVView(context);
        new mATVViewBG(context);
        // The files are written after construction, so what the views show comes from the explicit
        // loadImage calls.
        write(new File(context.getCacheDir(), "image0.jpg"), image(30, 0xFF303030));
        write(new File(context.getCacheDir(), "image1.jpg"), image(31, 0xFF303030));
        logo.loadImage();
        background.loadImage();
        assertEquals(30, width(logo));
        assertEquals(31, width(background));
    }

    @Test
    public void logoAnimatesInWhenAttached() {
        // Frames wait for the clock, so the animation can be seen part way.
        ShadowChoreographer.setPaused(true);
        ImageView logo = launch().findViewById(R.id.logo);
        // 50 ms into the animation, both alpha and scale must still be below 1.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertTrue(logo.getAlpha() < 1f && logo.getScaleX() < 1f);
        // 60 steps of 16 ms add 960 ms, one frame each, which must carry the animation to exactly
        // 1 on every property.
        for (int frame = 0; frame < 60; frame++) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        assertEquals(1f, logo.getAlpha(), 0f);
        assertEquals(1f, logo.getScaleX(), 0f);
        assertEquals(1f, logo.getScaleY(), 0f);
    }
}
