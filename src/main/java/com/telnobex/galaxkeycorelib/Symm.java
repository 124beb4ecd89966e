package com.telnobex.galaxkeycorelib;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Symm {

    String error = null;

    public String getError() {
        return error;
    }

    public byte[] AESEncrypt(byte[] ClearText, String Password) {
        byte[] byte_CipherText = null;
        try {
            String InitialKey = sha512(Password.toUpperCase(Locale.ROOT));
            byte[] bytes_InitialKey = InitialKey.substring(0, 32).getBytes(); // For AES256

            String InitialIV = sha512(Password.toLowerCase(Locale.ROOT));
            byte[] bytes_InitialIV = InitialIV.substring(0, 16).getBytes();

            SecretKeySpec skey = new SecretKeySpec(bytes_InitialKey, "AES/CBC/PKCS7Padding");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skey, new IvParameterSpec(bytes_InitialIV));

            byte_CipherText = cipher.doFinal(ClearText);
            return byte_CipherText;
        } catch (Exception e) {
            error = e.getLocalizedMessage();
            return null;
        }

    }

    public byte[] AESDecrypt(byte[] CipherText, String Password) {
        byte[] byte_ClearText = null;
        try {
            String InitialKey = sha512(Password.toUpperCase(Locale.ROOT));
            byte[] bytes_InitialKey = InitialKey.substring(0, 32).getBytes(); // For AES256

            String InitialIV = sha512(Password.toLowerCase(Locale.ROOT));
            byte[] bytes_InitialIV = InitialIV.substring(0, 16).getBytes();

            SecretKeySpec skey = new SecretKeySpec(bytes_InitialKey, "AES/CBC/PKCS7Padding");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(bytes_InitialIV));

            byte_ClearText = cipher.doFinal(CipherText);
        } catch (BadPaddingException e) {
            error = e.getLocalizedMessage();
        } catch (Exception e) {
            error = e.getLocalizedMessage();
        }

        return byte_ClearText;

    }

    public String sha512(String Text) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-512");

        byte bytes_input[] = new byte[Text.getBytes().length + 51];

        for (int index = 0; index < Text.getBytes().length; index++) {
            bytes_input[index] = Text.getBytes()[index];
        }

        byte[] salt = "REPLACE_WITH_SALT_000000000000000000000000000000000".getBytes();

        for (int index = 0; index < salt.length; index++) {
            bytes_input[index + Text.getBytes().length] = salt[index];
        }

        md.update(bytes_input);

        byte[] bytes = md.digest();

        byte bytes_HashedSalt[] = new byte[bytes.length + 51];

        for (int index = 0; index < bytes.length; index++) {
            bytes_HashedSalt[index] = bytes[index];
        }

        for (int index = 0; index < salt.length; index++) {
            bytes_HashedSalt[index + bytes.length] = salt[index];
        }

        return Base64.encodeToString(bytes_HashedSalt, Base64.NO_WRAP);
    }

    public String RSAEncrypt(String str_XMLPublicKey, String Text) {
        String opt = "";
        try {
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xpath = xPathFactory.newXPath();
            InputSource inputSourceExponent = new InputSource(new StringReader(str_XMLPublicKey));
            InputSource inputSourceModulus = new InputSource(new StringReader(str_XMLPublicKey));
            Node Node_Modulus = (Node) xpath.evaluate("//Modulus", inputSourceModulus, XPathConstants.NODE);
            Node Node_Exponent = (Node) xpath.evaluate("//Exponent", inputSourceExponent, XPathConstants.NODE);

            byte[] modulus = Base64.decode(Node_Exponent.getTextContent().trim(), Base64.DEFAULT);
            byte[] exponent = Base64.decode(Node_Modulus.getTextContent().trim(), Base64.DEFAULT);

            BigInteger modules = new BigInteger(1, exponent);
            BigInteger exponents = new BigInteger(1, modulus);

            KeyFactory factory = KeyFactory.getInstance("RSA");
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, factory.generatePublic(new RSAPublicKeySpec(modules, exponents)));

            int blockSize = 245;
            int outputSize = cipher.getOutputSize(blockSize);
            byte[] output = new byte[outputSize];
            byte[] block = new byte[blockSize];

            byte[] mytxt = Text.getBytes();
            int length = mytxt.length;
            boolean more = true;
            int start = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // encrypt full blocks, then the remainder
            while (more) {
                if (length > blockSize) length = blockSize;
                if (length == blockSize) {
                    System.arraycopy(mytxt, start, block, 0, length);
                    cipher.doFinal(block, 0, blockSize, output);
                    baos.write(output);
                    start += length;
                    length = mytxt.length - start;
                } else
                    more = false;
            }
            if (length > 0) {
                byte[] leftOver = new byte[length];
                System.arraycopy(mytxt, start, leftOver, 0, length);
                baos.write(cipher.doFinal(leftOver, 0, length));
            } else
                baos.write(cipher.doFinal());
            opt = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

        } catch (Exception e) {
            error = e.getMessage();
            return "";
        }

        return opt;
    }

    public String RSADecrypt(String str_XMLPrivateKey, String CipherText) {
        String Decryptedkey = "";
        try {
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xpath = xPathFactory.newXPath();

            InputSource inputSourceD = new InputSource(new StringReader(str_XMLPrivateKey));
            InputSource inputSourceModulus = new InputSource(new StringReader(str_XMLPrivateKey));

            Node Node_Modulus = (Node) xpath.evaluate("//Modulus", inputSourceModulus, XPathConstants.NODE);
            Node Node_D = (Node) xpath.evaluate("//D", inputSourceD, XPathConstants.NODE);

            byte[] modulus = Base64.decode(Node_D.getTextContent().trim(), Base64.DEFAULT);
            byte[] exponent = Base64.decode(Node_Modulus.getTextContent().trim(), Base64.DEFAULT);

            BigInteger modules = new BigInteger(1, exponent);
            BigInteger exponents = new BigInteger(1, modulus);

            KeyFactory factory = KeyFactory.getInstance("RSA");
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            cipher.init(Cipher.DECRYPT_MODE, factory.generatePrivate(new RSAPrivateKeySpec(modules, exponents)));

            int blockSize = 256;
            int outputSize = cipher.getOutputSize(blockSize);
            byte[] block = new byte[blockSize];
            String str;


            // weird but this is the easy way to convert base 64 to straight
            // bytes
            byte[] mytxt = Base64.decode(CipherText, Base64.DEFAULT);

            int length = mytxt.length;
            boolean more = true;
            int start = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // only full blocks are decrypted
            while (more) {

                if (length > blockSize) length = blockSize;
                if (length == blockSize) {
                    byte[] output = new byte[outputSize];
                    System.arraycopy(mytxt, start, block, 0, length);
                    int written = cipher.doFinal(block, 0, blockSize, output);
                    baos.write(output, 0, written);
                    str = new String(baos.toByteArray());
                    start += length;
                    length = mytxt.length - start;
                } else
                    more = false;
            }
            byte[] outBytes = baos.toByteArray();
            Decryptedkey = new String(outBytes);
        } catch (Exception e) {
            Log.d("Exception", "Exception: " + e.getMessage());
            Decryptedkey = "";
            error = e.getMessage();

        }
        return Decryptedkey;

    }
}
