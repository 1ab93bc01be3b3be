// Stand-in for the GIPHY UI SDK's GPHContentType (not served by Maven Central). Written from the
// app's callers; the stand-in dialog offers GIFs only.
package com.giphy.sdk.ui;

public enum GPHContentType {
    gif
}
