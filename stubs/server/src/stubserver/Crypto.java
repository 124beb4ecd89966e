/*
 * Stand-in for the vendor's server, crypto part: the algorithms of the client's
 * corelib Symm (sha512 with its salt, AES-256-CBC with key and IV taken from that hash, RSA in
 * 245-byte blocks), written again for the JVM without Android classes; RSA-2048 key pairs in the
 * .NET XML form the client reads; the RFC 6238 TOTP the client's authenticator screen shows.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {

    /** The 51-byte salt inside the client's Symm.sha512. */
    private static final byte[] SALT = "REPLACE_WITH_SALT_000000000000000000000000000000000".getBytes(StandardCharsets.UTF_8);
    private static final String ALNUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    /** Symm.sha512: Base64 NO_WRAP of SHA-512(text ‖ salt) ‖ salt. */
    static String sha512(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(text.getBytes(StandardCharsets.UTF_8));
            md.update(SALT);
            byte[] digest = md.digest();
            byte[] out = new byte[digest.length + SALT.length];
            System.arraycopy(digest, 0, out, 0, digest.length);
            System.arraycopy(SALT, 0, out, digest.length, SALT.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Symm.AESEncrypt: key from the upper-cased password, IV from the lower-cased one. */
    static byte[] aesEncrypt(byte[] clear, String password) {
        return aes(Cipher.ENCRYPT_MODE, clear, sha512(password.toUpperCase(Locale.ROOT)),
                sha512(password.toLowerCase(Locale.ROOT)));
    }

    /** Symm.AESDecrypt; null when the padding is wrong (wrong key). */
    static byte[] aesDecrypt(byte[] cipherText, String password) {
        return aes(Cipher.DECRYPT_MODE, cipherText, sha512(password.toUpperCase(Locale.ROOT)),
                sha512(password.toLowerCase(Locale.ROOT)));
    }

    /** The counterpart of KSecure.AESDecryptForSensi: key and IV from sha512(password), no case folding. */
    static byte[] aesEncryptSensi(byte[] clear, String password) {
        String hash = sha512(password);
        return aes(Cipher.ENCRYPT_MODE, clear, hash, hash);
    }

    private static byte[] aes(int mode, byte[] data, String keyHash, String ivHash) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(keyHash.substring(0, 32).getBytes(StandardCharsets.US_ASCII), "AES"),
                    new IvParameterSpec(ivHash.substring(0, 16).getBytes(StandardCharsets.US_ASCII)));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** Base64(AES(utf8(text), key)) without line breaks. */
    static String aesToB64(String text, String key) {
        return b64(aesEncrypt(text.getBytes(StandardCharsets.UTF_8), key));
    }

    /** The text of Base64(AES(utf8(text), key)) as the client sends it; null when it does not decrypt. */
    static String aesFromB64(String b64Text, String key) {
        if (b64Text == null) {
            return null;
        }
        try {
            byte[] clear = aesDecrypt(unb64(b64Text), key);
            return clear == null ? null : new String(clear, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Base64 as Android's Base64.DEFAULT writes it: lines of 76 characters, each ending in \n. */
    static String b64Lines(byte[] data) {
        String s = b64(data);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i += 76) {
            sb.append(s, i, Math.min(s.length(), i + 76)).append('\n');
        }
        return sb.toString();
    }

    /** Decodes the client's Base64, wrapped or not. */
    static byte[] unb64(String text) {
        return Base64.getMimeDecoder().decode(text.trim());
    }

    static String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        }
        return sb.toString();
    }

    /** An RSA-2048 key pair (e = 65537): [public XML, private XML], .NET RSAKeyValue form. */
    static String[] newKeyPair() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4), RANDOM);
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) kpg.generateKeyPair().getPrivate();
            String pub = "<RSAKeyValue><Modulus>" + num(k.getModulus()) + "</Modulus><Exponent>"
                    + num(k.getPublicExponent()) + "</Exponent></RSAKeyValue>";
            String priv = "<RSAKeyValue><Modulus>" + num(k.getModulus()) + "</Modulus><Exponent>"
                    + num(k.getPublicExponent()) + "</Exponent><P>" + num(k.getPrimeP()) + "</P><Q>"
                    + num(k.getPrimeQ()) + "</Q><DP>" + num(k.getPrimeExponentP()) + "</DP><DQ>"
                    + num(k.getPrimeExponentQ()) + "</DQ><InverseQ>" + num(k.getCrtCoefficient())
                    + "</InverseQ><D>" + num(k.getPrivateExponent()) + "</D></RSAKeyValue>";
            return new String[]{pub, priv};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 of the unsigned big-endian bytes, as in .NET's RSAKeyValue. */
    private static String num(BigInteger n) {
        // A value whose top byte is zero comes out one byte short here, whereas .NET writes D at
        // the modulus length and P, Q, DP, DQ and InverseQ at half of it, and can refuse shorter
        // values on import.
        byte[] b = n.toByteArray();
        if (b.length > 1 && b[0] == 0) {
            byte[] t = new byte[b.length - 1];
            System.arraycopy(b, 1, t, 0, t.length);
            b = t;
        }
        return b64(b);
    }

    /** The text of the first element named tag in a small key XML. */
    static String xmlPart(String xml, String tag) {
        int s = xml.indexOf("<" + tag + ">");
        int e = xml.indexOf("</" + tag + ">");
        return s < 0 || e < 0 ? null : xml.substring(s + tag.length() + 2, e);
    }

    /**
     * Symm.RSAEncrypt: PKCS#1 v1.5 over the UTF-8 text in 245-byte blocks (a text of a multiple of
     * 245 bytes gets one more block of nothing, as in the client), Base64 with line breaks.
     */
    static String rsaEncrypt(String publicKeyXml, String text) {
        try {
            BigInteger modulus = new BigInteger(1, unb64(xmlPart(publicKeyXml, "Modulus")));
            BigInteger exponent = new BigInteger(1, unb64(xmlPart(publicKeyXml, "Exponent")));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent)));
            byte[] in = text.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int start = 0;
            while (in.length - start >= 245) {
                out.write(cipher.doFinal(in, start, 245));
                start += 245;
            }
            out.write(cipher.doFinal(in, start, in.length - start));
            return b64Lines(out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 6238 TOTP, HmacSHA1, 6 digits, 30-second steps from 0; key = the secret's ASCII bytes. */
    static String totp(String secret, long unixSeconds) {
        try {
            long step = unixSeconds / 30;
            byte[] msg = new byte[8];
            for (int i = 7; i >= 0; i--) {
                msg[i] = (byte) step;
                step >>>= 8;
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.US_ASCII), "HmacSHA1"));
            byte[] hash = mac.doFinal(msg);
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%06d", binary % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
