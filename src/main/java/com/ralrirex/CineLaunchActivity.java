/*
 * Shows a full-screen launch screen that resolves the panel host and syncs remote configuration on
 * one background thread, then plays a cached video intro or a short logo animation before starting
 * the main activity and finishing. synchronize drives the flow: it resets the shared static
 * results and the UI, and the worker does the network steps while posting its UI changes back to
 * the main looper. The static manifest, status and error fields are filled through the public
 * static reporters, then read by the worker and by the failure screen. The opened and stopped
 * flags keep openApp to a single launch and make late intro and failure callbacks return early.
 */
package com.ralrirex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.PanelUrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class CineLaunchActivity extends Activity {
    /**
     * Results of the latest sync attempt, shared across threads through volatile fields;
     * synchronize clears all three before each attempt so values from an earlier attempt are not
     * reused.
     */
    private static volatile JSONObject manifest;
    /**
     * Zero means no HTTP status was reported; showConnectionFailure treats 200 differently from
     * other positive codes.
     */
    private static volatile int httpStatus;
    private static volatile Throwable connectionError;
    public static void setManifest(JSONObject value) {
        manifest = value;
    }

    public static void reportHttpStatus(int value) {
        httpStatus = value;
    }

    /**
     * Stores the error for showConnectionFailure to classify by type, and logs it with its stack
     * trace.
     */
    public static void reportConnectionError(Throwable error) {
        connectionError = error;
        Log.w("RALRIREX", "Falha ao sincronizar a configuração do painel", error);
    }

    /**
     * The handler carries worker results onto the UI thread and runs the delayed openApp timers;
     * the single-thread executor makes repeated retries run one after another rather than in
     * parallel.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * opened is set once openApp launches the next screen and stopped once the activity is
     * destroyed; the intro and failure steps check both and return early.
     */
    private volatile boolean opened;
    private volatile boolean stopped;

    private FrameLayout root;
    private ImageView backdrop;
    private LinearLayout content;
    private ImageView logo;
    private TextView status;
    private TextView address;
    private ProgressBar progress;
    private Button skip;
    private Button retry;
    private Button reconnect;
    private VideoView video;

    /**
     * Builds the whole view tree in code (backdrop, scrim, centered column, and a skip button
     * pinned bottom-right), then shows local artwork and starts the first sync.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the screen on stops it dimming during a slow connection or a long intro
        // download.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF08100C);
        backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The scrim added next is layered over the backdrop to darken it.
        root.addView(backdrop, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        View scrim = new View(this);
        scrim.setBackgroundColor(0xE80A120E);
        root.addView(scrim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(28), dp(14), dp(28), dp(14));
        root.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("START CINE");
        content.addView(logo, new LinearLayout.LayoutParams(dp(132), dp(132)));
        TextView title = label("START CINE", 21, 0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setLetterSpacing(.14f);
        content.addView(title);
        status = label("Conectando ao painel…", 14, 0xFFCFDFD3);
        content.addView(status);
        progress = new ProgressBar(this);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(24), dp(24));
        progressParams.topMargin = dp(10);
        content.addView(progress, progressParams);
        address = label("", 10, 0xFFA8BDAE);
        content.addView(address);
        retry = button("Tentar novamente");
        retry.setOnClickListener(v -> synchronize());
        content.addView(retry);
        reconnect = button("Usar endereço inicial");
        // Dropping the saved api and installation entries makes api() fall back to
        // PanelUrl._panelUrl for the new attempt.
        reconnect.setOnClickListener(v -> {
            getSharedPreferences("start_cine_panel", MODE_PRIVATE).edit()
                    .remove("api").remove("installation").apply();
            synchronize();
        });
        content.addView(reconnect);

        skip = button("Pular intro");
        // Stays hidden until a video intro is being prepared; its visibility also decides what the
        // back button does.
        skip.setVisibility(View.GONE);
        skip.setOnClickListener(v -> openApp());
        // Added after the content column, so it draws above it; a video view added later covers it
        // until playVideo brings it back to the front.
        FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(dp(130), dp(42), Gravity.BOTTOM | Gravity.END);
        skipParams.setMargins(0, 0, dp(22), dp(18));
        root.addView(skip, skipParams);

        setContentView(root);
        showArtwork();
        synchronize();
    }

    private TextView label(String text, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    /**
     * StateListDrawable uses the first entry whose states match, so the empty state set must come
     * last as the default for an unfocused, unpressed button.
     */
    private Button button(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(13f);
        button.setTextColor(0xFFFFFFFF);
        button.setAllCaps(false);
        GradientDrawable normal = new GradientDrawable(); normal.setColor(0xFF22392B); normal.setCornerRadius(dp(9)); normal.setStroke(dp(1), 0xFFA8EE81);
        GradientDrawable focused = new GradientDrawable(); focused.setColor(0xFF3A6347); focused.setCornerRadius(dp(9)); focused.setStroke(dp(2), 0xFFFFFFFF);
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_focused}, focused);
        selector.addState(new int[]{android.R.attr.state_pressed}, focused);
        selector.addState(new int[]{}, normal);
        button.setBackground(selector);
        button.setPadding(dp(18), dp(7), dp(18), dp(7));
        button.setFocusable(true);
        return button;
    }

    /**
     * Prefers branding applied by CineConfig and falls back to bundled drawables looked up by
     * name; an id of zero means no such drawable, so the image is left as it was. Runs again after
     * a sync so newly fetched branding replaces the fallback.
     */
    private void showArtwork() {
        if (!CineConfig.applyBranding(backdrop, "background")) {
            int id = getResources().getIdentifier("background1", "drawable", getPackageName());
            if (id != 0) backdrop.setImageResource(id);
        }
        if (!CineConfig.applyBranding(logo, "intro") && !CineConfig.applyBranding(logo, "logo")) {
            int id = getResources().getIdentifier("home_logo", "drawable", getPackageName());
            if (id != 0) logo.setImageResource(id);
        }
    }

    private void synchronize() {
        // Runs on the main thread: clears the previous results and resets the screen to the
        // connecting state before queuing the network work.
        manifest = null;
        connectionError = null;
        httpStatus = 0;
        retry.setVisibility(View.GONE);
        reconnect.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        address.setText("");
        status.setText("Conectando ao painel…");
        worker.execute(() -> {
            try {
                try {
                    // new URL throws MalformedURLException, an IOException, so a malformed saved
                    // address also lands in this catch and shows the failure screen without
                    // calling sync.
                    CineDns.lookup(new URL(api()).getHost());
                } catch (IOException error) {
                    reportConnectionError(error);
                    main.post(this::showConnectionFailure);
                    return;
                }
                // manifest is read only after sync returns; a false result or no reported manifest
                // both end on the failure screen.
                boolean synced = CineConfig.sync(getApplicationContext());
                JSONObject current = manifest;
                if (!synced || current == null) {
                    main.post(this::showConnectionFailure);
                    return;
                }
                CineConfig.restorePanel(this);
                main.post(this::showArtwork);
                JSONObject assets = current.optJSONObject("assets");
                String video = assets == null ? "" : assets.optString("intro_video", "");
                // A video intro needs intro_type "video" and a name of exactly 64 lowercase hex
                // digits plus ".mp4" (68 characters), which lets cacheVideo use the first 64 as
                // the expected SHA-256; a failed download falls through to the image intro.
                if ("video".equals(current.optString("intro_type")) && video.matches("[a-f0-9]{64}\\.mp4")) {
                    main.post(() -> { status.setText("Preparando sua sessão de cinema…"); skip.setVisibility(View.VISIBLE); skip.requestFocus(); });
                    try {
                        File file = cacheVideo(video);
                        main.post(() -> playVideo(file));
                        return;
                    } catch (IOException ex) {
                        Log.w("RALRIREX", "Intro em vídeo indisponível", ex);
                    }
                }
                main.post(this::showImageIntro);
            } catch (RuntimeException ex) {
                reportConnectionError(ex);
                main.post(this::showConnectionFailure);
            }
        });
    }

    /**
     * The saved address or the built-in default; the asset URL is built by plain concatenation, so
     * the address must end with a slash.
     */
    private String api() {
        return getSharedPreferences("start_cine_panel", MODE_PRIVATE)
                .getString("api", PanelUrl._panelUrl);
    }

    private void showConnectionFailure() {
        // The first matching case picks the reason: exception type first, then HTTP status. With
        // no error and status 404 the HTTP message is shown; with status 200 but no manifest the
        // invalid-configuration message; with nothing reported the generic one.
        if (stopped || opened) return;
        String reason;
        Throwable error = connectionError;
        if (error instanceof UnknownHostException) reason =
                "O aparelho não conseguiu localizar o domínio. Confira o DNS e a conexão de internet.";
        else if (error instanceof SocketTimeoutException) reason =
                "O painel demorou para responder. Tente novamente.";
        else if (error instanceof SSLException) reason =
                "Confira a data e a hora do aparelho e o certificado HTTPS do painel.";
        else if (httpStatus > 0 && httpStatus != 200) reason =
                "O painel respondeu com HTTP " + httpStatus + ". Confira os arquivos da API.";
        else if (httpStatus == 200) reason =
                "A configuração recebida está inválida ou mudou. Confira o painel ou use o endereço inicial.";
        else reason = "Confira o endereço do painel e tente novamente.";
        // Stops the spinner, shows the address in use and both recovery buttons, and moves focus
        // to retry.
        progress.setVisibility(View.GONE);
        status.setText("Não foi possível conectar ao painel do START CINE.\n" + reason);
        address.setText(api());
        retry.setVisibility(View.VISIBLE);
        reconnect.setVisibility(View.VISIBLE);
        retry.requestFocus();
    }

    // The cached file name starts with the SHA-256 of its content, which is checked before use.
    private File cacheVideo(String name) throws IOException {
        // Reuses an existing file whose hash matches its name; otherwise downloads into a .part
        // file in the same directory, checks size and hash, then renames it over the target.
        File directory = new File(getFilesDir(), "cine-video");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Pasta de vídeo indisponível");
        File target = new File(directory, name);
        // The name has passed the regex in synchronize, so substring(0, 64) is the expected
        // digest.
        if (target.isFile() && name.substring(0, 64).equals(hash(target))) return target;
        File temporary = File.createTempFile("intro-", ".part", directory);
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) CineHttp.open(new URL(api() + "cine-asset.php?file=" + name));
            // Connect waits up to 10 s and each read up to 15 s; redirects are not followed, so a
            // 3xx response fails the 200 check.
            connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            if (connection.getResponseCode() != 200) throw new IOException("Vídeo não publicado");
            // getContentLength returns -1 when the length is unknown, so only the streaming cap
            // below applies; the cap is 32 * 1024 * 1024 = 33,554,432 bytes.
            long size = connection.getContentLength();
            if (size > 32L * 1024 * 1024) throw new IOException("Vídeo acima do limite");
            // The 45 s limit on the whole download is measured with elapsedRealtime, so wall-clock
            // changes do not affect it.
            long copied; long deadline = SystemClock.elapsedRealtime() + 45_000L;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[32 * 1024]; int read; copied = 0;
                while ((read = input.read(buffer)) != -1) {
                    copied += read;
                    // Checked per chunk: exceeding the cap or the deadline, or the activity
                    // launching the app or being destroyed, aborts the download and the finally
                    // block removes the partial file.
                    if (copied > 32L * 1024 * 1024 || SystemClock.elapsedRealtime() > deadline || stopped || opened)
                        throw new IOException("Download da intro interrompido");
                    output.write(buffer, 0, read);
                }
            }
            // The length is compared only when the server declared one; the hash is checked in
            // every case.
            if ((size >= 0 && copied != size) || !name.substring(0, 64).equals(hash(temporary))) throw new IOException("Vídeo incompleto");
            if (target.exists() && !target.delete()) throw new IOException("Cache indisponível");
            if (!temporary.renameTo(target)) throw new IOException("Não foi possível salvar a intro");
            File[] cached = directory.listFiles();
            // Removes every other file in the directory, including stray .part files, so only the
            // current intro stays cached.
            if (cached != null) for (File old : cached) if (!old.equals(target)) old.delete();
            return target;
        } finally {
            if (connection != null) connection.disconnect();
            // After a successful rename the temporary path no longer exists and this delete does
            // nothing; on failure it removes the partial download.
            temporary.delete();
        }
    }

    /**
     * Streams the file in 32 KiB chunks; masking with 255 formats byte -1 as "ff" rather than a
     * sign-extended value, and lowercase hex matches the name check.
     */
    private static String hash(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32768]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            StringBuilder out = new StringBuilder();
            for (byte item : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", item & 255));
            return out.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 indisponível", error);
        }
    }

    private void showImageIntro() {
        if (stopped || opened) return;
        progress.setVisibility(View.GONE); skip.setVisibility(View.GONE); status.setText("");
        // "still" skips the animation and "zoom" also scales from 0.86 to 1; openApp at 750 ms
        // leaves 100 ms after the 650 ms fade ends.
        String style = CineConfig.introStyle(this);
        if (!"still".equals(style)) {
            logo.setAlpha(.15f);
            if ("zoom".equals(style)) { logo.setScaleX(.86f); logo.setScaleY(.86f); }
            logo.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(650).start();
        }
        main.postDelayed(this::openApp, 750L);
    }

    private void playVideo(File file) {
        if (stopped || opened) return;
        // Not focusable, so the skip button keeps focus; it is brought to the front because the
        // video view was added above it.
        video = new VideoView(this); video.setFocusable(false); video.setBackgroundColor(0xFF000000);
        root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        skip.bringToFront(); skip.setVisibility(View.VISIBLE); skip.requestFocus();
        video.setOnPreparedListener(player -> {
            // Only preparation hides the content column, and playback is capped at 30 s from the
            // start.
            content.setVisibility(View.GONE); video.setBackgroundColor(0); player.setLooping(false); video.start();
            main.postDelayed(this::openApp, 30_000L);
        });
        video.setOnCompletionListener(player -> openApp());
        // Returning true marks the error as handled by this listener, which shows a toast and
        // moves on.
        video.setOnErrorListener((player, what, extra) -> {
            Toast.makeText(this, "Não foi possível reproduzir a intro neste aparelho.", Toast.LENGTH_SHORT).show();
            openApp(); return true;
        });
        video.setVideoURI(Uri.fromFile(file));
        // If the video has not prepared within 10 s, the column is still visible and the app opens
        // anyway.
        main.postDelayed(() -> { if (!opened && !stopped && content.getVisibility() == View.VISIBLE) openApp(); }, 10_000L);
    }

    private void openApp() {
        // Setting opened before launching makes skip, completion, error and the timers start the
        // main activity at most once.
        if (stopped || opened) return;
        opened = true;
        if (video != null) video.stopPlayback();
        Intent intent = new Intent(); intent.setClassName(this, "com.flextv.livestore.MainActivity");
        startActivity(intent); finish();
    }

    /**
     * While the skip button is visible, back acts as skip instead of closing the screen.
     */
    @Override public void onBackPressed() { if (skip.getVisibility() == View.VISIBLE) openApp(); else super.onBackPressed(); }
    @Override public void onPause() { super.onPause(); if (video != null && video.isPlaying()) video.pause(); }
    @Override public void onResume() { super.onResume(); if (video != null && !opened && !stopped) video.start(); }
    /**
     * stopped is set first so already-posted callbacks return early; pending timers are removed
     * and the worker is interrupted, and the download loop also watches stopped.
     */
    @Override protected void onDestroy() { stopped = true; main.removeCallbacksAndMessages(null); worker.shutdownNow(); if (video != null) video.stopPlayback(); super.onDestroy(); }
    /**
     * Rounds to the nearest pixel: at density 2.0 dp(28) is 56, and at 1.5 dp(9) is 13.5, rounded
     * to 14.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
