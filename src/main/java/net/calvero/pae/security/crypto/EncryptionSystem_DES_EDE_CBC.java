package net.calvero.pae.security.crypto;

import gnu.crypto.cipher.TripleDES;
import gnu.crypto.mac.MacFactory;
import gnu.crypto.mode.IMode;
import gnu.crypto.mode.ModeFactory;
import gnu.crypto.prng.IPBE;
import gnu.crypto.prng.PBKDF2;

import java.util.HashMap;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Implementation of DES-EDE3-CBC encryption system for use by the encryptor
 */
public class EncryptionSystem_DES_EDE_CBC extends AbstractEncryptionSystem {
	
	private static final Logger log = Logger.getLogger(EncryptionSystem_DES_EDE_CBC.class);	
	public static final int BLOCK_SIZE = 8;
	public static final int KEY_SIZE = 24;
	public static final int SALT_SIZE  = 8;
	public static final int PBKDF2_ITERATIONS = 1500;
	
	public static void copyBytes(byte[] in, byte[] out, int srcPos, 
													int numBytes, int dstPos)
	{
		int i;
		for (i = 0; i < numBytes; i++)
			out[dstPos + i] = in[srcPos + i];
	}

	public int getBlockSize() { return BLOCK_SIZE; }
	
	/**
	 * Encrypt an array using a pre-shared password. A salt is generated and
	 * used to derive the encryption key parameters.
	 * 
	 * @param password - A pre-shared key to encrypt data with
	 * @param input - Any data to be encrypted
	 * @return result - The encrypted data
	 */
	public byte[] encrypt(char[] password, byte[] input) 
	{			
		byte[] result = null;
		
		try {			
			// Input a password and salt, to construct and initialise a PBKDF2 generator			
			PBKDF2 pbkdf2 = new PBKDF2(MacFactory.getInstance("HMAC-SHA1"));
			HashMap<String, Object> attributes = new HashMap<String, Object>();
			byte[] keyAndIV = new byte[KEY_SIZE + BLOCK_SIZE];					// to store derived key and IV
			byte[] salt = new byte[SALT_SIZE];
			
			// Generate a random salt
			Random randgen = new Random();
			randgen.nextBytes(salt);
			
			attributes.put(IPBE.ITERATION_COUNT, new Integer(PBKDF2_ITERATIONS));				// number of iterations to do
			attributes.put(IPBE.PASSWORD, password);						// the password to use
			attributes.put(IPBE.SALT, salt);										// the salt bytes
				
			pbkdf2.init(attributes);
			pbkdf2.nextBytes(keyAndIV, 0, keyAndIV.length);			
			
			byte[] key = new byte[KEY_SIZE];
			byte[] IV = new byte[BLOCK_SIZE];
			copyBytes(keyAndIV, key, 0, KEY_SIZE, 0);
			copyBytes(keyAndIV, IV, KEY_SIZE, BLOCK_SIZE, 0);
						
			byte[] input2, inputfinal;
			int blocks = input.length / BLOCK_SIZE;
			int end = (input.length % BLOCK_SIZE > 0 ? input.length % BLOCK_SIZE: BLOCK_SIZE);
			
			if (end > 0)
			{				
				blocks++;
				byte[] rnd = new byte[BLOCK_SIZE];
				randgen.nextBytes(rnd);
				
				for (int i=0; i<rnd.length; ++i)
				{
					if (rnd[i] == 0)
					{
						rnd[i] = new Integer(255).byteValue();						
					}
				}				
				
				input2 = new byte[blocks * BLOCK_SIZE];
				copyBytes(rnd, input2, 0, (BLOCK_SIZE - (end % BLOCK_SIZE)) - 1, 0);
				input2[BLOCK_SIZE - (end % BLOCK_SIZE) - 1] = 0;
				copyBytes(input, input2, 0, input.length, BLOCK_SIZE - (end % BLOCK_SIZE));
			}
			else
				input2 = input;
			
			inputfinal = new byte[input2.length];
			TripleDES.adjustParity(key, 0);
			IMode cipher = ModeFactory.getInstance("cbc", "desede", BLOCK_SIZE);
			
			attributes.clear();
			attributes.put(IMode.IV, IV);			// Initialisation Vector     
			attributes.put(IMode.KEY_MATERIAL, key);      // A byte array of the key
			attributes.put(IMode.STATE, new Integer(IMode.ENCRYPTION)); 
			cipher.init(attributes);
			
			for (int i = 0; i < inputfinal.length; i+=BLOCK_SIZE)				
				cipher.update(input2, i, inputfinal, i);
			
			// Combine the salt and the encrypted data before returning the result
			result = new byte[inputfinal.length + SALT_SIZE];
			
			copyBytes(salt, result, 0, SALT_SIZE, 0);
			copyBytes(inputfinal, result, 0, inputfinal.length, SALT_SIZE);
			
		} catch (Exception e) {
			log.error("Encryption failed - " + e.getMessage());
		}
				
		return result;				
	}
	
	/**
	 * Decrypt an array using a pre-shared password. The salt is taken as the
	 * first SALT_SIZE bytes and used to derive the decryption key parameters.
	 * 
	 * @param password - A pre-shared key to decrypt data with
	 * @param cipherText - Any data to be decrypted
	 * @return result - The decrypted data
	 */
	public byte[] decrypt(char[] password, byte[] cipherText) {
		byte[] result = null;
		
		try {			
			// Input a password and salt, to construct and initialise a PBKDF2 generator			
			PBKDF2 pbkdf2 = new PBKDF2(MacFactory.getInstance("HMAC-SHA1"));
			HashMap<String, Object> attributes = new HashMap<String, Object>();
			byte[] keyAndIV = new byte[KEY_SIZE + BLOCK_SIZE];					// to store derived key and IV
			byte[] salt 	= new byte[SALT_SIZE];
			byte[] input;
			
			if (cipherText.length < BLOCK_SIZE + SALT_SIZE)
				throw(new RuntimeException("Message too short"));
			if (((cipherText.length - SALT_SIZE) % BLOCK_SIZE) != 0)
				throw(new RuntimeException("Incorrect message size"));
			
			// Separate the salt and the encrypted data before performing decryption
			copyBytes(cipherText, salt, 0, SALT_SIZE, 0);
			input = new byte[cipherText.length - SALT_SIZE];
			copyBytes(cipherText, input, SALT_SIZE, input.length, 0);
					
			attributes.put(IPBE.ITERATION_COUNT, new Integer(PBKDF2_ITERATIONS));		// number of iterations to do 
			attributes.put(IPBE.PASSWORD, password);			// the password to use
			attributes.put(IPBE.SALT, salt);							// the salt bytes
				
			pbkdf2.init(attributes);
			pbkdf2.nextBytes(keyAndIV, 0, keyAndIV.length);			
			
			byte[] key = new byte[KEY_SIZE];
			byte[] IV = new byte[BLOCK_SIZE];
			copyBytes(keyAndIV, key, 0, KEY_SIZE, 0);
			copyBytes(keyAndIV, IV, KEY_SIZE, BLOCK_SIZE, 0);
						
			byte[] decrypted = new byte[input.length];
			TripleDES.adjustParity(key, 0);
			IMode cipher = ModeFactory.getInstance("cbc", "desede", BLOCK_SIZE);
			
			attributes.clear();
			attributes.put(IMode.IV, IV);			// Initialisation Vector     
			attributes.put(IMode.KEY_MATERIAL, key);      // A byte array of the key
			attributes.put(IMode.STATE, new Integer(IMode.DECRYPTION)); 
			cipher.init(attributes);
					
			for (int i = 0; i < decrypted.length; i+=BLOCK_SIZE)				
				cipher.update(input, i, decrypted, i);
			
			// Skip the random padding up to and including the first zero byte
			int i; int start = 0; int newSize = decrypted.length;
			for (i=0; i<decrypted.length; ++i)
			{
				if (decrypted[i] == 0)
				{
					start = i+1;
					newSize -= (i+1);
					break;					
				}
			}
			
			result = new byte[newSize];
			
			copyBytes(decrypted, result, start, newSize, 0);
			
			return result;
		} catch (Exception e) {
			log.error("Encryption failed - " + e.getMessage());
		}						
		
		return result;
	}
}
