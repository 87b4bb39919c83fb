package com.velrator.sdk.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * Utils for working with the mobile sdk
 *
 */
public class MobileSDKUtils {

    /**
     * Take in a string object and return back a string with all non-numeric characters stripped from it.
     *
     * @param valueString - Some String (i.e. 1.0.0alpha)
     * @return the numeric part of the string (i.e. 100)
     */
    public String stripAllButIntegers(String valueString) {
        return valueString.replaceAll("[^0-9]", "");
    }

    public static String generateChecksum(String secretCode, String ean, String orderNumber,
                                          String orderValue) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        // Check that the secret code and order number are not null.
        if (secretCode == null || orderNumber == null) {
            throw new IllegalArgumentException("Error: Secret code, app version or order number missing");
        }

        // Use version 04
        String version = "v04";

        // Default order value
        if (orderValue == null) {
            orderValue = "1";
        }

        // Secret code + Order number + Order value
        String md5Hash = secretCode + orderNumber + orderValue;

        // If we have an ean, then "Secret code + Ean + Order number + Order value"
        if (ean != null) {
            md5Hash = secretCode + ean + orderNumber + orderValue;
        }

        return version + getMD5Hash(md5Hash);
    }

    /**
     * Generates an MD5 hash for the input String
     *
     * @param seed - String to be converted
     * @return the MD5 hash
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public static String getMD5Hash(String seed) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {

        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] theDigest = md.digest(seed.getBytes("UTF-8"));

        return new String(Hex.encodeHex(theDigest));
    }
}
