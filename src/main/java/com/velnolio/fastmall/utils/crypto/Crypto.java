/*
 * Provides one lazily created shared instance whose encrypt and decrypt methods hand back their
 * input as a string, while still declaring Exception so callers must handle it.
 */
package com.velnolio.fastmall.utils.crypto;

// Pass-through: values are returned unchanged.
public class Crypto {

    private static Crypto crypto;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Crypto getInstance(){
        if(crypto == null){
            crypto = new Crypto();
        }
        return crypto;
    }

    public String encrypt(String cleartext) throws Exception {
        return cleartext;
    }

    /**
     * Formats the int in decimal, so 42 becomes "42".
     */
    public String encrypt(int value) throws Exception {
        return String.valueOf(value);
    }

    public String decrypt(String encrypted) throws Exception {
        return encrypted;
    }

}
