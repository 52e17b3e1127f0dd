/*
 * Mutable process-wide statics holding the active panel's endpoints; each stays null until
 * something assigns it.
 */
package com.flextv.livestore.apps;

public class Constants {
    /**
     * The active panel's endpoints; PanelUrl.setActivePanel writes them.
     */
    public static String second_response_url;
    public static String second_create_url;
    public static String second_delete_url;
    public static String second_update_control;
}
