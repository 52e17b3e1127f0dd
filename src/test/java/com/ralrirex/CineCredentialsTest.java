/*
 * Checks CineCredentials' static helpers in plain JUnit with no Android runtime: reading username,
 * password and server from playlist URLs, building playlist, authentication and movie URLs, and
 * normalising a base URL and a MAC address. The expected strings fix the encodings exactly.
 */
package com.ralrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** Playlist credentials through CineCredentials' public calls. */
public class CineCredentialsTest {
    /**
     * The password holds percent-encoded @, & and =, so values must be decoded only after the
     * query is split.
     */
    private static final String PLAYLIST = "http://tv.example.com:8080/get.php?username=jo%C3%A3o+silva"
            + "&password=p%40ss%26word%3D1&type=m3u_plus&output=ts";

    @Test
    public void readsAndBuildsPlaylistUrls() {
        assertEquals("joão silva", CineCredentials.username(PLAYLIST));
        assertEquals("p@ss&word=1", CineCredentials.password(PLAYLIST));
        // server keeps scheme, host, port and any directory, dropping the final script and the
        // query.
        assertEquals("http://tv.example.com:8080", CineCredentials.server(PLAYLIST));
        assertEquals("https://iptv.example.net/portal",
                CineCredentials.server("https://iptv.example.net/portal/player_api.php?username=a&password=b"));

        String server = "http://tv.example.com:8080/get.php";
        // Built playlist URLs put output before type, hence the swapped expectation.
        assertEquals(PLAYLIST.replace("&type=m3u_plus&output=ts", "&output=ts&type=m3u_plus"),
                CineCredentials.playlistUrl(server, "joão silva", "p@ss&word=1"));
        assertEquals("http://tv.example.com:8080/player_api.php?username=jo%C3%A3o+silva&password=p%40ss%26word%3D1",
                CineCredentials.authenticationUrl(server, "joão silva", "p@ss&word=1"));
        // Path segments encode a space as %20, while query values use +.
        assertEquals("http://tv.example.com:8080/movie/jo%C3%A3o%20silva/p%40ss%26word%3D1/42.mkv",
                CineCredentials.movieUrl(server, "joão silva", "p@ss&word=1", "42", "mkv"));
        assertEquals("https://iptv.example.net/portal/", CineCredentials.base(" https://iptv.example.net/portal "));
    }

    @Test
    public void macKeepsTheFirstSixBytes() {
        // Bytes after the sixth are dropped and hex is uppercased; fewer than six bytes, a non-hex
        // digit or null throws.
        assertEquals("A1:B2:C3:D4:E5:F6", CineCredentials.mac("a1:b2:c3:d4:e5:f6:78:9a"));
        assertThrows(IllegalArgumentException.class, () -> CineCredentials.mac("a1:b2:c3:d4:e5"));
        assertThrows(IllegalArgumentException.class, () -> CineCredentials.mac("g1:b2:c3:d4:e5:f6"));
        assertThrows(IllegalArgumentException.class, () -> CineCredentials.mac(null));
    }

    @Test
    public void malformedInputGivesEmptyOrThrows() {
        assertEquals("", CineCredentials.username("not a url"));
        assertEquals("", CineCredentials.username(null));
        assertEquals("", CineCredentials.password("http://tv.example.com/get.php?username=a&output=ts"));
        assertEquals("", CineCredentials.username("http://tv.example.com/get.php"));
        // A parameter without = is skipped, and a bad escape such as %zz comes back undecoded
        // rather than throwing.
        assertEquals("%zz", CineCredentials.username("http://tv.example.com/get.php?flag&username=%zz"));
        // Unlike the readers, server and base throw on unusable input, and base also throws for a
        // non-http scheme.
        assertThrows(IllegalArgumentException.class, () -> CineCredentials.server("not a url"));
        assertThrows(IllegalArgumentException.class, () -> CineCredentials.base("ftp://tv.example.com/"));
    }
}
