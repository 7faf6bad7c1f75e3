/*
 * Static helpers for a web-service client: a hex MD5 digest, UTF-8 encoding of URL parameter
 * values, loading an image from a URL, and turning null strings into empty ones.
 */
package com.example.util;

import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.imageio.ImageIO;

public class DataUtil {

	/**
	 * MD5 签名: 32 位小写十六进制
	 */
	public static String getMD5Str(String str)
	{
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			// %032x restores the leading zeros that BigInteger drops, so a digest starting with
			// byte 0x0f gives "0f…" rather than "f…".
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * URL 参数值编码 (UTF-8)
	 */
	public static String urlEncode(String str)
	{
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 加载网络图片, 失败时返回 null
	 */
	public static BufferedImage returnBitMap(String url)
	{
		try {
			return ImageIO.read(new URL(url));
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, a malformed URL included, yields null; ImageIO.read also returns null
			// when no reader recognises the data.
			return null;
		}
	}

	public static String getString(String str)
	{
		return str == null ? "" : str;
	}
}
