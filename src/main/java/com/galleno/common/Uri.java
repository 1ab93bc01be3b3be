package com.galleno.common;

import android.util.Pair;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * URI and parameters manipulation
 */
public class Uri {

    /**
     * Resolve a relative filename or URI to a full URI
     * @param baseUri base URI or filename
     * @param filenameUri relative URI or filename
     * @return combined URI
     */
    public static String resolve(String baseUri, String filenameUri) {
        String res;
        try {
            // A leading '/' means the base is treated as a local file path.
            if (baseUri.charAt(0) == '/') {	//Absolute base URI as a file path
                // A lone "/" is not taken as absolute, because the length must be above 1.
                if (filenameUri.length() > 1 && filenameUri.charAt(0) == '/') {
                    //Absolute filenameUri, nothing to change
                    res = filenameUri;
                } else {
                    // This hits the real file system. An existing directory gets the filename
                    // appended. Otherwise the last segment is replaced, e.g. "/a/list.m3u8" +
                    // "s1.ts" gives "/a/s1.ts".
                    if (new File(baseUri).isDirectory()) {
                        //base is a directory
                        //Combine filename as is
                        if (!baseUri.endsWith("/"))
                            baseUri += "/";
                        res = baseUri + filenameUri;
                    } else {
                        //base is a file path
                        //Replace last segment with filename
                        res = baseUri.substring(0, baseUri.lastIndexOf('/') + 1) + filenameUri;
                    }
                }
            } else {	//Base URI is not a file path
                // The length check keeps substring(0, 6) in range. The scheme match is
                // case-sensitive.
                if (filenameUri.length() > 6 && (
                        filenameUri.substring(0, 5).equals("http:") ||
                        filenameUri.substring(0, 6).equals("https:"))) {
                    //Absolute filename, nothing to change
                    res = filenameUri;
                } else if (filenameUri.length() > 1 && filenameUri.charAt(0) == '/') {
                    //Absolute filename without host
                    URL url = new URL(baseUri);
                    res = url.getProtocol() + "://" + url.getHost() + ":" +
                            (url.getPort() <= 0 ? url.getDefaultPort() : url.getPort()) + filenameUri;
                } else {
                    int ix = baseUri.lastIndexOf('/');
                    if (ix <= 8 && baseUri.charAt(0) != '/') {
                        //No path after the host, append filename
                        res = baseUri + "/" + filenameUri;
                    } else {
                        //base is a file path
                        //Replace last segment with filename
                        res = baseUri.substring(0, ix + 1) + filenameUri;
                    }
                }
            }
        } catch (Exception ex) {
            //Fall back to plain combination of the strings
            int ix = baseUri.lastIndexOf('/');
            if (ix <= 8 && baseUri.charAt(0) != '/') {
                //No path after the host, append filename
                res = baseUri + "/" + filenameUri;
            } else {
                //base is a file path
                //Replace last segment with filename
                res = baseUri.substring(0, ix + 1) + filenameUri;
            }

        }
        return res;
    }

    /**
     * Parse parameters string into a list
     * @param parameters string from query
     * @return resulting list of parameter: value pairs
     */
    public static List<Pair<String, String>> parseParameters(String parameters) {
        List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
        if (parameters != null && !parameters.isEmpty()) {
            // Values are not URL-decoded. A token with two '=' is dropped. Both "a" and "a=" give
            // ("a", ""). A trailing '&' adds nothing.
            String[] tokens = parameters.split("&");
            for (String t : tokens) {
                String[] kv = t.split("=");
                if (kv.length == 1)
                    list.add(new Pair<String, String>(kv[0], ""));
                else if (kv.length == 2)
                    list.add(new Pair<String, String>(kv[0], kv[1]));
            }
        }
        return list;
    }

    /**
     * Convert parameters array back to string
     * @param params parameters array
     * @return resulting string
     */
    public static String combineParameters(List<Pair<String, String>> params) {
        // An empty or null value writes a bare key, so ("a", "") becomes "a". A null list gives
        // "".
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Pair<String, String> p : params) {
                if (sb.length() > 0) sb.append('&');
                sb.append(p.first);
                if (p.second != null && !p.second.isEmpty()) {
                    sb.append('=');
                    sb.append(p.second);
                }
            }
        }
        return sb.toString();
    }
}
