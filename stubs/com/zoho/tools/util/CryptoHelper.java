/*
 * Stand-in for the tools library's crypto helper, which is not available here: only the members that
 * the agent calls. AES-GCM with a key derived (SHA-256) from the instance's encryption key; an
 * encrypted text carries the "ENC:" marker.
 */
package com.zoho.tools.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper
{
	private static final String MARKER = "ENC:";
	private static SecretKeySpec key;

	public static void initialize(String encryptionKey) throws Exception
	{
		key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(encryptionKey.getBytes(StandardCharsets.UTF_8)), "AES");
	}

	public static boolean isInitialized()
	{
		return key != null;
	}

	public static boolean isEncrypted(String text)
	{
		return text != null && text.startsWith(MARKER);
	}

	public static String encrypt(String plainText) throws Exception
	{
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		return MARKER + Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
	}

	public static String decrypt(String encryptedText) throws Exception
	{
		byte[] data = Base64.getDecoder().decode(encryptedText.substring(MARKER.length()));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
		return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
	}
}
