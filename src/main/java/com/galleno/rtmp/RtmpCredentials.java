/*
 * Holds RTMP login data: a user name and password, three 128-byte buffers named Salt, Challenge
 * and Opaque, and the authentication mode, which defaults to adobe.
 */
package com.galleno.rtmp;

public class RtmpCredentials {
    public String UserId;
    public String UserPassword;
    public String AuthenticationMode;
    public byte[] Salt;
    public int SaltLength;
    public byte[] Challenge;
    public int ChallengeLength;
    public byte[] Opaque;
    public int OpaqueLength;

    public RtmpCredentials() {
        UserId = "";
        UserPassword = "";
        AuthenticationMode = "adobe";
        Salt = new byte[128];
        Challenge = new byte[128];
        Opaque = new byte[128];
    }

    /**
     * Counts as empty only when both the user name and the password have zero length.
     */
    public boolean IsEmpty() {
        return UserId.length() == 0 && UserPassword.length() == 0;
    }
}
