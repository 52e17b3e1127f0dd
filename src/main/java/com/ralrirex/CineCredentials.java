/*
 * Normalizes device identifiers and converts between a playlist URL and its server, username and
 * password. It also builds get.php, player_api.php and movie URLs from a base that always ends in
 * a slash. Invalid identifiers and server URLs raise IllegalArgumentException, while parameter
 * lookups return an empty string instead.
 */
package com.ralrirex;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

public final class CineCredentials {

    /**
     * Strips colons and surrounding spaces, requires 12 to 64 hex digits, and keeps only the first
     * 12 as uppercase colon-separated pairs. For example, "a1b2c3d4e5f6aa" becomes
     * "A1:B2:C3:D4:E5:F6", and null is rejected like any invalid value.
     */
    public static String mac(String value) {
        String hex = value == null ? "" : value.replace(":", "").trim();
        if (!hex.matches("(?i)[a-f0-9]{12,64}")) {
            throw new IllegalArgumentException("Identificador do dispositivo inválido");
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < 12; index += 2) {
            if (index > 0) builder.append(':');
            builder.append(hex.substring(index, index + 2));
        }
        return builder.toString().toUpperCase(Locale.ROOT);
    }

    public static String username(String playlistUrl) {
        return parameter(playlistUrl, "username");
    }

    public static String password(String playlistUrl) {
        return parameter(playlistUrl, "password");
    }

    public static String server(String playlistUrl) {
        try {
            URL url = new URL(playlistUrl);
            String path = url.getPath();
            int endpoint = path.lastIndexOf('/');
            if (endpoint > 0) path = path.substring(0, endpoint);
            else path = "";
            return url.getProtocol() + "://" + url.getAuthority() + path;
        } catch (MalformedURLException error) {
            throw new IllegalArgumentException("Endereço do servidor inválido");
        }
    }

    /**
     * base supplies the trailing slash. Values are form-encoded, so spaces become "+" in the
     * query.
     */
    public static String playlistUrl(String server, String username, String password) {
        return base(server) + "get.php?username=" + encode(username)
                + "&password=" + encode(password) + "&output=ts&type=m3u_plus";
    }

    public static String authenticationUrl(String server, String username, String password) {
        return base(server) + "player_api.php?username=" + encode(username)
                + "&password=" + encode(password);
    }

    /**
     * Path segments are form-encoded, then "+" is rewritten to "%20", because "+" means a space
     * only in queries. A literal "+" was already encoded as "%2B", so "my pass" becomes
     * "my%20pass" with no clash.
     */
    public static String movieUrl(String server, String username, String password, String streamId, String extension) {
        return base(server) + "movie/" + encode(username).replace("+", "%20")
                + "/" + encode(password).replace("+", "%20")
                + "/" + encode(streamId).replace("+", "%20")
                + "." + encode(extension).replace("+", "%20");
    }

    public static String base(String server) {
        try {
            URL url = new URL(server.trim());
            if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
                throw new IllegalArgumentException("Use HTTP ou HTTPS para o servidor");
            }
            String path = url.getPath();
            if (path.endsWith("/get.php") || path.endsWith("/player_api.php")) {
                path = path.substring(0, path.lastIndexOf('/') + 1);
            }
            if (!path.endsWith("/")) path += "/";
            return url.getProtocol() + "://" + url.getAuthority() + path;
        } catch (MalformedURLException error) {
            throw new IllegalArgumentException("Endereço do servidor inválido");
        }
    }

    private static String parameter(String playlistUrl, String name) {
        if (playlistUrl == null) return "";
        try {
            String query = new URL(playlistUrl).getQuery();
            if (query == null) return "";
            // The -1 limit keeps trailing empty items. Pairs without "=" are skipped, and the
            // first decoded key that matches wins. The value is everything after the first "=", so
            // "password=a=b" yields "a=b".
            for (String item : query.split("&", -1)) {
                int split = item.indexOf('=');
                if (split < 0) continue;
                if (name.equals(decode(item.substring(0, split)))) {
                    return decode(item.substring(split + 1));
                }
            }
            return "";
        } catch (MalformedURLException error) {
            return "";
        }
    }

    /**
     * A malformed percent escape makes URLDecoder throw IllegalArgumentException, and the raw text
     * is then returned unchanged. UTF-8 support is guaranteed, so the other catch only wraps.
     */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            throw new IllegalStateException(error);
        } catch (IllegalArgumentException error) {
            return value;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            throw new IllegalStateException(error);
        }
    }
}
