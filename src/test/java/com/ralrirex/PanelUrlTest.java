/*
 * Stores an api value in the "start_cine_panel" preferences and lets CineConfig.restorePanel apply
 * it. It then checks that PanelUrl, mConfig and the four Constants endpoints all derive from one
 * base URL: auth.php for the response url, update.php for create, delete and update control.
 */
package com.ralrirex;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.PanelUrl;
import com.flextv.livestore.apps.Constants;
import com.obvidor.Config.mConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The active panel endpoints come from the stored api, or the initial panel. */
@RunWith(RobolectricTestRunner.class)
public class PanelUrlTest {
    private static final String INITIAL = "https://panel.example/api/";
    private final Context context = RuntimeEnvironment.getApplication();

    private void restore(String api) {
        // commit writes synchronously, so restorePanel reads the value just stored.
        context.getSharedPreferences("start_cine_panel", Context.MODE_PRIVATE).edit().putString("api", api).commit();
        CineConfig.restorePanel(context);
    }

    private static void assertActive(String api) {
        assertEquals(api, PanelUrl._panelUrl);
        assertEquals(api, mConfig.mApiUrl);
        assertEquals(api + "auth.php", Constants.second_response_url);
        assertEquals(api + "update.php", Constants.second_create_url);
        assertEquals(api + "update.php", Constants.second_delete_url);
        assertEquals(api + "update.php", Constants.second_update_control);
    }

    @Test
    public void storedApiBecomesTheActivePanel() {
        restore("https://localhost:8443/x/api/");
        assertActive("https://localhost:8443/x/api/");
    }

    @Test
    public void invalidStoredApiFallsBackToTheInitialPanel() {
        // In order: empty, plain http, a path not ending in api/, a port above 65535, and port 0.
        String[] invalid = {"", "http://localhost:8443/x/api/", "https://localhost:8443/x/",
                "https://localhost:70000/api/", "https://localhost:0/api/"};
        for (String api : invalid) {
            // A valid panel is made active first, so the check proves the invalid value replaced
            // it with the initial panel rather than leaving an earlier state untouched.
            restore("https://localhost:8443/x/api/");
            restore(api);
            assertActive(INITIAL);
        }
    }
}
