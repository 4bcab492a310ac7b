/*
 * Exercises NativeKeyVault against a live vault: key generations and listing, enciphering with and
 * without a KeyVaultTransform, stored data items, a self-signed certificate, and the text of
 * failed replies. It also checks KeyVaultTransform parsing and KeyVaultBinaryUtils blob decoding,
 * which need no vault. Every test uses the instance field vault. Only lifecycleAndKeys calls init,
 * clear and finish.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class NativeKeyVaultTest
{
	private final NativeKeyVault vault = new NativeKeyVault();
	/**
	 * 32 bytes, which is exactly two 16-byte AES blocks.
	 */
	private final byte[] data = "thirty-two bytes of secret data!".getBytes();

	@Test
	public void lifecycleAndKeys() throws Exception
	{
		assertTrue(vault.init(false));
		// Each add returns the generation it created. The first k1 is 1, a second add of the same
		// name gives 2, and latest then reports 2.
		assertEquals(1, vault.addMaster("pw"));
		assertEquals(1, vault.addKey(256, "k1"));
		assertEquals(2, vault.addKey(256, "k1"));
		assertEquals(2, vault.latest("k1"));
		KeyName first = new KeyName("k1");
		// Setting gen to 1 names the older generation explicitly. A KeyName left at gen 0 means
		// the latest.
		first.gen = 1;
		assertTrue(vault.exists(first));
		assertTrue(vault.exists(new KeyName("k1")));
		assertFalse(vault.exists(new KeyName("k9")));
		// A name with no entries has latest generation 0.
		assertEquals(0, vault.latest("k9"));
		List<String> names = Arrays.asList(vault.list(null));
		// The list shows each generation separately, as name#gen.
		assertTrue(names.containsAll(Arrays.asList("k1#1", "k1#2")));
		assertEquals("256", vault.info(new KeyName("k1")).get("keyLength"));
		assertEquals(1, vault.addContext(128, "ctx1"));
		assertEquals(1, vault.deriveKey("op1", "k1", "ctx"));
		assertTrue(vault.exists(new KeyName("op1")));

		// Clear returns the number of entries removed. That is the names listed earlier plus the
		// two added after the listing, ctx1 and op1.
		assertEquals(names.size() + 2, vault.clear());
		// A cleared vault lists as a single empty name rather than an empty array.
		assertArrayEquals(new String[] { "" }, vault.list(null));
		vault.finish();
	}

	@Test
	public void encipherAndDecipher() throws Exception
	{
		vault.addKey(256, "k1");
		// With no transform given, the vault chooses the cipher settings for both calls.
		assertArrayEquals(data, vault.decipher(new KeyName("k1"), vault.encipher("k1", data)));
		// An explicit CBC transform with a 16-byte IV and no salt.
		KeyVaultTransform transform = new KeyVaultTransform("AES/CBC/PKCS5Padding", new byte[16], null);
		byte[] cipher = vault.encipher("k1", transform, data);
		assertArrayEquals(data, vault.decipher(new KeyName("k1"), transform, cipher));
		// the transform's IV is used, so another IV does not give the data back
		byte[] otherIV = new byte[16];
		otherIV[0] = 1;
		assertFalse(Arrays.equals(data, vault.decipher(new KeyName("k1"), new KeyVaultTransform("AES/CBC/PKCS5Padding", otherIV, null), cipher)));

		vault.addKeyPair(2048, "rsa1");
		// The same calls work for a key pair made by addKeyPair, with or without an RSA transform.
		assertArrayEquals(data, vault.decipher(new KeyName("rsa1"), vault.encipher("rsa1", data)));
		KeyVaultTransform rsa = new KeyVaultTransform("RSA");
		assertArrayEquals(data, vault.decipher(new KeyName("rsa1"), rsa, vault.encipher("rsa1", rsa, data)));
		// removeKey returns 1 for the single entry removed.
		assertEquals(1, vault.removeKey("rsa1"));
		assertFalse(vault.exists(new KeyName("rsa1")));
	}

	@Test
	public void failedRepliesBecomeKeyVaultExceptionsOrLoggedDefaults() throws Exception
	{
		try
		{
			vault.decipher(new KeyName("nokey"), data);
			fail("unknown key deciphered");
		}
		catch (KeyVaultException e)
		{
			// The message starts with the operation name and the vault's error text, and carries
			// the error code in hex, in the form PropertyBag.formatError produces.
			assertTrue(e.getMessage(), e.getMessage().startsWith("decipher: No entry nokey"));
			assertTrue(e.getMessage(), e.getMessage().contains("0x80090011"));
		}
		try
		{
			vault.removeKey("nokey");
			fail("unknown key removed");
		}
		catch (KeyVaultException e)
		{
			assertTrue(e.getMessage().startsWith("remove key: "));
		}
		// Unlike removeKey, removeData of a missing reference returns 0 rather than throwing.
		assertEquals(0, vault.removeData("nokey"));
		try
		{
			vault.info(new KeyName("nokey"));
			fail("unknown key described");
		}
		catch (KeyVaultException e)
		{
			assertTrue(e.getMessage().startsWith("info: "));
		}
	}

	@Test
	public void putDataFillsTheTransformAndGetDataReadsItBack() throws Exception
	{
		vault.addKey(128, "k2");
		KeyVaultTransform transform = new KeyVaultTransform("AES");
		// putData writes the IV and salt it used into the given transform: 16 bytes of IV and 8 of
		// salt.
		assertEquals(1, vault.putData(data, "ref1", "k2", transform));
		assertEquals(16, transform.getIV().length);
		assertEquals(8, transform.getSalt().length);
		// true returns the deciphered data and false the stored bytes. Those are also 32 long,
		// because the default AES spec uses NoPadding and 32 bytes fill two blocks.
		assertArrayEquals(data, vault.getData(new KeyName("ref1"), true));
		byte[] stored = vault.getData(new KeyName("ref1"), false);
		assertFalse(Arrays.equals(data, stored));
		assertEquals(data.length, stored.length);
		// a key that enciphers stored data is not removed
		try
		{
			// k2 enciphers the stored item ref1, so removal fails and k2 stays.
			vault.removeKey("k2");
			fail("key with dependents removed");
		}
		catch (KeyVaultException e)
		{
			assertTrue(vault.exists(new KeyName("k2")));
		}
		assertEquals(1, vault.removeData("ref1"));
		try
		{
			vault.getData(new KeyName("ref1"), true);
			fail("removed data read");
		}
		catch (KeyVaultException e)
		{
			assertTrue(e.getMessage().startsWith("get application data: "));
		}
		try
		{
			// putData first reads the length of the named key, and an unknown key fails at that
			// step.
			vault.putData(data, "ref2", "nokey", new KeyVaultTransform("AES"));
			fail("key length of an unknown key");
		}
		catch (KeyVaultException e)
		{
			assertTrue(e.getMessage().startsWith("Failed to get operational key length: "));
		}
	}

	@Test
	public void selfSignedCertificateChainCountsAndKey() throws Exception
	{
		String subject = "CN=host-one.example, O=Calvero, C=GB";
		assertFalse(vault.addSelfSignedCertificate(subject, 2048, 30, "web"));
		assertTrue(vault.addSelfSignedCertificate(subject, 2048, 30, "web"));
		Certificate[] chain = vault.getCertificateChain("web");
		assertEquals(1, chain.length);
		X509Certificate certificate = (X509Certificate) chain[0];
		assertEquals(new X500Principal(subject), certificate.getSubjectX500Principal());
		// The one fresh certificate counts as checked and valid, and none is outside its validity
		// period.
		CertificateStoreCounts counts = vault.getCertificateCounts("web");
		assertEquals(1, counts.checked);
		assertEquals(1, counts.valid);
		assertEquals(0, counts.timeInvalid);
		RSAPrivateKey key = (RSAPrivateKey) vault.getCertificateKey("web");
		// Matching moduli show that the private key belongs to the certificate's public key.
		assertEquals(((java.security.interfaces.RSAPublicKey) certificate.getPublicKey()).getModulus(), key.getModulus());
		try
		{
			vault.getCertificateKey("nosuch");
			fail("unknown certificate key");
		}
		catch (KeyVaultException e)
		{
			assertTrue(e.getMessage().startsWith("get certificate private key: "));
		}
		try
		{
			// The two-argument form also names the store to look in.
			vault.getCertificateChain("nosuch", "MY");
			fail("unknown certificate chain");
		}
		catch (KeyVaultException e)
		{
			assertTrue(e.getMessage().startsWith("get certificate chain: "));
		}
	}

	@Test
	public void transformSpecsDefaultsAndBags() throws Exception
	{
		// toSpec upper-cases the parts and fills defaults. AES gets CBC and NoPadding, RSA gets
		// ECB and PKCS5Padding, and a mode or padding that is given is kept.
		assertEquals("AES/CBC/NoPadding", new KeyVaultTransform("aes").toSpec());
		assertEquals("RSA/ECB/PKCS5Padding", new KeyVaultTransform("RSA").toSpec());
		assertEquals("AES/OFB/ZeroPadding", new KeyVaultTransform("AES/ofb/zeropadding").toSpec());
		// Rejected: null, DES, an unknown mode, and more than three parts.
		for (String bad : new String[] { null, "DES", "AES/XYZ", "AES/CBC/x/y" })
		{
			try
			{
				new KeyVaultTransform(bad);
				fail("accepted " + bad);
			}
			catch (KeyVaultException e)
			{
				// expected
			}
		}
		// An empty IV and a null salt add no entries at all.
		assertEquals("{}", new KeyVaultTransform("AES", new byte[0], null).toPropertyBag().toStringMap(false).toString());
		// With textOnly, just the mode and padding entries show. RSA's defaults are held there as
		// numbers.
		assertEquals("{KP_MODE=2, KP_PADDING=1}", new KeyVaultTransform("RSA").toPropertyBag().toStringMap(true).toString());
		// The IV travels as the binary entry KP_IV.
		assertArrayEquals(new byte[] { 5 }, new KeyVaultTransform("AES", new byte[] { 5 }, null).toPropertyBag().getBinary("KP_IV"));
	}

	@Test
	public void privateKeyBlobChecks() throws Exception
	{
		assertNull(KeyVaultBinaryUtils.bytesToPrivateKey(null));
		// Null in every case: 16 bytes is only the header, and 642 has an unknown magic. 643 has
		// an unaccepted bit length, and 644 is one byte short of the 1172 that 642 uses.
		assertNull(KeyVaultBinaryUtils.bytesToPrivateKey(blob(0x32415352, 2048, 16)));
		assertNull(KeyVaultBinaryUtils.bytesToPrivateKey(blob(0x12345678, 2048, 1172)));
		assertNull(KeyVaultBinaryUtils.bytesToPrivateKey(blob(0x32415352, 512, 20 + 9 * 32)));
		assertNull(KeyVaultBinaryUtils.bytesToPrivateKey(blob(0x32415352, 2048, 1171)));
		// With the second magic, 1056 bits is refused, and 335 bytes is one short of the 336 that
		// the working DSA blob below uses.
		assertNull(KeyVaultBinaryUtils.bytesToPrivateKey(blob(0x32535344, 1056, 336)));
		assertNull(KeyVaultBinaryUtils.bytesToPrivateKey(blob(0x32535344, 1024, 335)));
		// DSA: p, q, g and x at their offsets, each least significant byte first
		java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("DSA");
		// The field offsets follow from the sizes: the 16-byte header, then p of 128 bytes to 144,
		// q of 20 bytes to 164, g of 128 bytes to 292, and x of 20 bytes.
		generator.initialize(1024);
		java.security.interfaces.DSAPrivateKey dsa = (java.security.interfaces.DSAPrivateKey) generator.generateKeyPair().getPrivate();
		ByteBuffer buffer = blob(0x32535344, 1024, 336);
		put(buffer, 16, dsa.getParams().getP(), 128);
		put(buffer, 144, dsa.getParams().getQ(), 20);
		put(buffer, 164, dsa.getParams().getG(), 128);
		put(buffer, 292, dsa.getX(), 20);
		java.security.interfaces.DSAPrivateKey decoded = (java.security.interfaces.DSAPrivateKey) KeyVaultBinaryUtils.bytesToPrivateKey(buffer);
		assertEquals(dsa.getX(), decoded.getX());
		assertEquals(dsa.getParams().getG(), decoded.getParams().getG());
		// Two bytes cannot hold the leading int. An int of 1 with nothing after it also gives
		// null.
		assertNull(KeyVaultBinaryUtils.bytesToCertificateChain(ByteBuffer.allocate(2)));
		assertNull(KeyVaultBinaryUtils.bytesToCertificateChain(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, 1)));
	}

	private static ByteBuffer blob(int magic, int bits, int size)
	{
		// Native order, so the header ints and put's byte placement follow the platform.
		ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
		// Shorter buffers get no header, so the too-short case stays all zero.
		if (size >= 16)
		{
			buffer.putInt(8, magic).putInt(12, bits);
		}
		return buffer;
	}

	private static void put(ByteBuffer buffer, int offset, java.math.BigInteger number, int size)
	{
		// toByteArray is big-endian, so reading it from its last byte gives the least significant
		// byte first. On a big-endian buffer the index runs back from the field's end instead.
		byte[] bigEndian = number.toByteArray();
		// Bytes beyond size are dropped. A 1024-bit p with its top bit set gives 129 bytes, the
		// first being the sign zero, and only the low 128 are copied.
		for (int i = 0; i < size && i < bigEndian.length; i++)
		{
			int index = ByteOrder.BIG_ENDIAN.equals(buffer.order()) ? offset + size - 1 - i : offset + i;
			buffer.put(index, bigEndian[bigEndian.length - 1 - i]);
		}
	}
}
