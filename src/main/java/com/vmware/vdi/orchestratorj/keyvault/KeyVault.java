package com.vmware.vdi.orchestratorj.keyvault;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Map;

/**
 * Interface for secure key storage.
 *
 * Implementations of this class are used to store and retrieve data that needs
 * to remain secret. Data is stored in named entries, keys and key pairs, and
 * certificates with their private keys are held in keystores.
 */
public interface KeyVault
{
	/**
	 * Initialise the vault.
	 *
	 * @param forceRekey
	 *
	 * @return true on success, false on failure
	 */
	boolean init(boolean forceRekey);

	/**
	 * Clear the vault.
	 */
	int clear();

	/**
	 * Close and finish with the vault.
	 */
	void finish();

	/**
	 * Initialise the vault with user data.
	 *
	 * @param masterKey key used to protect the vault
	 */
	int addMaster(String masterKey);

	/**
	 * Derive a key and add it to the vault.
	 *
	 * @param keyName
	 * @param baseKeyName
	 * @param context
	 *
	 * @throws KeyVaultException
	 */
	int deriveKey(String keyName, String baseKeyName, final String context) throws KeyVaultException;

	/**
	 * Test for existence of a key.
	 *
	 * @param baseName
	 *
	 * @return true if the key exists, false otherwise
	 */
	boolean exists(final KeyName baseName);

	/**
	 * Store data in the vault.
	 *
	 * @param data
	 * @param keyName
	 * @param encipherName
	 *
	 * @throws KeyVaultException
	 */
	int putData(final byte[] data, final String keyName, final String encipherName) throws KeyVaultException;

	/**
	 * Store data in the vault, using the given transform.
	 *
	 * @param data
	 * @param keyName
	 * @param encipherName
	 * @param transform
	 *
	 * @throws KeyVaultException
	 */
	int putData(final byte[] data, final String keyName, final String encipherName, final KeyVaultTransform transform) throws KeyVaultException;

	/**
	 * Decipher data using a key name.
	 *
	 * @param keyName
	 * @param data
	 *
	 * @throws KeyVaultException
	 */
	byte[] decipher(KeyName keyName, byte[] data) throws KeyVaultException;

	/**
	 * Decipher data using a key name and transform specification.
	 *
	 * @param keyName
	 * @param transform
	 * @param data
	 *
	 * @throws KeyVaultException
	 */
	byte[] decipher(KeyName keyName, KeyVaultTransform transform, byte[] data) throws KeyVaultException;

	/**
	 * Encipher data using a key name.
	 *
	 * @param keyName
	 * @param data
	 *
	 * @throws KeyVaultException
	 */
	byte[] encipher(String keyName, byte[] data) throws KeyVaultException;

	/**
	 * Encipher data using a key name and transform specification.
	 *
	 * @param keyName
	 * @param transform
	 * @param data
	 *
	 * @throws KeyVaultException
	 */
	byte[] encipher(String keyName, KeyVaultTransform transform, byte[] data) throws KeyVaultException;

	/**
	 * Retrieve the data associated with a key name.
	 *
	 * @param keyName
	 * @param bDecrypt
	 *
	 * @throws KeyVaultException
	 */
	byte[] getData(final KeyName keyName, boolean bDecrypt) throws KeyVaultException;

	/**
	 * Remove the specified key name from the vault.
	 *
	 * @param keyName
	 */
	int removeData(String keyName);

	/**
	 * Gets the certificate chain for a given alias in the SSL keystore.
	 *
	 * @param alias
	 *
	 * @throws KeyVaultException
	 */
	Certificate[] getCertificateChain(String alias) throws KeyVaultException;

	/**
	 * Gets the certificate chain for a given alias in the SSL keystore.
	 *
	 * @param alias
	 * @param storeType
	 *
	 * @throws KeyVaultException
	 */
	Certificate[] getCertificateChain(String alias, String storeType) throws KeyVaultException;

	/**
	 * Returns the certificate counts of a keystore.
	 *
	 * @param storeType
	 *
	 * @throws KeyVaultException
	 */
	CertificateStoreCounts getCertificateCounts(String storeType) throws KeyVaultException;

	/**
	 * Gets the private key for a given alias in the SSL keystore.
	 *
	 * @param alias
	 *
	 * @throws KeyVaultException
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableKeyException
	 */
	PrivateKey getCertificateKey(String alias) throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException;

	/**
	 * Gets the private key for a given alias in the SSL keystore.
	 *
	 * @param alias
	 * @param storeType
	 *
	 * @throws KeyVaultException
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableKeyException
	 */
	PrivateKey getCertificateKey(String alias, String storeType) throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException;

	/**
	 * Returns the most recent version of the provided key name.
	 *
	 * @param pattern
	 */
	int latest(String pattern);

	/**
	 * Returns a list of all keys matching the pattern.
	 *
	 * @param pattern
	 */
	String[] list(String pattern);

	/**
	 * Generate a self-signed certificate and register it in the keystore.
	 *
	 * @param subject
	 * @param bits
	 * @param days
	 * @param alias
	 *
	 * @throws KeyVaultException
	 */
	boolean addSelfSignedCertificate(String subject, int bits, int days, String alias) throws KeyVaultException;

	/**
	 * Variant that also takes a storeType, like the storeType overloads of getCertificateChain and
	 * getCertificateKey.
	 */
	boolean addSelfSignedCertificate(String subject, int bits, int days, String alias, String storeType) throws KeyVaultException;

	/**
	 * Remove the key entries matching a key name.
	 *
	 * @param keyName
	 *
	 * @throws KeyVaultException
	 */
	int removeKey(String keyName) throws KeyVaultException;

	/**
	 * Reports its outcome as an int like the other add methods, and can also throw
	 * KeyVaultException.
	 */
	int addContext(int length, String context) throws KeyVaultException;

	/**
	 * Create a key.
	 *
	 * @param length
	 * @param keyName
	 *
	 * @throws KeyVaultException
	 */
	int addKey(int length, String keyName) throws KeyVaultException;

	/**
	 * Variant of addKey that names the key that enciphers it and says whether it persists. The
	 * two-argument form takes neither.
	 */
	int addKey(int length, String keyName, String encipherName, boolean persist) throws KeyVaultException;

	/**
	 * Create an asymmetric keypair.
	 *
	 * @param length
	 * @param keyName
	 *
	 * @throws KeyVaultException
	 */
	int addKeyPair(int length, String keyName) throws KeyVaultException;

	/**
	 * Variant of addKeyPair that names the key that enciphers it and says whether it persists.
	 * The two-argument form takes neither.
	 */
	int addKeyPair(int length, String keyName, String encipherName, boolean persist) throws KeyVaultException;

	/**
	 * Get information about the specified key.
	 *
	 * @param keyName
	 */
	Map<String, String> info(KeyName keyName) throws Exception;
}
