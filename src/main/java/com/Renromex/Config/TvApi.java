/*
 * Holds a mutable API base URL string for shared static access.
 */
package com.Renromex.Config;

public class TvApi {
    public static String mApiUrl = "https://youpanel/api/";
}
