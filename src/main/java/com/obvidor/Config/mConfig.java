/*
 * A mutable static api base, shared process-wide, null until assigned.
 */
package com.obvidor.Config;

public class mConfig {
    /**
     * The active panel's api base; PanelUrl.setActivePanel writes it.
     */
    public static String mApiUrl;
}
