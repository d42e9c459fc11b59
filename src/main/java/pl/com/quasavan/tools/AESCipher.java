package pl.com.quasavan.tools;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Class AESCipher.
 */
public class AESCipher {
  /** The secure random generator. */
  private static SecureRandom secureRandom = new SecureRandom();

  /** Initialization vector length. */
  private static final int IV_LEN = 16;

  /**
   * Gets the initialization vector length.
   *
   * @return the initialization vector length
   */
  public static int getIVLength() { return IV_LEN; }

  /**
   * Generate initialization vector.
   *
   * @return the initialization vector
   */
  public static byte[] generateIv() {
    // 16 bytes is the AES block size, which the IV must match. A fresh random IV per encryption
    // keeps equal plaintexts from giving equal ciphertexts.
    byte[] iv = new byte[IV_LEN];
    secureRandom.nextBytes(iv);
    return iv;
  }

  /**
   * Gets the cipher.
   *
   * @param key the key
   * @param iv the initialization vector
   * @param forEncryption true for encryption, false for decryption
   * @return the cipher
   * @throws InvalidKeyException the key exception
   * @throws InvalidAlgorithmParameterException the algorithm parameter exception
   * @throws NoSuchAlgorithmException the algorithm exception
   * @throws NoSuchPaddingException the padding exception
   */
  public static Cipher getCipher(byte[] key, byte[] iv, boolean forEncryption) throws InvalidKeyException,
    InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
    // CFB8 encrypts byte by byte, so the output length equals the input length and no padding is
    // needed. Decryption must use the same key and IV.
    Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
    // The key must be 16, 24 or 32 bytes long, or init throws InvalidKeyException.
    SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
    AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
    cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey, paramSpec);
    return cipher;
  }

  /**
   * Gets the input stream wrapped with cipher.
   *
   * @param ins the input stream
   * @param cipher the cipher
   * @return the input stream
   */
  public static InputStream getInputStream(InputStream ins, Cipher cipher) {
    return new CipherInputStream(ins, cipher);
  }

  /**
   * Gets the output stream wrapped with cipher.
   *
   * @param outs the output stream
   * @param cipher the cipher
   * @return the output stream
   */
  public static OutputStream getOutputStream(OutputStream outs, Cipher cipher) {
    return new CipherOutputStream(outs, cipher);
  }
}
