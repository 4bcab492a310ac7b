/*
 * Encrypts and decrypts byte arrays with single DES in CBC mode under a key and IV built into the
 * class, ignoring any password. scramble stores the data length in the first and last bytes,
 * zero-fills to a whole block, then encrypts. unscramble decrypts and reads the length back to cut
 * out the data. Both call init before cipher setup so the key and IV fields are filled.
 */
package net.calvero.pae.security.crypto;

import gnu.crypto.mode.IMode;
import gnu.crypto.mode.ModeFactory;

import java.security.InvalidKeyException;
import java.util.HashMap;

/**
 * Implementation of fixed DES-CBC encryption system for use by the encryptor
 */
public class EncryptionSystem_DES_FIXED_CBC extends AbstractEncryptionSystem {
	
	public static final int BLOCK_SIZE = 8;
	public int getBlockSize() { return BLOCK_SIZE; }
	
	// Fixed key data
	byte[] key = new byte[8];
	byte[] iv = new byte[8];
	
	/**
	 * Maps 0-255 to the signed byte with the same bits, e.g. 200 becomes 200 - 256 = -56;
	 * out-of-range values throw.
	 */
	private static byte toByte(int in) throws IllegalArgumentException {
		byte out;
		
		if ((in > 255) || (in < 0)) throw new IllegalArgumentException("Input "
				+ "must be 0-255");
		if (in > 127) 
			out = (byte) (in - 256);
		else
			out = (byte) in;
		return out;
	}
	
	/**
	 * Inverse of toByte: -56 gives -56 + 256 = 200, so length bytes read back as 0-255.
	 */
	private static int toUnsigned(byte in) throws IllegalArgumentException {
		int out;
		
		if (in >= 0) 
			out = in;
		else
			out = in + 256;
		return out;
	}
		
	private void init()
	{
		key[0] = toByte(0x01);
		key[1] = toByte(0x23);
		key[2] = toByte(0x45);
		key[3] = toByte(0x67);
		key[4] = toByte(0x89);
		key[5] = toByte(0xab);
		key[6] = toByte(0xcd);
		key[7] = toByte(0xef);
		iv[0] = toByte(0x01);
		iv[1] = toByte(0xf3);
		iv[2] = toByte(0x71);
		iv[3] = toByte(0x50);
		iv[4] = toByte(0x01);
		iv[5] = toByte(0xf3);
		iv[6] = toByte(0x71);
		iv[7] = toByte(0x50);
	}
	
	public byte[] scramble(byte[] in, int len) throws IllegalArgumentException {
		
		// The length is split into high and low bytes, e.g. 300 gives 1 and 44; above 65535 the
		// high part exceeds 255 and the call throws.
		int lenMsb = len / 256;
		int lenLsb = len % 256;
		
		if (lenMsb > 255) throw new IllegalArgumentException(
				"Input array too long!");
		
		byte[] out;
        /* add fill array to match block length */
		len += 2;
		int outLen = len;
		if ((outLen % BLOCK_SIZE) > 0)
			outLen = outLen + BLOCK_SIZE - (outLen % BLOCK_SIZE);
		out = new byte[outLen];
		out[0] = toByte(lenMsb);
		out[outLen-1] = toByte(lenLsb);
		
		System.arraycopy(in, 0, out, 1, len-2);
		
		init();
		
		byte[] ciphertext = new byte[outLen];
		HashMap attributes = new HashMap();
		IMode cipher= ModeFactory.getInstance("cbc", "des", BLOCK_SIZE);
		
		attributes.clear();
		attributes.put( IMode.IV, iv );			// Initialisation Vector
		attributes.put( IMode.KEY_MATERIAL, key );     
		attributes.put(IMode.STATE, new Integer(IMode.ENCRYPTION));
		try {
			cipher.init(attributes);
		} catch (IllegalStateException e) {
			return ciphertext;
		} catch (InvalidKeyException e) {
			return ciphertext;
		}
		for (int i = 0; i < ciphertext.length; i+=BLOCK_SIZE)				
			cipher.update(out, i, ciphertext, i);

		return ciphertext;
	}
	
	public byte[] unscramble(byte[] in, int len) 
							throws IllegalArgumentException {
		
		byte[] out;
		
		if ((len % BLOCK_SIZE) != 0)
			throw new IllegalArgumentException("Encrypted data wrong size!");		
		
		init();
		
		byte[] clearmsg = new byte[len];		
		HashMap attributes = new HashMap();
		IMode cipher= ModeFactory.getInstance("cbc", "des", BLOCK_SIZE);
		
		attributes.clear();
		attributes.put( IMode.IV, iv );			// Initialisation Vector
		attributes.put( IMode.KEY_MATERIAL, key );     
		attributes.put(IMode.STATE, new Integer(IMode.DECRYPTION));
		try {
			cipher.init(attributes);
		} catch (IllegalStateException e) {
			return clearmsg;
		} catch (InvalidKeyException e) {
			return clearmsg;
		}
		for (int i = 0; i < len; i+=BLOCK_SIZE)				
			cipher.update(in, i, clearmsg, i);
		
		// Original length is stored in the first (MSB) and last (LSB) bytes
		int olen = 256 * toUnsigned(clearmsg[0]) + 
						toUnsigned(clearmsg[len-1]);
						
		// A decoded length that cannot fit between the two length bytes is rejected; e.g. 8 bytes
		// allow at most 6.
		if (olen > len - 2)
			throw new IllegalArgumentException("Corrupted data");
			
		out = new byte[olen];
		System.arraycopy(clearmsg, 1, out, 0, olen);
		
		return out;
	}
	
	/**
	 * The password parameter is unused in both directions, so every password gives the same
	 * fixed-key result.
	 */
	@Override
	public byte[] encrypt(char[] passwd, byte[] in) {
		return scramble(in, in.length);
	}

	@Override
	public byte[] decrypt(char[] passwd, byte[] in) {
		return unscramble(in, in.length);
	}
}
