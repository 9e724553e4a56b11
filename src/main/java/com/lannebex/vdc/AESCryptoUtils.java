/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS7 padding, and adds static helpers for
 * hex conversion and MD5 or SHA-256 hex digests. The constructor builds one encrypting cipher and
 * one decrypting cipher from the same key and IV. Every encode overload turns its input into bytes
 * and passes them to encode(byte[]), which encrypts them and returns Base64 text. decode goes the
 * other way: it reads Base64 bytes, decrypts them and returns a UTF-8 string. Both return null on
 * failure.
 */
package com.lannebex.vdc;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

public class AESCryptoUtils
{
    /**
     * Both ciphers are set up once in the constructor. doFinal returns a cipher to its initialised
     * state, so each encode or decode call starts again from the same IV without a new init.
     */
    public Cipher encryptCipher;
    public Cipher decryptCipher;

    /**
     * Uppercase digits indexed by a 4-bit value, so bytesToHex output is already uppercase.
     */
    public final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String getKey()
    {
        return "AES_KEY_PLACEHOLDER_0123456789AB";
    }

    public static String getIV()
    {
        return "IV_PLACEHOLDER16";
    }

    /**
     * The int is formatted in decimal before encryption, so 42 encrypts the two characters "42".
     */
    public String encode(int password)
    {
        return encode("" + password);
    }

    public String encode(String str)
    {
        // getBytes uses the platform default charset. decode always reads the decrypted bytes as
        // UTF-8.
        return encode(str.getBytes());
    }

    @SneakyThrows
    public AESCryptoUtils(byte[] key, byte[] iv)
    {
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec newKey = new SecretKeySpec(key, "AES");
        try
        {
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);
        } catch (Exception e)
        {
            Log.e("", "Error encrypter init" + e);
            throw new Exception();
        }

        try
        {
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
        } catch (Exception e)
        {
            Log.e("AESCryptoUtils", "Error decrypter init" + e);
            throw new Exception();
        }
    }

    public static String bytesToHex(byte[] bytes)
    {
        if (bytes == null || bytes.length == 0)
        {
            return "";
        }

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++)
        {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 rather than a
            // negative array index. For 0xAF: 175 >>> 4 = 10 gives 'A' and 175 & 0x0F = 15 gives
            // 'F'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads two characters per byte, so "1F" gives (1 << 4) + 15 = 31. An odd-length string reads
     * past the end and throws StringIndexOutOfBoundsException. A non-hex character makes
     * Character.digit return -1, which corrupts that byte instead of failing.
     */
    public static byte[] hexStringToByteArray(String s)
    {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Null or empty input returns "" without hashing. Otherwise the result is 32 hex characters.
     */
    public static String md5Hash(String s) throws NoSuchAlgorithmException
    {
        if (s == null || s.length() == 0)
        {
            return "";
        }
        MessageDigest complete = MessageDigest.getInstance("MD5");
        complete.update(s.getBytes());

        return bytesToHex(complete.digest()).toUpperCase();
    }

    /**
     * Same contract as md5Hash, but the digest gives 64 hex characters.
     */
    public static String sha256Hash(String s) throws NoSuchAlgorithmException
    {
        if (s == null || s.length() == 0)
        {
            return "";
        }
        MessageDigest complete = MessageDigest.getInstance("SHA-256");
        complete.update(s.getBytes());

        return bytesToHex(complete.digest()).toUpperCase();
    }

    public String decode(String str)
    {
        return decode(str.getBytes());
    }

    /**
     * rawBytes must be Base64 text. Bad Base64, a wrong key or bad padding is logged, and the
     * method then returns null.
     */
    public String decode(byte[] rawBytes)
    {
        try
        {
            byte[] result = decryptCipher.doFinal(Base64.decode(rawBytes,
                    Base64.DEFAULT));

            return new String(result, "UTF-8");
        } catch (Exception e)
        {
            Log.e("AESCryptoUtils", "Error decode string" + e);
        }

        return null;
    }

    /**
     * Android's Base64.DEFAULT wraps lines at 76 characters and ends with a newline. When that
     * trailing newline is present, every newline is removed, giving one unbroken line.
     */
    public String encode(byte[] rawBytes)
    {
        if (rawBytes == null)
        {
            return null;
        }
        try
        {
            byte[] result = encryptCipher.doFinal(rawBytes);
            String encString = new String(Base64.encode(result, Base64.DEFAULT),
                    "UTF-8");
            if(encString.endsWith("\n"))
            {
                encString = encString.replace("\n","");
            }
            return encString;
        } catch (Exception e)
        {
            Log.e("AESCryptoUtils", "Error encode string" + e);
        }

        return null;
    }

};
