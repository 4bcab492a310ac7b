/*
 * Turns binary blobs into Java security objects: a count-and-length prefixed list of encoded X.509
 * certificates becomes a Certificate array, and a key blob chosen by its magic value becomes an
 * RSA or DSA PrivateKey. Both parsers read the caller's ByteBuffer in native byte order and use
 * createBigInteger to turn integer fields into unsigned BigInteger values. Bad input is logged and
 * answered with null rather than an exception. The remaining helpers copy a binaryResp's buffer
 * out to a byte array before freeing it, and wrap a byte array in a direct buffer that is ready
 * for reading.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;

import net.calvero.workspace.windowsagent.orchestrator.binaryResp;

import org.apache.log4j.Logger;

public class KeyVaultBinaryUtils
{
	private static final Logger log = Logger.getLogger(KeyVaultBinaryUtils.class);

	/** PRIVATEKEYBLOB magic values ("RSA2" and "DSS2"). */
	private enum BlobAlgorithm
	{
		RSA(0x32415352),
		DSS(0x32535344);

		private int magic;

		private BlobAlgorithm(int magic)
		{
			this.magic = magic;
		}

		/**
		 * Searches the two constants in order. An unknown value throws IllegalArgumentException,
		 * which bytesToPrivateKey catches and turns into a null result.
		 */
		public static BlobAlgorithm fromMagic(int magic)
		{
			BlobAlgorithm result = null;
			for (BlobAlgorithm b : BlobAlgorithm.values())
			{
				if (b.magic == magic)
				{
					result = b;
					break;
				}
			}
			if (result == null)
			{
				throw new IllegalArgumentException("Bad magic");
			}
			return result;
		}
	}

	/**
	 * Expects a native-order int count, then, for each certificate, a native-order int length
	 * followed by that many encoded bytes. Example: count 2, length 900 with 900 bytes, then
	 * length 1100 with 1100 bytes, is a 2008-byte buffer. A short read, a factory failure or a
	 * decode failure returns null rather than a partial array. The caller's buffer has its byte
	 * order and position changed.
	 */
	public static Certificate[] bytesToCertificateChain(ByteBuffer buff)
	{
		if (buff == null)
		{
			log.error("Failed to locate binary data for certificate chain");
			return null;
		}
		buff.order(ByteOrder.nativeOrder());
		// Rewinding makes parsing start at index 0, whatever position the caller left the buffer
		// at.
		buff.rewind();
		int size = buff.remaining();
		if (log.isTraceEnabled())
		{
			log.trace("SSL certificate chain buffer is " + size + " bytes");
		}
		int certCount;
		try
		{
			certCount = buff.getInt();
		}
		catch (BufferUnderflowException e)
		{
			log.error("SSL certificate chain buffer is too short at " + size + " bytes");
			return null;
		}
		if (log.isTraceEnabled())
		{
			log.trace("SSL certificate chain contains " + certCount + " certs");
		}
		// All slices are copied out before any decoding starts, so a truncated buffer is detected
		// without building any certificate.
		byte[][] certs = new byte[certCount][];
		for (int i = 0; i < certCount; ++i)
		{
			int certLength;
			try
			{
				certLength = buff.getInt();
			}
			catch (BufferUnderflowException e)
			{
				log.error("SSL certificate chain buffer is too short at " + size + " bytes");
				return null;
			}
			if (log.isTraceEnabled())
			{
				log.trace("SSL certificate " + i + " is " + certLength + " bytes");
			}
			certs[i] = new byte[certLength];
			try
			{
				buff.get(certs[i]);
			}
			catch (BufferUnderflowException e)
			{
				log.error("Failed to extract certificate " + i + " from SSL certificate chain: Buffer is too short at " + size + " bytes");
				return null;
			}
		}
		CertificateFactory cf;
		try
		{
			cf = CertificateFactory.getInstance("X.509");
		}
		catch (CertificateException e)
		{
			log.error("Cannot construct x509 certificate factory");
			log.debug("Cannot construct x509 certificate factory", e);
			return null;
		}
		Certificate[] result = new Certificate[certCount];
		for (int i = 0; i < certCount; i++)
		{
			ByteArrayInputStream bIn = new ByteArrayInputStream(certs[i]);
			BufferedInputStream bs = new BufferedInputStream(bIn);
			try
			{
				// Decoding loops until the slice is used up, and result[i] holds the last
				// certificate decoded from it.
				while (bs.available() > 0)
				{
					result[i] = cf.generateCertificate(bs);
					if (log.isTraceEnabled())
					{
						log.trace("Decoded certificate " + i + " :" + result[i].toString());
					}
				}
			}
			catch (CertificateException e)
			{
				log.error("Cannot construct x509 certificate: " + e);
				log.debug("Cannot construct x509 certificate", e);
				return null;
			}
			catch (IOException e)
			{
				log.error("Cannot construct x509 certificate: " + e);
				log.debug("Cannot construct x509 certificate", e);
				return null;
			}
			finally
			{
				try
				{
					bs.close();
				}
				catch (Exception e)
				{
					// Failure to close is ignored
				}
			}
		}

		return result;
	}

	/**
	 * The blob has a 16-byte header whose ints at bytes 8 and 12 are the magic and the bit length,
	 * and the key fields start at byte 16. The expected total size is computed from the bit length
	 * and must match the buffer exactly. Keys under 1024 bits are refused.
	 * NoSuchAlgorithmException from KeyFactory propagates to the caller; other failures are logged
	 * and return null.
	 */
	public static PrivateKey bytesToPrivateKey(ByteBuffer buff) throws NoSuchAlgorithmException
	{
		if (buff == null)
		{
			log.error("Failed to locate binary data for SSL private key");
			return null;
		}
		buff.order(ByteOrder.nativeOrder());
		final int magicOffset = 2 * Integer.SIZE / Byte.SIZE;
		final int bitLengthOffset = 3 * Integer.SIZE / Byte.SIZE;
		final int blobHeaderSize = 2 * Integer.SIZE / Byte.SIZE;
		final int dsaSeedSize = 6 * Integer.SIZE / Byte.SIZE;
		final int dsaSubPrimeLength = 5 * Integer.SIZE / Byte.SIZE;
		final int dsaPrivateExponentLength = 5 * Integer.SIZE / Byte.SIZE;
		final int keyDataOffset = 4 * Integer.SIZE / Byte.SIZE;
		final int rsaPublicExponentOffset = 4 * Integer.SIZE / Byte.SIZE;
		final int minimumAllowableBitLength = 1024;
		buff.rewind();
		int size = buff.remaining();
		if (log.isTraceEnabled())
		{
			log.trace("SSL private key buffer is " + size + " bytes");
		}
		// The buffer must extend past the 16-byte header so that the magic at byte 8 and the bit
		// length at byte 12 can both be read.
		if (size <= keyDataOffset)
		{
			log.error("SSL private key buffer is too short at " + size + " bytes");
			return null;
		}
		buff.position(magicOffset);
		int magic = buff.getInt();
		BlobAlgorithm blobAlgorithm;
		try
		{
			blobAlgorithm = BlobAlgorithm.fromMagic(magic);
		}
		catch (IllegalArgumentException e)
		{
			log.error("SSL private key format is incorrect: " + e.getMessage());
			if (log.isDebugEnabled())
			{
				log.debug("PRIVATEKEYBLOB has unhandled magic: " + magic);
			}
			return null;
		}
		switch (blobAlgorithm)
		{
			case DSS:
			{
				int bitLength = buff.getInt();
				if (log.isTraceEnabled())
				{
					log.trace("DSA private key length is " + bitLength + " bits");
				}
				if (bitLength < minimumAllowableBitLength)
				{
					log.error("DSA private key length is too weak at " + bitLength + " bits");
					return null;
				}
				// Requiring a multiple of 64 keeps byteLength whole and in 8-byte steps: 1088
				// passes, 1050 fails.
				if ((bitLength % 64) != 0)
				{
					log.error("DSA private key length at " + bitLength + " bits is not a multiple of 64");
					return null;
				}
				// Worked layout for 1024 bits: p at 16 (128 bytes), q at 144 (20 bytes), g at 164
				// (128 bytes), x at 292 (20 bytes), then 24 trailing bytes. The buffer must
				// therefore be exactly 336 bytes, and the trailing bytes are never read.
				int byteLength = bitLength / 8;
				int primeOffset = keyDataOffset;
				int subPrimeOffset = primeOffset + byteLength;
				int generatorOffset = subPrimeOffset + dsaSubPrimeLength;
				int privateExponentOffset = generatorOffset + byteLength;
				int totalLength = privateExponentOffset + dsaPrivateExponentLength + dsaSeedSize;
				if (size != totalLength)
				{
					log.error("DSA private key buffer at " + size + " bytes" + " is not expected" + " (based on key length, buffer" + " length is expected to be " + totalLength + " bytes)");
					return null;
				}
				// Each field is read from an absolute position, so no read depends on where the
				// previous one stopped.
				buff.position(primeOffset);
				BigInteger primeP;
				try
				{
					primeP = createBigInteger(buff, byteLength);
				}
				catch (BufferUnderflowException e)
				{
					log.error("Failed to extract modulus p from DSA private key");
					return null;
				}
				buff.position(subPrimeOffset);
				BigInteger primeQ;
				try
				{
					// q and x have a fixed size, whatever the key length.
					primeQ = createBigInteger(buff, dsaSubPrimeLength);
				}
				catch (BufferUnderflowException e)
				{
					log.error("Failed to extract prime q from DSA private key");
					return null;
				}
				buff.position(generatorOffset);
				BigInteger generatorG;
				try
				{
					generatorG = createBigInteger(buff, byteLength);
				}
				catch (BufferUnderflowException e)
				{
					log.error("Failed to extract generator g from DSA private key");
					return null;
				}
				buff.position(privateExponentOffset);
				BigInteger privateExponentX;
				try
				{
					privateExponentX = createBigInteger(buff, dsaPrivateExponentLength);
				}
				catch (BufferUnderflowException e)
				{
					log.error("Failed to extract exponent x from DSA private key");
					return null;
				}
				DSAPrivateKeySpec spec = new DSAPrivateKeySpec(privateExponentX, primeP, primeQ, generatorG);
				KeyFactory keyFactory = KeyFactory.getInstance("DSA");
				try
				{
					return keyFactory.generatePrivate(spec);
				}
				catch (InvalidKeySpecException e)
				{
					log.error("Failed to generate a DSA private key from its specification");
					return null;
				}
			}
			// fromMagic only ever returns RSA or DSS, so default adds no extra case here.
			case RSA:
			default:
			{
				int bitLength = buff.getInt();
				if (log.isTraceEnabled())
				{
					log.trace("RSA private key length is " + bitLength + " bits");
				}
				if (bitLength < minimumAllowableBitLength)
				{
					log.error("RSA private key length is too weak at " + bitLength + " bits");
					return null;
				}
				if ((bitLength % 8) != 0)
				{
					log.error("RSA private key length at " + bitLength + " bits is not a multiple of eight");
					return null;
				}
				// Fields are sized in segments of bitLength/16 bytes. For 2048 bits a segment is
				// 128 bytes: the modulus sits at 20 (256 bytes), five 128-byte fields at 276, 404,
				// 532, 660 and 788, and the private exponent at 916 (256 bytes), for a total of
				// 1172 bytes.
				int segmentLength = bitLength / 16;
				int modulusP = rsaPublicExponentOffset + Integer.SIZE / Byte.SIZE;
				int primeP = modulusP + 2 * segmentLength;
				int primeQ = primeP + segmentLength;
				int primeExponentP = primeQ + segmentLength;
				int primeExponentQ = primeExponentP + segmentLength;
				int crtCoefficient = primeExponentQ + segmentLength;
				int privateExponent = crtCoefficient + segmentLength;
				int totalLength = privateExponent + 2 * segmentLength;

				if (size != totalLength)
				{
					log.error("RSA private key buffer at " + size + " bytes" + " is not expected" + " (based on key length, buffer" + " length is expected to be " + totalLength + " bytes)");
					return null;
				}
				// Only the modulus and the private exponent are read, giving a plain (non-CRT) RSA
				// key. The int at 16 and the five single-segment fields are checked only through
				// the total length.
				buff.position(modulusP);
				BigInteger modulus;
				try
				{
					modulus = createBigInteger(buff, 2 * segmentLength);
				}
				catch (BufferUnderflowException e)
				{
					log.error("Failed to extract modulus from RSA private key");
					return null;
				}
				buff.position(privateExponent);
				BigInteger exponent;
				try
				{
					exponent = createBigInteger(buff, 2 * segmentLength);
				}
				catch (BufferUnderflowException e)
				{
					log.error("Failed to extract exponent from RSA private key");
					return null;
				}
				RSAPrivateKeySpec spec = new RSAPrivateKeySpec(modulus, exponent);
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				try
				{
					return keyFactory.generatePrivate(spec);
				}
				catch (InvalidKeySpecException e)
				{
					log.error("Failed to generate an RSA private key from its specification");
					return null;
				}
			}
		}
	}

	/**
	 * Reads size bytes from the current position as an unsigned integer. A big-endian buffer is
	 * copied as it is; any other order is stored back to front, so the little-endian bytes 01 02
	 * give 0x0201 = 513. Signum 1 stops a set top bit from making the value negative. Throws
	 * BufferUnderflowException when fewer than size bytes remain. The temporary copy is zeroed in
	 * finally whether or not the read succeeds.
	 */
	public static BigInteger createBigInteger(ByteBuffer b, int size) throws BufferUnderflowException
	{
		BigInteger result;
		byte[] magnitude = new byte[size];
		try
		{
			if (ByteOrder.BIG_ENDIAN.equals(b.order()))
			{
				log.trace("Copying big-endian data");
				b.get(magnitude);
			}
			else
			{
				log.trace("Converting to big-endian");
				int i = magnitude.length - 1;
				while (i >= 0)
				{
					magnitude[i] = b.get();
					--i;
				}
			}
			result = new BigInteger(1, magnitude);
		}
		finally
		{
			Arrays.fill(magnitude, (byte) 0);
		}
		return result;
	}

	/**
	 * Copies the whole buffer, from index 0, into a new array before calling free, so the returned
	 * bytes stay valid afterwards. Returns null when resp or its buffer is null, and free is still
	 * called for a non-null resp that has no buffer.
	 */
	public static byte[] getBytesFromBinaryResp(binaryResp resp)
	{
		ByteBuffer bin = null;
		byte[] content = null;
		if (resp != null)
		{
			bin = resp.bin;
			if (bin != null)
			{
				bin.rewind();
				content = new byte[bin.remaining()];
				bin.get(content);
			}
			resp.free();
		}
		return content;
	}

	/**
	 * flip sets the position to 0 and the limit to data.length, so the buffer can be read from the
	 * start.
	 */
	public static ByteBuffer getDirectByteBuffer(byte[] data)
	{
		ByteBuffer result = ByteBuffer.allocateDirect(data.length);
		result.put(data);
		result.flip();
		return result;
	}
}
