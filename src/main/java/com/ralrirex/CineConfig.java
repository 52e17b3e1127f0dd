/*
 * Syncs panel branding. It fetches a JSON manifest from the active API over HTTPS, may follow
 * next_api_url hops within the same installation, and downloads the named images into app storage
 * after checking size, hash and dimensions. It then records the API, installation, style, theme
 * and slot file names in private preferences. restorePanel pushes the stored API into PanelUrl,
 * and the views call applyBranding to decode a slot's stored file. All network steps of one sync
 * share a single 30-second deadline.
 */
package com.ralrirex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.widget.ImageView;

import com.PanelUrl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class CineConfig {
    /**
     * This is read once when the class initializes, so later setActivePanel calls do not change
     * this fallback.
     */
    private static final String INITIAL_API = PanelUrl._panelUrl;
    private static final String CONFIG_PATH = "cine-config.php";
    private static final String ASSET_PATH = "cine-asset.php?file=";
    /**
     * Byte caps for the manifest body (8 KiB) and for each image (4 MiB), enforced by readBody.
     */
    private static final int MAX_CONFIG = 8192;
    private static final int MAX_IMAGE = 4 * 1024 * 1024;
    /**
     * Per-request connect and read timeout in milliseconds, shortened when less of the sync
     * deadline remains.
     */
    private static final int REQUEST_TIMEOUT = 10_000;
    private static final String[] SLOTS = {"logo", "background", "intro"};
    /**
     * Accepts only https URLs whose host uses letters, digits, dots or hyphens, with an optional
     * port and path segments, ending in "/api/". This lets CONFIG_PATH and ASSET_PATH be appended
     * directly.
     */
    private static final Pattern API = Pattern.compile("https://[A-Za-z0-9.-]+(?::[0-9]{1,5})?(?:/[A-Za-z0-9_~-][A-Za-z0-9._~-]*)*/api/");
    /**
     * Asset names are 64 lowercase hex characters plus an image extension; cacheImage also
     * requires the hex part to equal the file's SHA-256.
     */
    private static final Pattern ASSET = Pattern.compile("[a-f0-9]{64}\\.(png|jpg|webp)");

    private CineConfig() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("start_cine_panel", Context.MODE_PRIVATE);
    }

    private static File directory(Context context) {
        return new File(context.getFilesDir(), "cine-branding");
    }

    public static void restorePanel(Context context) {
        PanelUrl.setActivePanel(activeApi(context));
    }

    /**
     * A stored value that fails validApi, including the unset default, falls back to INITIAL_API.
     */
    private static String activeApi(Context context) {
        String cached = preferences(context).getString("api", "");
        return validApi(cached) ? cached : INITIAL_API;
    }

    static boolean validApi(String value) {
        if (value == null || value.length() > 240 || !API.matcher(value).matches()) {
            return false;
        }
        URI uri = URI.create(value);
        int port = uri.getPort();
        return uri.getHost() != null
                && (port == -1 || port > 0 && port <= 65535);
    }

    /**
     * Returns first.reachable when the first fetch gives no valid manifest, and false when the
     * manifest names an installation other than the stored one. Otherwise it returns true, even if
     * the commit fails. Because the method is static synchronized, concurrent syncs run one at a
     * time.
     */
    static synchronized boolean sync(Context context) {
        long deadline = SystemClock.elapsedRealtime() + 30_000L;
        String api = activeApi(context);
        ManifestResponse first = fetchManifest(api, deadline);
        if (first.manifest == null) return first.reachable;
        JSONObject manifest = first.manifest;
        String installation = manifest.optString("installation");
        SharedPreferences preferences = preferences(context);
        String trusted = preferences.getString("installation", "");
        // The first installation seen is pinned. A mismatch aborts before anything is written.
        if (!trusted.isEmpty() && !trusted.equals(installation)) return false;

        // Follow up to four next_api_url hops that still belong to the same installation.
        Set<String> visited = new HashSet<>();
        visited.add(api);
        for (int hop = 0; hop < 4; hop++) {
            String candidate = manifest.optString("next_api_url", "");
            // Stops when the manifest names no valid API, or points back at the current one.
            if (!validApi(candidate) || candidate.equals(api)) break;
            // A candidate seen before means a cycle, so the hop results are discarded and the
            // starting API and its first manifest are used.
            if (!visited.add(candidate)) {
                api = activeApi(context);
                manifest = first.manifest;
                break;
            }
            ManifestResponse response = fetchManifest(candidate, deadline);
            JSONObject next = response.manifest;
            // A hop whose fetch fails or that reports another installation ends the walk, keeping
            // the last good api and manifest.
            if (next == null || !installation.equals(next.optString("installation"))) break;
            api = candidate;
            manifest = next;
        }

        // Nothing is committed until the assets loop adds its slot entries, so every value lands
        // in one commit. Style and theme are reduced to their allowed values first.
        SharedPreferences.Editor editor = preferences.edit()
                .putString("installation", installation)
                .putString("api", api)
                .putString("intro_style", readStyle(manifest.optString("intro_style")))
                .putString("theme", readTheme(manifest.optString("theme")));
        CineLaunchActivity.setManifest(manifest);

        // assets cannot be null here, because fetchManifest rejects manifests without an assets
        // object.
        JSONObject assets = manifest.optJSONObject("assets");
        for (String slot : SLOTS) {
            // A slot absent from assets keeps its stored file, and an explicit null clears it so
            // the view falls back. A malformed name or a failed download also leaves the old value
            // in place.
            if (!assets.has(slot)) continue;
            if (assets.isNull(slot)) {
                editor.remove(slot);
                continue;
            }
            String file = assets.optString(slot);
            if (ASSET.matcher(file).matches() && cacheImage(context, api, file, deadline)) {
                editor.putString(slot, file);
            }
        }
        // Pruning keeps only the files named in stored preferences, so it must follow the commit.
        // When the commit fails, pruning is skipped so freshly cached files are not deleted.
        if (!editor.commit()) return true;
        pruneAssets(context, preferences);
        return true;
    }

    /**
     * reachable becomes true once any HTTP status arrives. The manifest is non-null only for a 200
     * reply whose JSON has version 1, an assets object, and an installation id matching the
     * start-cine pattern.
     */
    private static ManifestResponse fetchManifest(String api, long deadline) {
        HttpsURLConnection connection = null;
        boolean reachable = false;
        try {
            connection = connection(api + CONFIG_PATH, deadline);
            int status = connection.getResponseCode();
            CineLaunchActivity.reportHttpStatus(status);
            // getResponseCode gives -1 when the reply is not valid HTTP, so only a positive code
            // counts as reachable.
            reachable = status > 0;
            if (status != 200) return new ManifestResponse(reachable, null);
            JSONObject manifest = new JSONObject(new String(
                    readBody(connection, MAX_CONFIG, deadline), "UTF-8"));
            boolean valid = manifest.optInt("version") == 1
                    && manifest.optJSONObject("assets") != null
                    && manifest.optString("installation").matches("start-cine-[a-f0-9-]{36}");
            // A 200 reply with unusable content still reports reachable.
            return new ManifestResponse(true, valid ? manifest : null);
        } catch (IOException error) {
            CineLaunchActivity.reportConnectionError(error);
            return new ManifestResponse(reachable, null);
        } catch (JSONException error) {
            CineLaunchActivity.reportConnectionError(error);
            return new ManifestResponse(reachable, null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Throws once the deadline has passed or the thread is interrupted. Otherwise the timeout is
     * the smaller of the remaining time and REQUEST_TIMEOUT; for example, 4,200 ms left gives
     * 4,200 rather than 10,000.
     */
    private static HttpsURLConnection connection(String url, long deadline) throws IOException {
        long remaining = deadline - SystemClock.elapsedRealtime();
        if (remaining <= 0 || Thread.currentThread().isInterrupted()) {
            throw new IOException("Tempo de sincronização excedido.");
        }
        int timeout = (int) Math.min(remaining, REQUEST_TIMEOUT);
        HttpsURLConnection connection = (HttpsURLConnection) CineHttp.open(new URL(url));
        // A redirect reply is not followed; it arrives as a non-200 status, which callers treat as
        // failure.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * A body whose announced length exceeds the limit is rejected before reading. An unknown
     * length (-1) passes, and the running total is checked per chunk instead, along with the
     * deadline and interruption, all surfacing as the same IOException.
     */
    private static byte[] readBody(HttpsURLConnection connection, int limit, long deadline) throws IOException {
        int announced = connection.getContentLength();
        if (announced > limit) throw new IOException("Resposta acima do limite.");
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > limit || SystemClock.elapsedRealtime() > deadline || Thread.currentThread().isInterrupted()) {
                    throw new IOException("Resposta acima do limite.");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static boolean cacheImage(Context context, String api, String file, long deadline) {
        File directory = directory(context);
        File output = new File(directory, file);
        // The name is the content hash, so an existing file with that name is reused without
        // downloading.
        if (output.isFile()) return true;
        if (!directory.isDirectory() && !directory.mkdirs()) return false;

        AtomicFile atomicFile = new AtomicFile(output);
        FileOutputStream writer = null;
        HttpsURLConnection connection = null;
        try {
            connection = connection(api + ASSET_PATH + file, deadline);
            if (connection.getResponseCode() != 200) return false;
            byte[] image = readBody(connection, MAX_IMAGE, deadline);
            // The asset name is the SHA-256 of its content.
            if (!file.startsWith(sha256(image) + ".")) return false;
            // Only the header is decoded to read the dimensions. An undecodable image leaves
            // outWidth at -1 and is rejected, as is anything over 4096 pixels per side.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(image, 0, image.length, options);
            if (options.outWidth <= 0 || options.outWidth > 4096
                    || options.outHeight <= 0 || options.outHeight > 4096) return false;
            // AtomicFile writes beside the target and swaps it in on finishWrite, so readers never
            // see a partial asset; failWrite discards the partial file.
            writer = atomicFile.startWrite();
            writer.write(image);
            atomicFile.finishWrite(writer);
            return true;
        } catch (IOException | NoSuchAlgorithmException error) {
            if (writer != null) atomicFile.failWrite(writer);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Hex-encodes the digest in lowercase, two characters per byte, giving the 64 characters ASSET
     * expects; for example, byte 0xA3 becomes "a3".
     */
    private static String sha256(byte[] bytes) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
        char[] hex = "0123456789abcdef".toCharArray();
        char[] text = new char[hash.length * 2];
        for (int index = 0; index < hash.length; index++) {
            // Masking turns negative bytes into 0 to 255 before they are split into high and low
            // nibbles.
            int value = hash[index] & 0xFF;
            text[index * 2] = hex[value >>> 4];
            text[index * 2 + 1] = hex[value & 0x0F];
        }
        return new String(text);
    }

    /**
     * Deletes asset-named files in the branding directory that no slot references. Files with
     * other names are kept, and a null listing does nothing.
     */
    private static void pruneAssets(Context context, SharedPreferences preferences) {
        File[] files = directory(context).listFiles();
        if (files == null) return;
        Set<String> current = new HashSet<>();
        for (String slot : SLOTS) current.add(preferences.getString(slot, ""));
        for (File file : files) {
            String name = file.getName();
            if (ASSET.matcher(name).matches() && !current.contains(name)) file.delete();
        }
    }

    /**
     * Returns false when the slot has no valid stored name or the file will not decode, which lets
     * the calling view use its own fallback.
     */
    public static boolean applyBranding(ImageView target, String slot) {
        Context context = target.getContext();
        String fileName = preferences(context).getString(slot, "");
        if (!ASSET.matcher(fileName).matches()) return false;
        String path = new File(directory(context), fileName).getAbsolutePath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // If the file is missing, the bounds stay at -1, the sampling loop is skipped, and the
        // full decode returns null.
        BitmapFactory.decodeFile(path, bounds);
        int maxDimension = "background".equals(slot) ? 1920 : 1024;
        // The sample size doubles until the longer side fits the limit. A 4096x2160 background
        // goes 1, 2, 4, because 4096/2 = 2048 is still above 1920 but 4096/4 = 1024 is not.
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxDimension) sample <<= 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return false;
        target.setImageBitmap(bitmap);
        return true;
    }

    /**
     * Only "fade" and "still" pass through; any other value becomes "zoom".
     */
    private static String readStyle(String value) {
        return "fade".equals(value) || "still".equals(value) ? value : "zoom";
    }

    /**
     * The stored value is re-checked on read, so an unexpected preference still yields a known
     * style.
     */
    static String introStyle(Context context) {
        return readStyle(preferences(context).getString("intro_style", "zoom"));
    }

    /**
     * Only "amber" and "ocean" pass through; any other value becomes "cine".
     */
    private static String readTheme(String value) {
        return "amber".equals(value) || "ocean".equals(value) ? value : "cine";
    }

    static String theme(Context context) {
        return readTheme(preferences(context).getString("theme", "cine"));
    }

    /**
     * Separates "the server answered but gave nothing usable" (reachable with a null manifest)
     * from "no HTTP reply at all".
     */
    private static final class ManifestResponse {
        final boolean reachable;
        final JSONObject manifest;

        ManifestResponse(boolean reachable, JSONObject manifest) {
            this.reachable = reachable;
            this.manifest = manifest;
        }
    }
}
