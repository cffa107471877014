/*
 * Decrypts an AES/CBC stream whose plaintext is hex text, then turns that text into raw bytes. The
 * constructor writes the result to an output stream, and decrypt returns it as a String. Both use
 * the password's bytes as the key and the same fixed IV. Errors are printed and swallowed: the
 * constructor then writes nothing, and decrypt returns "".
 */
package app.crypto;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decryption
 */
public class AesDecryptor {
    public AesDecryptor() {

    }

    public AesDecryptor(Context context, InputStream input, OutputStream output, String aelPwd) {

        try {
            AlgorithmParameterSpec iv = new IvParameterSpec("fedcba9876543210".getBytes());
            // The password's default-charset bytes become the key, so they must be 16, 24 or 32
            // bytes long or init throws and nothing is written.
            Key key = new SecretKeySpec(aelPwd.getBytes(), "AES");
            // With NoPadding the total input length must be a multiple of 16, otherwise doFinal
            // throws.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte fileBytes[] = new byte[2048];
            int readBytes = 0;
            // Reads in 2048-byte chunks and buffers all decrypted output in memory, because the
            // hex conversion needs the whole text at once.
            while ((readBytes = input.read(fileBytes)) != -1)
                baos.write(cipher.update(fileBytes, 0, readBytes));
            baos.write(cipher.doFinal());
            baos.flush();
            System.gc();
            // the decrypted content is hex text
            byte[] returnfile = hexToBytes(baos.toString().trim());
            // Writes to the caller's stream without flushing or closing it. A null result from
            // hexToBytes makes this write throw, and the catch swallows it.
            output.write(returnfile);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts pairs of hex digits to bytes: "4a6" has length 3, so len is 1 and the result is
     * {0x4A}; the trailing odd character is dropped. Null or shorter than two characters returns
     * null, and a non-hex pair throws NumberFormatException.
     */
    private static byte[] hexToBytes(String str) {

        if (str == null) {
            return null;
        } else if (str.length() < 2) {
            return null;
        } else {
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int i = 0; i < len; i++) {
                buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
            }
            return buffer;
        }
    }

    public String decrypt(Context ctx, InputStream input, String aelPassword) {

        String result = "";
        try {
            AlgorithmParameterSpec iv = new IvParameterSpec("fedcba9876543210".getBytes());
            Key key = new SecretKeySpec(aelPassword.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte fileBytes[] = new byte[1024 * 2];
            int readBytes = 0;
            while ((readBytes = input.read(fileBytes)) != -1) {
                baos.write(cipher.update(fileBytes, 0, readBytes));
            }
            baos.write(cipher.doFinal());
            baos.flush();
            System.gc();
            byte[] returnfile = hexToBytes(baos.toString().trim());
            // The decoded bytes are read with the default charset; a null from hexToBytes throws
            // here and the method returns "".
            result = new String(returnfile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
