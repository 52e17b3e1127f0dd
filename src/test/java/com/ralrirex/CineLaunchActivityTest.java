/*
 * Drives CineLaunchActivity and CineConfig.sync under Robolectric against the shared StandIn,
 * which serves a panel directory over https and resolves the panel's host name. Each case
 * publishes a cine-config.php manifest and assets under its own path and stores that api in the
 * start_cine_panel preferences. It then either launches the activity and polls until it starts
 * MainActivity or shows the failure screen, or calls sync directly. Assertions read what sync left
 * behind: stored preferences, files under cine-branding and cine-video, PanelUrl._panelUrl and the
 * endpoints in Constants.
 */
package com.ralrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.PanelUrl;
import com.flextv.livestore.apps.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** The launcher against the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CineLaunchActivityTest {
    /**
     * The installation id written by manifest(path, extra, assets); a manifest with any other id
     * counts as another installation.
     */
    static final String INSTALLATION = "start-cine-0123456789abcdef0123456789abcdef0123";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = context.getSharedPreferences("start_cine_panel", Context.MODE_PRIVATE);

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
        StandIn.hosts("127.0.0.1 panel.example\n");
    }

    @Before
    public void freshProcess() {
        // A new app process starts from the initial panel.
        PanelUrl._panelUrl = "https://panel.example/api/";
    }

    static String api(String path) {
        // Every panel path is served by StandIn on localhost, each with its own api directory
        // ending in a slash.
        return "https://localhost/" + path + "/api/";
    }

    /** Publishes a manifest at the panel path; returns its api. */
    static String manifest(String path, String json) throws Exception {
        // StandIn.panel is the served directory; createDirectories accepts an existing one, so a
        // path can be republished.
        Path directory = Files.createDirectories(StandIn.panel.resolve(path + "/api"));
        Files.writeString(directory.resolve("cine-config.php"), json);
        return api(path);
    }

    static String manifest(String path, String extra, String assets) throws Exception {
        // extra is spliced raw after the installation field, so it must be empty or begin with a
        // comma; assets becomes the raw inside of the assets object, empty for none.
        return manifest(path, "{\"version\":1,\"installation\":\"" + INSTALLATION + "\"" + extra + ",\"assets\":{" + assets + "}}");
    }

    /** Publishes an asset at the panel path under the name given, or its hash; returns the name. */
    static String asset(String path, byte[] bytes, String name, String extension) throws Exception {
        // With no name, the file is named by its SHA-256 hex plus extension, the form sync checks;
        // a given name, with extension null, publishes bytes under a name that is not their hash.
        if (name == null) {
            StringBuilder hash = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) hash.append(String.format("%02x", item & 255));
            name = hash + extension;
        }
        Files.write(Files.createDirectories(StandIn.panel.resolve(path + "/api")).resolve(name), bytes);
        return name;
    }

    static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    private CineLaunchActivity launch(String api) {
        // The api is stored first, so the new activity contacts this case's panel.
        preferences.edit().putString("api", api).commit();
        return Robolectric.buildActivity(CineLaunchActivity.class).setup().get();
    }

    /** Runs the main looper while the launcher's worker talks to the panel, the clock moving as time passes. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, 10);
    }

    private static void await(BooleanSupplier condition, long clockStep) throws InterruptedException {
        // At most 500 rounds of 10 ms real sleep, about five seconds, each also moving the looper
        // clock by clockStep so posted work and animations advance while the worker runs.
        for (int step = 0; !condition.getAsBoolean(); step++) {
            assertTrue("timed out", step < 500);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(clockStep, TimeUnit.MILLISECONDS);
        }
    }

    /** The first view, depth first, that the test accepts. */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            View found = find(((ViewGroup) view).getChildAt(index), test);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, String text) {
        // Matches by text prefix, so a message is found by its opening words while its tail
        // varies.
        return find(view, candidate -> candidate instanceof TextView && ((TextView) candidate).getText().toString().startsWith(text));
    }

    private static View videoView(CineLaunchActivity activity) {
        return find(activity.getWindow().getDecorView(), candidate -> candidate instanceof VideoView);
    }

    private static boolean shows(CineLaunchActivity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        return view != null && view.isShown();
    }

    private static boolean opened(CineLaunchActivity activity) {
        // getNextStartedActivity removes the intent it returns, so once this has been true for a
        // launch, a later call sees only later starts.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && "com.flextv.livestore.MainActivity".equals(next.getComponent().getClassName());
    }

    @Test
    public void syncStoresThePanelAndOpensMainActivity() throws Exception {
        // Different sizes give different bytes, and so different hash names, for logo and
        // background.
        String logo = asset("sync", png(8, 8), null, ".png");
        String background = asset("sync", png(16, 9), null, ".png");
        String api = manifest("sync", ",\"theme\":\"ocean\",\"intro_style\":\"still\"",
                "\"logo\":\"" + logo + "\",\"background\":\"" + background + "\"");
        CineLaunchActivity activity = launch(api);
        // The sync runs on the launcher's worker, so the test polls until MainActivity is started.
        await(() -> opened(activity));
        assertEquals(api, preferences.getString("api", ""));
        assertEquals(INSTALLATION, preferences.getString("installation", ""));
        assertEquals("ocean", preferences.getString("theme", ""));
        assertEquals("still", preferences.getString("intro_style", ""));
        assertEquals(logo, preferences.getString("logo", ""));
        assertTrue(new File(context.getFilesDir(), "cine-branding/" + background).isFile());
        assertEquals(api, PanelUrl._panelUrl);
        // Activating the panel also sets the derived endpoints, here auth.php under the api.
        assertEquals(api + "auth.php", Constants.second_response_url);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imageIntroOpensMainActivityAfterItsAnimation() throws Exception {
        // Frames wait for the clock, which creeps until the status line empties as the intro starts.
        ShadowChoreographer.setPaused(true);
        CineLaunchActivity activity = launch(manifest("image", ",\"intro_style\":\"zoom\"", ""));
        // With a 1 ms step the clock stays close to that moment, so the timings below count from
        // the intro's start to within a few ms.
        await(() -> find(activity.getWindow().getDecorView(), "Conectando") == null, 1);
        // 700 ms later MainActivity is not yet open, but 100 ms more opens it, so the intro ends
        // between 700 and 800 ms.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertFalse(opened(activity));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(opened(activity));
    }

    private static boolean playing(CineLaunchActivity activity) {
        // Playing means the skip button is shown and a VideoView exists.
        return shows(activity, "Pular intro") && videoView(activity) != null;
    }

    @Test
    public void videoIntroIsCachedAndSkipOrBackOpensMainActivity() throws Exception {
        String video = asset("video", "intro video bytes".getBytes(), null, ".mp4");
        String api = manifest("video", ",\"intro_type\":\"video\"", "\"intro_video\":\"" + video + "\"");
        CineLaunchActivity first = launch(api);
        await(() -> playing(first));
        // The downloaded video is kept under cine-video by its hash name.
        assertTrue(new File(context.getFilesDir(), "cine-video/" + video).isFile());
        // Clicking skip opens MainActivity at once, so no await is needed before the check.
        find(first.getWindow().getDecorView(), "Pular intro").performClick();
        assertTrue(opened(first));

        // The cached video is played again without the panel holding it.
        Files.delete(StandIn.panel.resolve("video/api/" + video));
        CineLaunchActivity second = launch(api);
        await(() -> playing(second));
        second.onBackPressed();
        assertTrue(opened(second));
    }

    @Test
    public void videoThatDoesNotMatchItsNameFallsBackToTheImageIntro() throws Exception {
        // The bytes go under a fixed hash-shaped name that is not their own hash.
        String video = asset("mismatch", "other bytes".getBytes(), "0".repeat(64) + ".mp4", null);
        CineLaunchActivity activity = launch(manifest("mismatch", ",\"intro_type\":\"video\"", "\"intro_video\":\"" + video + "\""));
        await(() -> opened(activity));
        // No VideoView appears and nothing is kept under cine-video, so the mismatch is caught
        // before playback and the image intro runs instead.
        assertNull(videoView(activity));
        assertFalse(new File(context.getFilesDir(), "cine-video/" + video).exists());
    }

    private static void assertFailure(CineLaunchActivity activity, String reason, String api) {
        View decor = activity.getWindow().getDecorView();
        // The failure text starts with the fixed message and contains the reason; the failing api
        // is shown too, with retry and initial-address buttons.
        assertTrue(((TextView) find(decor, "Não foi possível conectar")).getText().toString().contains(reason));
        assertTrue(find(decor, api).isShown());
        assertTrue(shows(activity, "Tentar novamente") && shows(activity, "Usar endereço inicial"));
    }

    @Test
    public void failureScreenRetriesAndFallsBackToTheInitialPanel() throws Exception {
        String api = api("broken");
        // This context on the exact manifest path outranks the StandIn's file handler there and
        // answers 500; it is removed in finally so the file published afterwards is served.
        StandIn.server.createContext("/broken/api/cine-config.php", exchange -> { exchange.sendResponseHeaders(500, -1); exchange.close(); });
        CineLaunchActivity broken;
        try {
            broken = launch(api);
            await(() -> shows(broken, "Tentar novamente"));
            assertFailure(broken, "HTTP 500", api);
        } finally {
            StandIn.server.removeContext("/broken/api/cine-config.php");
        }
        // Publishing a valid manifest before pressing retry lets the second attempt on the same
        // activity succeed.
        manifest("broken", "", "");
        find(broken.getWindow().getDecorView(), "Tentar novamente").performClick();
        await(() -> opened(broken));

        // A rejected manifest; the initial panel, https://panel.example/api/, is reached through the stand-in's resolver.
        Files.writeString(Files.createDirectories(StandIn.panel.resolve("api")).resolve("cine-config.php"),
                "{\"version\":1,\"installation\":\"" + INSTALLATION + "\",\"assets\":{}}");
        // Version 2 with no installation is rejected, and the rejection reason is shown.
        CineLaunchActivity rejected = launch(manifest("rejected", "{\"version\":2,\"assets\":{}}"));
        await(() -> shows(rejected, "Tentar novamente"));
        assertFailure(rejected, "A configuração recebida está inválida", api("rejected"));
        find(rejected.getWindow().getDecorView(), "Usar endereço inicial").performClick();
        await(() -> opened(rejected));
        // Choosing the initial address stores it as the api and opens MainActivity from there.
        assertEquals("https://panel.example/api/", preferences.getString("api", ""));
    }

    @Test
    public void syncAcceptsOnlyValidManifestsOfOneInstallation() throws Exception {
        // Refused in turn: an unknown version, a manifest with no assets object, and an
        // installation id not in INSTALLATION's form.
        for (String invalid : new String[] {"{\"version\":2,\"installation\":\"" + INSTALLATION + "\",\"assets\":{}}",
                "{\"version\":1,\"installation\":\"" + INSTALLATION + "\"}", "{\"version\":1,\"installation\":\"start-cine-1\",\"assets\":{}}"}) {
            preferences.edit().putString("api", manifest("invalid", invalid)).commit();
            CineConfig.sync(context);
            assertFalse(preferences.contains("installation"));
        }

        // Hops: a to b to c (another installation) stops at b; d to e to f to e is a loop and falls back to d.
        String other = INSTALLATION.replace('0', 'f');
        manifest("a", ",\"next_api_url\":\"" + api("b") + "\"", "");
        manifest("b", ",\"next_api_url\":\"" + api("c") + "\"", "");
        manifest("c", "{\"version\":1,\"installation\":\"" + other + "\",\"assets\":{}}");
        preferences.edit().putString("api", api("a")).commit();
        assertTrue(CineConfig.sync(context));
        // sync still returns true, and the last good hop, b, becomes the stored api.
        assertEquals(api("b"), preferences.getString("api", ""));
        manifest("d", ",\"next_api_url\":\"" + api("e") + "\"", "");
        manifest("e", ",\"next_api_url\":\"" + api("f") + "\"", "");
        manifest("f", ",\"next_api_url\":\"" + api("e") + "\"", "");
        preferences.edit().putString("api", api("d")).commit();
        assertTrue(CineConfig.sync(context));
        // A loop abandons every hop, so d, where the sync began, is kept rather than e or f.
        assertEquals(api("d"), preferences.getString("api", ""));

        // Once an installation is stored, another is refused and nothing changes.
        preferences.edit().putString("api", api("c")).commit();
        // c is refused even though it is the stored api: the installation stays and the api is not
        // rewritten.
        assertFalse(CineConfig.sync(context));
        assertEquals(INSTALLATION, preferences.getString("installation", ""));
        assertEquals(api("c"), preferences.getString("api", ""));
    }

    @Test
    public void syncStoresOnlyAssetsThatMatchTheirNameAndBounds() throws Exception {
        File branding = new File(context.getFilesDir(), "cine-branding");
        String kept = asset("assets", png(4, 4), null, ".png");
        String stale = asset("assets", png(5, 5), null, ".png");
        preferences.edit().putString("logo", kept).putString("background", stale).commit();
        // mkdirs returns false if the directory exists, so this also asserts that cine-branding
        // did not exist yet; notes.txt is a file sync never names.
        assertTrue(branding.mkdirs() && new File(branding, kept).createNewFile() && new File(branding, stale).createNewFile()
                && new File(branding, "notes.txt").createNewFile());
        String wrongHash = asset("assets", png(6, 6), "f".repeat(64) + ".png", null);
        // tooWide is correctly named but 4097 pixels wide.
        String tooWide = asset("assets", png(4097, 1), null, ".png");
        // logo is absent from the manifest, background is explicitly null, and intro has a name
        // that is not its hash.
        String api = manifest("assets", "", "\"background\":null,\"intro\":\"" + wrongHash + "\"");
        preferences.edit().putString("api", api).commit();
        assertTrue(CineConfig.sync(context));
        // The absent logo keeps its name and file; the null background loses both, the mismatched
        // intro is neither stored nor kept, and notes.txt survives.
        assertEquals(kept, preferences.getString("logo", ""));
        assertFalse(preferences.contains("background") || preferences.contains("intro"));
        assertFalse(new File(branding, stale).exists() || new File(branding, wrongHash).exists());
        assertTrue(new File(branding, kept).exists() && new File(branding, "notes.txt").exists());

        // Republishing with only the too-wide intro: sync still succeeds, but the intro is neither
        // stored nor written to cine-branding.
        manifest("assets", "", "\"intro\":\"" + tooWide + "\"");
        assertTrue(CineConfig.sync(context));
        assertFalse(preferences.contains("intro") || new File(branding, tooWide).exists());
    }
}
