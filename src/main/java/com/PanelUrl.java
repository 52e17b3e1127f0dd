/*
 * Holds the active panel API base URL. Switching it also copies the URL into the shared config and
 * derives the auth and update endpoints from that same base.
 */
package com;

import com.obvidor.Config.mConfig;
import com.flextv.livestore.apps.Constants;

public class PanelUrl {
    public static String _panelUrl = "https://panel.example/api/";

    public static void setActivePanel(String apiUrl) {
        _panelUrl = apiUrl;
        mConfig.mApiUrl = apiUrl;
        Constants.second_response_url = apiUrl.concat("auth.php");
        String updateUrl = apiUrl.concat("update.php");
        Constants.second_create_url = updateUrl;
        Constants.second_delete_url = updateUrl;
        Constants.second_update_control = updateUrl;
    }
}
