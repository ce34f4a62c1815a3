/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding and returns the ciphertext as
 * single-line Base64. The key and IV are the UTF-8 bytes of two string resources. init must run
 * before encrypt, because encrypt uses the cipher that init builds, and that field is null until
 * then.
 */
package crypto;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import eco.app.suwonlibrary.R;

/**
 * AES/CBC/PKCS5Padding 암호화. 키와 IV 는 리소스에서 읽고, 결과는 Base64 문자열.
 */
public class CryptoHelper {
    private final Context context;
    /**
     * Built once by init and reused by every encrypt call. After each doFinal the cipher returns
     * to the state init gave it, so every call starts from the same IV.
     */
    private Cipher cipher;

    public CryptoHelper(Context context) {
        this.context = context;
    }

    public void init() throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        // The key length is the UTF-8 byte length of the resource string. AES accepts only 16, 24
        // or 32 bytes and throws InvalidKeyException otherwise; the IV must be 16 bytes or
        // InvalidAlgorithmParameterException is thrown.
        SecretKeySpec key = new SecretKeySpec(context.getString(R.string.aes_key).getBytes("UTF-8"), "AES");
        IvParameterSpec iv = new IvParameterSpec(context.getString(R.string.aes_iv).getBytes("UTF-8"));
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
    }

    public String encrypt(String text) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        // Example: a 5-byte text pads to one 16-byte block, which encodes to 24 Base64 characters
        // with no line breaks.
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
