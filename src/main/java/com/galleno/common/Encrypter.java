/*
 * Decrypts data with AES in CBC mode for the Hls type, and any other type is rejected in the
 * constructor. The constructor selects the cipher and key. decrypt initializes the cipher on its
 * first call using the iv field, then appends each call's plaintext to the output PacketBuffer.
 */
package com.galleno.common;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encrypter {
	private EncryptionType encryptionType = EncryptionType.Unspecified;
	private byte[] iv = new byte[128];
	private int keySize = 16;
	private SecretKey secretKey = null;
	private Cipher cipher = null;
	private boolean initialized = false;
	
	/**
	 * Only the first 16 bytes of key are used, and SecretKeySpec throws if key is shorter.
	 */
	public Encrypter(EncryptionType encryptionType, byte[] key) throws Exception
	{
		this.encryptionType = encryptionType;
		this.keySize = 128 / 8;
		this.iv = new byte[this.keySize];
		switch (this.encryptionType) {
        case Hls:
		cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		this.secretKey = new SecretKeySpec(key, 0, keySize, "AES");
		break;
	default:
		throw new Exception("Not implemented");
		}		
	}
	
	/**
	 * Writes at out.ActualSize() and advances it by the bytes produced. update may yield less than
	 * length because CBC holds back the last block, and finish=true flushes it and strips the
	 * padding. The out array must already have room for the output.
	 */
	public int decrypt(final byte[] in, int offset, int length, PacketBuffer out, boolean finish) throws Exception
	{
		if (!initialized) {
			cipher.init(Cipher.DECRYPT_MODE, this.secretKey, new IvParameterSpec(iv, 0, keySize));
			initialized = true;
		}
		int size = 0;
        switch (this.encryptionType) {
                case Hls:
                        if (finish) {
                                size = cipher.doFinal(in, offset, length, out.Buffer().array(), out.ActualSize());
                        } else {
                                size = cipher.update(in, offset, length, out.Buffer().array(), out.ActualSize());
                        }
                        out.ActualSize(out.ActualSize() + size);
                        break;
                default:
                        throw new Exception("Not implemented");
        }
        return size;
	}
}
