package com.selvavel.opcua.client.gateway.encryption;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Random salts, secrets and initialization vectors for the encryption of stored secrets.
 */
public class RandomVariablesService {

    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String DIGITS = "0123456789";
    private static final String SPECIAL = "!@#$%^&*()-_=+";
    private static final String PRINTABLE = LOWER + UPPER + DIGITS;

    private final SecureRandom random;

    public RandomVariablesService() throws NoSuchAlgorithmException {
        this.random = SecureRandom.getInstance("DRBG");
    }

    /**
     * A password with the given numbers of lower-case letters, upper-case letters, digits and
     * special characters, in random order.
     */
    public String generateSecureRandomPassword(int lower, int upper, int digits, int special) throws NoSuchAlgorithmException {
        List<Character> chars = new ArrayList<>();
        pick(chars, LOWER, lower);
        pick(chars, UPPER, upper);
        pick(chars, DIGITS, digits);
        pick(chars, SPECIAL, special);
        Collections.shuffle(chars, random);
        StringBuilder password = new StringBuilder();
        chars.forEach(password::append);
        return password.toString();
    }

    /**
     * An initialization vector of the given length. Its bytes are printable ASCII, so it survives
     * being kept as a String.
     */
    public byte[] generateIv(int length) throws NoSuchAlgorithmException {
        byte[] iv = new byte[length];
        for (int i = 0; i < length; i++) {
            iv[i] = (byte) PRINTABLE.charAt(random.nextInt(PRINTABLE.length()));
        }
        return iv;
    }

    private void pick(List<Character> chars, String alphabet, int count) {
        for (int i = 0; i < count; i++) {
            chars.add(alphabet.charAt(random.nextInt(alphabet.length())));
        }
    }
}
