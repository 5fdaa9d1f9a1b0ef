/*
 * Encrypts and decrypts strings with AES for three uses: values exchanged between apps of the
 * library under getKey, values sent to the server under the key and IV it provided, and fixed-IV
 * encryption where equal inputs must give equal outputs. Every key string passes through SHA-256,
 * which gives a 32-byte AES key. An encrypt call and the decrypt call that reads its output must
 * use the same urlSafe flag, or Base64 decoding fails.
 */
package com.rallerix.library;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The library's AES. A key or IV given as a string is turned into bytes by SHA-256 (the IV takes
 * the first 16 bytes). With the library's own key (getKey) each value gets a random IV that is
 * stored in front of the ciphertext; with the server's key and IV (both sent by the server) the
 * IV is the server's. AES/CBC/PKCS5Padding, Base64 without line breaks (URL-safe when asked).
 * The legacy routine, used by stores of version 1, is AES/ECB under the same key.
 */
public class BxCrypto
	{
	private static final String LIBRARY_KEY = "com.rallerix.library";
	private static final int IV_LENGTH = 16;

	/** The library's own key, the same in every host app: persisted values and action intents. */
	public static String getKey()
		{
		return(LIBRARY_KEY);
		}

	/** Encrypts under key with a random IV, which is kept in front of the ciphertext. */
	public static String encrypt(String key, String text, Boolean urlSafe) throws GeneralSecurityException
		{
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV on every call makes the same text encrypt differently each time, unlike the
		// fixed-IV variant used where values must match.
		new SecureRandom().nextBytes(iv);
		byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(utf8(text));
		// Layout is the 16 IV bytes followed by the ciphertext. For example, a 5-byte text pads to
		// one 16-byte block, giving 32 bytes and 44 Base64 characters.
		byte[] out = new byte[iv.length + cipherText.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
		return(Base64.encodeToString(out, flags(urlSafe)));
		}

	/** Decrypts what encrypt(key, text, urlSafe) produced. */
	public static String decrypt(String key, String text, Boolean urlSafe) throws GeneralSecurityException
		{
		byte[] in = decode(text, urlSafe);
		// Input of 16 bytes or fewer cannot hold an IV and at least one block, so it is rejected
		// before the cipher sees it.
		if (in.length <= IV_LENGTH)
			throw new GeneralSecurityException("Ciphertext too short");
		byte[] iv = Arrays.copyOfRange(in, 0, IV_LENGTH);
		// Only the bytes after the IV are decrypted. A wrong key usually ends in a padding error,
		// a GeneralSecurityException subclass.
		return(string(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in, IV_LENGTH, in.length - IV_LENGTH)));
		}

	/** Decrypts a value encrypted under key and the given IV (the server's key and IV). */
	public static String decrypt(String key, String iv, String text, Boolean urlSafe) throws GeneralSecurityException
		{
		// Expects no IV prefix, so it cannot read what the random-IV encrypt produced.
		return(string(cipher(Cipher.DECRYPT_MODE, key, ivBytes(iv)).doFinal(decode(text, urlSafe))));
		}

	/** Encrypts under key and the given IV, so equal texts give equal ciphertexts (Database). */
	public static String encrypt(String key, String iv, String text, Boolean urlSafe) throws GeneralSecurityException
		{
		return(Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key, ivBytes(iv)).doFinal(utf8(text)), flags(urlSafe)));
		}

	/** Encrypts a value for the server under the key and IV it sent. */
	public static String encrypt(String text) throws GeneralSecurityException
		{
		Server server = BxManager.getInstance().getServer();
		String key = server.getCryptoKey();
		String iv = server.getCryptoIv();
		// Throws instead of encrypting while the server has not yet supplied both the key and the
		// IV.
		if (key == null || key.length() == 0 || iv == null || iv.length() == 0)
			throw new GeneralSecurityException("No key from the server yet");
		return(encrypt(key, iv, text, false));
		}

	/** Encodes a value for another app of the library (the library's key). */
	public static String encode(String text) throws GeneralSecurityException
		{
		return(encrypt(getKey(), text, false));
		}

	/** Decodes a value that another app of the library encoded. */
	public static String decrypt(String text) throws GeneralSecurityException
		{
		return(decrypt(getKey(), text, false));
		}

	/** The routine of stores of version 1: AES/ECB under the key, Base64. */
	public static String decryptLegacy(String key, String text) throws GeneralSecurityException
		{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha256(key), "AES"));
		return(string(cipher.doFinal(decode(text, false))));
		}

	private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException
		{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(sha256(key), "AES"), new IvParameterSpec(iv));
		return(cipher);
		}

	private static byte[] ivBytes(String iv) throws GeneralSecurityException
		{
		// Any IV string maps to exactly 16 bytes: the first half of its SHA-256 digest.
		return(Arrays.copyOf(sha256(iv), IV_LENGTH));
		}

	private static byte[] sha256(String text) throws GeneralSecurityException
		{
		return(MessageDigest.getInstance("SHA-256").digest(utf8(text)));
		}

	private static int flags(Boolean urlSafe)
		{
		// NO_WRAP keeps the output on one line, and URL_SAFE uses '-' and '_' in place of '+' and
		// '/'; a null flag means standard Base64.
		return(Base64.NO_WRAP | ((urlSafe != null && urlSafe) ? Base64.URL_SAFE : 0));
		}

	private static byte[] decode(String text, Boolean urlSafe) throws GeneralSecurityException
		{
		try
			{
			return(Base64.decode(text, flags(urlSafe)));
			}
		catch (IllegalArgumentException ex)
			{
			// Android's decode throws IllegalArgumentException on bad input; wrapping it leaves
			// callers with one checked exception type.
			throw new GeneralSecurityException("Not Base64", ex);
			}
		}

	private static byte[] utf8(String text)
		{
		return(text.getBytes(StandardCharsets.UTF_8));
		}

	private static String string(byte[] bytes)
		{
		return(new String(bytes, StandardCharsets.UTF_8));
		}
	}
