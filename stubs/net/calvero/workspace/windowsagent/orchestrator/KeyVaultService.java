/*
 * Stand-in for the agent framework's native KeyVault service, which is absent here: a small
 * in-memory key vault that answers the messages NativeKeyVault sends, with JDK crypto (AES keys,
 * RSA key pairs) and BouncyCastle for self-signed certificates. Nothing is kept past the process.
 */
package net.calvero.workspace.windowsagent.orchestrator;

import com.vmware.vdi.orchestratorj.keyvault.KeyVaultBinaryUtils;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class KeyVaultService implements MessageHandler.Service {

	/** No such key, data item or certificate. */
	static final int NTE_NOT_FOUND = 0x80090011;
	/** A request that failed. */
	static final int NTE_FAIL = 0x80090020;

	private static final String DEFAULT_STORE = "MY";
	/** Cipher modes by KP_MODE value. */
	private static final String[] MODES = { null, "CBC", "ECB", "OFB", "CFB" };
	/** Cipher paddings by KP_PADDING value. */
	private static final String[] PADDINGS = { "NoPadding", "PKCS5Padding" };
	private static final int AES_BLOCK_SIZE = 16;

	/** One generation of a named entry: an AES key, an RSA key pair or a data item. */
	private static class Entry {
		SecretKey key;
		KeyPair pair;
		int bits;
		/** A data item's enciphered bytes, and the key and transform they are enciphered with. */
		byte[] data;
		String encipherName;
		int encipherGen;
		PropertyBag transform;
	}

	private static class StoredCertificate {
		X509Certificate certificate;
		PrivateKey key;
	}

	/** The generations of each name, generation n at index n - 1. */
	private final Map<String, List<Entry>> entries = new LinkedHashMap<String, List<Entry>>();
	private final Map<String, StoredCertificate> certificates = new HashMap<String, StoredCertificate>();
	private final SecureRandom random = new SecureRandom();

	public synchronized int handle(String msgName, PropertyBag in, PropertyBag out, ByteBuffer inBin, binaryResp outBin) {
		String name = in.get("name", null);
		int gen = in.getInt("gen", 0);
		try {
			switch (msgName) {
			case "init":
			case "finish":
				return 0;
			case "clear": {
				int count = 0;
				for (List<Entry> generations : entries.values()) {
					count += generations.size();
				}
				entries.clear();
				out.addInt("count", count);
				return 0;
			}
			case "addMaster": {
				// The master key is derived from the password, which comes as the name
				byte[] salt = new byte[16];
				random.nextBytes(salt);
				PBEKeySpec spec = new PBEKeySpec(name.toCharArray(), salt, 10000, 256);
				Entry master = new Entry();
				master.key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
						.generateSecret(spec).getEncoded(), "AES");
				master.bits = 256;
				return add(out, "master key", master);
			}
			case "addContext":
			case "addKey": {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				Entry key = new Entry();
				key.bits = in.getInt("length", 0);
				generator.init(key.bits, random);
				key.key = generator.generateKey();
				return add(out, name, key);
			}
			case "addKeyPair": {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				Entry pair = new Entry();
				pair.bits = in.getInt("length", 0);
				generator.initialize(pair.bits, random);
				pair.pair = generator.generateKeyPair();
				return add(out, name, pair);
			}
			case "deriveKey": {
				// The new key is an HMAC of the context under the base key, cut to its length
				Entry base = find(in.get("deriveFromKey", null), 0);
				Mac mac = Mac.getInstance("HmacSHA256");
				mac.init(base.key);
				byte[] context = in.get("context", "").getBytes(StandardCharsets.UTF_8);
				Entry derived = new Entry();
				derived.bits = base.bits;
				derived.key = new SecretKeySpec(Arrays.copyOf(mac.doFinal(context), base.bits / 8), "AES");
				return add(out, name, derived);
			}
			case "exist":
				find(name, gen);
				return 0;
			case "latest":
				out.addInt("gen", generations(name).size());
				return 0;
			case "list": {
				// The name, when given, is a prefix of the names listed
				List<String> names = new ArrayList<String>();
				for (Map.Entry<String, List<Entry>> named : entries.entrySet()) {
					if (name == null || named.getKey().startsWith(name)) {
						for (int g = 1; g <= named.getValue().size(); g++) {
							names.add(named.getKey() + "#" + g);
						}
					}
				}
				out.add("names", String.join(", ", names));
				out.addInt("count", names.size());
				return 0;
			}
			case "info": {
				Entry entry = find(name, gen);
				out.add("name", name);
				out.add("type", entry.pair != null ? "keyPair" : entry.key != null ? "key" : "data");
				out.addInt("keyLength", entry.bits);
				return 0;
			}
			case "encipher":
				outBin.bin = KeyVaultBinaryUtils.getDirectByteBuffer(
						crypt(Cipher.ENCRYPT_MODE, find(name, 0), in.getBag("transform"), bytes(inBin)));
				return 0;
			case "decipher":
				outBin.bin = KeyVaultBinaryUtils.getDirectByteBuffer(
						crypt(Cipher.DECRYPT_MODE, find(name, gen), in.getBag("transform"), bytes(inBin)));
				return 0;
			case "putData": {
				Entry item = new Entry();
				item.encipherName = in.get("encipherName", null);
				item.encipherGen = generations(item.encipherName).size();
				item.transform = in.getBag("transform");
				item.data = crypt(Cipher.ENCRYPT_MODE, find(item.encipherName, item.encipherGen), item.transform, bytes(inBin));
				return add(out, name, item);
			}
			case "getData": {
				Entry item = find(name, gen);
				if (item.data == null) {
					throw new NoSuchElementException(name + " holds no data");
				}
				byte[] data = item.data;
				if (Boolean.parseBoolean(in.get("decipher", null))) {
					data = crypt(Cipher.DECRYPT_MODE, find(item.encipherName, item.encipherGen), item.transform, data);
				}
				outBin.bin = KeyVaultBinaryUtils.getDirectByteBuffer(data);
				return 0;
			}
			case "remove": {
				List<Entry> removed = generations(name);
				if (Boolean.parseBoolean(in.get("checkDependents", null))) {
					for (List<Entry> generations : entries.values()) {
						for (Entry entry : generations) {
							if (name.equals(entry.encipherName)) {
								throw new IllegalStateException(name + " enciphers stored data");
							}
						}
					}
				}
				entries.remove(name);
				out.addInt("count", removed.size());
				return 0;
			}
			case "AddSelfSignedCertificate": {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(in.getInt("keyLength", 0), random);
				KeyPair pair = generator.generateKeyPair();
				X500Principal subject = new X500Principal(name);
				Date from = new Date();
				Date to = new Date(from.getTime() + in.getInt("lifeTime", 0) * 86400000L);
				X509CertificateHolder holder = new JcaX509v3CertificateBuilder(subject,
						BigInteger.valueOf(from.getTime()), from, to, subject, pair.getPublic())
						.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()));
				StoredCertificate stored = new StoredCertificate();
				stored.certificate = new JcaX509CertificateConverter().getCertificate(holder);
				stored.key = pair.getPrivate();
				boolean overwritten = certificates.put(certificateName(in), stored) != null;
				out.add("actionPerformed", overwritten ? "OverWritten" : "Added");
				return 0;
			}
			case "getCertificateChain": {
				if (Boolean.parseBoolean(in.get("countOnly", null))) {
					StoredCertificate stored = certificates.get(certificateName(in));
					Date now = new Date();
					int checked = (stored == null) ? 0 : 1;
					int valid = (stored != null && !now.before(stored.certificate.getNotBefore())
							&& !now.after(stored.certificate.getNotAfter())) ? 1 : 0;
					out.addInt("certsChecked", checked);
					out.addInt("certsValid", valid);
					out.addInt("certsTimeInvalid", checked - valid);
					return 0;
				}
				// The chain: a count, then each certificate's length and DER bytes
				byte[] der = certificate(in).certificate.getEncoded();
				ByteBuffer chain = ByteBuffer.allocateDirect(8 + der.length).order(ByteOrder.nativeOrder());
				chain.putInt(1).putInt(der.length).put(der);
				outBin.bin = chain;
				return 0;
			}
			case "getCertificateKey": {
				// A PRIVATEKEYBLOB: BLOBHEADER, RSAPUBKEY, then the key's numbers
				RSAPrivateCrtKey key = (RSAPrivateCrtKey) certificate(in).key;
				int bits = key.getModulus().bitLength();
				int half = bits / 16;
				ByteBuffer blob = ByteBuffer.allocateDirect(20 + 9 * half).order(ByteOrder.nativeOrder());
				blob.put((byte) 7).put((byte) 2).putShort((short) 0).putInt(0xa400);
				blob.putInt(0x32415352).putInt(bits).putInt(key.getPublicExponent().intValue());
				putNumber(blob, key.getModulus(), 2 * half);
				putNumber(blob, key.getPrimeP(), half);
				putNumber(blob, key.getPrimeQ(), half);
				putNumber(blob, key.getPrimeExponentP(), half);
				putNumber(blob, key.getPrimeExponentQ(), half);
				putNumber(blob, key.getCrtCoefficient(), half);
				putNumber(blob, key.getPrivateExponent(), 2 * half);
				outBin.bin = blob;
				return 0;
			}
			default:
				return MessageHandler.fail(out, NTE_FAIL, "Unknown message " + msgName);
			}
		} catch (NoSuchElementException e) {
			return MessageHandler.fail(out, NTE_NOT_FOUND, e.getMessage());
		} catch (Exception e) {
			return MessageHandler.fail(out, NTE_FAIL, msgName + " failed: " + e);
		}
	}

	private int add(PropertyBag out, String name, Entry entry) {
		List<Entry> generations = entries.computeIfAbsent(name, n -> new ArrayList<Entry>());
		generations.add(entry);
		out.addInt("gen", generations.size());
		return 0;
	}

	private List<Entry> generations(String name) {
		List<Entry> generations = entries.get(name);
		if (generations == null) {
			throw new NoSuchElementException("No entry " + name);
		}
		return generations;
	}

	/**
	 * @param gen
	 *            the generation, 0 for the latest
	 */
	private Entry find(String name, int gen) {
		List<Entry> generations = generations(name);
		if (gen < 0 || gen > generations.size()) {
			throw new NoSuchElementException("No entry " + name + "#" + gen);
		}
		return generations.get((gen == 0 ? generations.size() : gen) - 1);
	}

	private static String certificateName(PropertyBag in) {
		return in.get("storeName", DEFAULT_STORE) + "\\" + in.get("friendlyName", null);
	}

	private StoredCertificate certificate(PropertyBag in) {
		StoredCertificate stored = certificates.get(certificateName(in));
		if (stored == null) {
			throw new NoSuchElementException("No certificate " + certificateName(in));
		}
		return stored;
	}

	private static byte[] bytes(ByteBuffer buffer) {
		byte[] result = new byte[buffer.remaining()];
		buffer.duplicate().get(result);
		return result;
	}

	/**
	 * Enciphers or deciphers with a key or key pair. A transform gives the mode (KP_MODE, CBC
	 * when absent), padding (KP_PADDING, none when absent) and IV (KP_IV). Without a transform, a
	 * key uses CBC with PKCS5 padding and a key pair PKCS1 padding; without an IV, a random one
	 * is sent ahead of the ciphertext.
	 */
	private byte[] crypt(int opmode, Entry entry, PropertyBag transform, byte[] input) throws GeneralSecurityException {
		int padding = (transform == null) ? 1 : transform.getInt("KP_PADDING", 0);
		if (entry.pair != null) {
			Cipher cipher = Cipher.getInstance("RSA/ECB/" + (padding == 1 ? "PKCS1Padding" : PADDINGS[padding]));
			cipher.init(opmode, opmode == Cipher.ENCRYPT_MODE ? entry.pair.getPublic() : entry.pair.getPrivate());
			return cipher.doFinal(input);
		}
		String mode = MODES[(transform == null) ? 1 : transform.getInt("KP_MODE", 1)];
		byte[] iv = (transform == null) ? null : transform.getBinary("KP_IV");
		Cipher cipher = Cipher.getInstance("AES/" + mode + "/" + PADDINGS[padding]);
		if ("ECB".equals(mode)) {
			cipher.init(opmode, entry.key);
			return cipher.doFinal(input);
		}
		if (iv != null) {
			// As for the native vault, the IV is the first block of KP_IV
			cipher.init(opmode, entry.key, new IvParameterSpec(iv, 0, AES_BLOCK_SIZE));
			return cipher.doFinal(input);
		}
		if (opmode == Cipher.DECRYPT_MODE) {
			cipher.init(opmode, entry.key, new IvParameterSpec(input, 0, AES_BLOCK_SIZE));
			return cipher.doFinal(input, AES_BLOCK_SIZE, input.length - AES_BLOCK_SIZE);
		}
		iv = new byte[AES_BLOCK_SIZE];
		random.nextBytes(iv);
		cipher.init(opmode, entry.key, new IvParameterSpec(iv));
		byte[] output = Arrays.copyOf(iv, AES_BLOCK_SIZE + cipher.getOutputSize(input.length));
		int length = cipher.doFinal(input, 0, input.length, output, AES_BLOCK_SIZE);
		return Arrays.copyOf(output, AES_BLOCK_SIZE + length);
	}

	/**
	 * Writes a number into size bytes in the buffer's order, as KeyVaultBinaryUtils reads it.
	 */
	private static void putNumber(ByteBuffer buffer, BigInteger number, int size) {
		byte[] bigEndian = number.toByteArray();
		int start = buffer.position();
		for (int i = 0; i < size; i++) {
			// the i-th least significant byte
			byte value = (i < bigEndian.length) ? bigEndian[bigEndian.length - 1 - i] : 0;
			buffer.put(ByteOrder.BIG_ENDIAN.equals(buffer.order()) ? start + size - 1 - i : start + i, value);
		}
		buffer.position(start + size);
	}
}
