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
	 * @param useInProcCert
	 *
	 * @return true on success, false on failure
	 */
	boolean init(boolean useInProcCert);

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
	 * @param baseKey
	 * @param purposeString
	 * @param keyName
	 *
	 * @throws KeyVaultException
	 */
	int deriveKey(String baseKey, String purposeString, final String keyName) throws KeyVaultException;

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
	 * @param description
	 *
	 * @throws KeyVaultException
	 */
	int putData(final byte[] data, final String keyName, final String description) throws KeyVaultException;

	/**
	 * Store data in the vault, using the given transform.
	 *
	 * @param data
	 * @param keyName
	 * @param description
	 * @param transform
	 *
	 * @throws KeyVaultException
	 */
	int putData(final byte[] data, final String keyName, final String description, final KeyVaultTransform transform) throws KeyVaultException;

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
	 * @param base64
	 *
	 * @throws KeyVaultException
	 */
	byte[] getData(final KeyName keyName, boolean base64) throws KeyVaultException;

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
	 * @param alias
	 * @param bits
	 * @param days
	 * @param subject
	 *
	 * @throws KeyVaultException
	 */
	boolean addSelfSignedCertificate(String alias, int bits, int days, String subject) throws KeyVaultException;

	/**
	 * Variant that also takes a storeType, like the storeType overloads of getCertificateChain and
	 * getCertificateKey.
	 */
	boolean addSelfSignedCertificate(String alias, int bits, int days, String subject, String storeType) throws KeyVaultException;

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
	int addContext(int inMode, String inContext) throws KeyVaultException;

	/**
	 * Create a key.
	 *
	 * @param generation
	 * @param keyName
	 *
	 * @throws KeyVaultException
	 */
	int addKey(int generation, String keyName) throws KeyVaultException;

	/**
	 * Variant of addKey that names the algorithm and says whether the key may be exported. The
	 * two-argument form takes neither.
	 */
	int addKey(int generation, String keyName, String algorithm, boolean exportable) throws KeyVaultException;

	/**
	 * Create an asymmetric keypair.
	 *
	 * @param generation
	 * @param keyName
	 *
	 * @throws KeyVaultException
	 */
	int addKeyPair(int generation, String keyName) throws KeyVaultException;

	/**
	 * Variant of addKeyPair that names the algorithm and says whether the key pair may be
	 * exported. The two-argument form takes neither.
	 */
	int addKeyPair(int generation, String keyName, String algorithm, boolean exportable) throws KeyVaultException;

	/**
	 * Get information about the specified key.
	 *
	 * @param keyName
	 */
	Map<String, String> info(KeyName keyName) throws Exception;
}
