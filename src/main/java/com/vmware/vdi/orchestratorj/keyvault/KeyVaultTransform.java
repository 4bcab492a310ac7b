/*
 * Parses an algorithm/mode/padding specification such as "AES/CBC/NoPadding" into enum values, and
 * keeps an optional IV and salt alongside them. A missing mode or padding takes a default that
 * depends on the algorithm. toPropertyBag renders the settings as KP_ entries and writes mode and
 * padding only when they differ from CBC and NoPadding. toSpec writes the fully expanded
 * specification back out.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import java.math.BigInteger;
import java.security.SecureRandom;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

public class KeyVaultTransform
{
	public enum EncryptionName
	{
		AES,
		RSA;

		/**
		 * Upper-casing makes the lookup case-insensitive, so "aes" gives AES. Any other name
		 * throws IllegalArgumentException.
		 */
		public static EncryptionName fromString(final String name)
		{
			return valueOf(name.toUpperCase());
		}
	}

	/** The cipher modes. */
	public enum EncryptionMode
	{
		/** Cipher block chaining. */
		CBC(1),
		/** Each fixed-size block is encrypted independently. */
		ECB(2),
		/** Output feedback. */
		OFB(3),
		/** Cipher feedback. */
		CFB(4),
		/** Ciphertext stealing. */
		CTS(5);

		private final int mode;

		private EncryptionMode(int mode)
		{
			this.mode = mode;
		}

		public int asInteger()
		{
			return mode;
		}

		public String asIntegerString()
		{
			return Integer.toString(mode);
		}

		public static EncryptionMode fromString(final String name)
		{
			return valueOf(name.toUpperCase());
		}

		/**
		 * Reverses asInteger. An unknown number throws IllegalArgumentException carrying that
		 * number as its message.
		 */
		public static EncryptionMode fromValue(final int value)
		{
			for (EncryptionMode mode : EncryptionMode.values())
			{
				if (mode.asInteger() == value)
					return mode;
			}
			throw new IllegalArgumentException(Integer.toString(value));
		}
	}

	/**
	 * Cipher paddings.
	 */
	public enum EncryptionPadding
	{
		/** No padding is used. */
		NoPadding(0),
		/** PKCS5 padding is used. */
		PKCS5Padding(1),
		/** Random padding is used. */
		RandomPadding(2),
		/** Zero bytes are used for padding. */
		ZeroPadding(3);

		private final int padding;

		private EncryptionPadding(int padding)
		{
			this.padding = padding;
		}

		public int asInteger()
		{
			return padding;
		}

		public String asIntegerString()
		{
			return Integer.toString(padding);
		}

		/**
		 * Names are compared ignoring case because the constants are mixed case, and an
		 * upper-cased valueOf, as the other enums use, would never match PKCS5Padding.
		 */
		public static EncryptionPadding fromString(final String name)
		{
			EncryptionPadding result = null;
			EncryptionPadding[] values = EncryptionPadding.values();
			for (EncryptionPadding padding : values)
			{
				if (padding.name().equalsIgnoreCase(name))
				{
					result = padding;
					break;
				}
			}
			if (result == null)
			{
				throw new IllegalArgumentException(name);
			}
			return result;
		}

		public static EncryptionPadding fromValue(final int value)
		{
			EncryptionPadding result = null;
			EncryptionPadding[] values = EncryptionPadding.values();
			for (EncryptionPadding padding : values)
			{
				if (padding.asInteger() == value)
				{
					result = padding;
					break;
				}
			}
			if (result == null)
			{
				throw new IllegalArgumentException(Integer.toString(value));
			}
			return result;
		}
	}

	private static final String SPEC_SEPARATOR = "/";

	private final EncryptionName algorithm;

	private final EncryptionMode mode;
	private final EncryptionPadding padding;
	private byte[] iv;
	private byte[] salt;

	private SecureRandom random;

	public KeyVaultTransform(final String spec) throws KeyVaultException
	{
		this(spec, null, null);
	}

	public KeyVaultTransform(final String spec, final byte[] iv, final byte[] salt) throws KeyVaultException
	{
		if (spec == null)
			throw new KeyVaultException("Empty transform specification");

		// The limit of 3 keeps anything after a second separator inside the padding part, so
		// "AES/CBC/NoPadding/x" fails padding parsing instead of silently dropping x.
		String[] parts = spec.split("[" + SPEC_SEPARATOR + "]", 3);
		if (parts.length == 0)
			throw new KeyVaultException("Invalid transform specification: " + spec);

		EncryptionName algorithm;
		EncryptionMode mode;
		EncryptionPadding padding;
		try
		{
			algorithm = EncryptionName.fromString(parts[0]);
		}
		catch (IllegalArgumentException e)
		{
			throw new KeyVaultException("Invalid algorithm in transform specification: " + e.getMessage());
		}
		// RSA defaults to ECB mode and PKCS5Padding, every other algorithm to CBC and NoPadding.
		// So "RSA" alone expands to RSA/ECB/PKCS5Padding, and toPropertyBag then writes KP_MODE 2
		// and KP_PADDING 1.
		mode = EncryptionName.RSA.equals(algorithm) ? EncryptionMode.ECB : EncryptionMode.CBC;
		if (parts.length > 1)
		{
			try
			{
				mode = EncryptionMode.fromString(parts[1]);
			}
			catch (IllegalArgumentException e)
			{
				throw new KeyVaultException("Invalid mode in transform specification: " + e.getMessage());
			}
		}
		padding = EncryptionName.RSA.equals(algorithm) ? EncryptionPadding.PKCS5Padding : EncryptionPadding.NoPadding;
		if (parts.length > 2)
		{
			try
			{
				padding = EncryptionPadding.fromString(parts[2]);
			}
			catch (IllegalArgumentException e)
			{
				throw new KeyVaultException("Invalid padding in transform specification: " + e.getMessage());
			}
		}
		this.algorithm = algorithm;
		this.mode = mode;
		this.padding = padding;
		this.iv = iv;
		this.salt = salt;
	}

	public byte[] getIV()
	{
		return iv;
	}

	public byte[] getSalt()
	{
		return salt;
	}

	public void setIV(final byte[] newIV)
	{
		iv = newIV;
	}

	/**
	 * The size is in bits: 128 gives a 16-byte IV. The SecureRandom is created on first use and
	 * shared with setSalt.
	 */
	public void setIV(final int size)
	{
		if (random == null)
		{
			random = new SecureRandom();
		}
		iv = new byte[size / 8];
		random.nextBytes(iv);
	}

	public void setSalt(final byte[] newSalt)
	{
		salt = newSalt;
	}

	/**
	 * Divides by 16 rather than 8, so a size of 128 yields an 8-byte salt.
	 */
	public void setSalt(final int size)
	{
		if (random == null)
		{
			random = new SecureRandom();
		}
		salt = new byte[size / 16];
		random.nextBytes(salt);
	}

	public PropertyBag toPropertyBag()
	{
		PropertyBag result = new PropertyBag();
		if (!EncryptionMode.CBC.equals(mode)) // 1: CBC mode (default)
		{
			result.add("KP_MODE", mode.asIntegerString());
		}
		if (!EncryptionPadding.NoPadding.equals(padding)) // 0: No padding
		{
			result.add("KP_PADDING", padding.asIntegerString());
		}
		// Null and zero-length arrays are both left out of the bag.
		if (iv != null && iv.length > 0)
		{
			result.addBinary("KP_IV", iv);
		}
		if (salt != null && salt.length > 0)
		{
			result.addBinary("KP_SALT", salt);
		}
		return result;
	}

	public String toSpec()
	{
		return new StringBuilder(algorithm.name()).append(SPEC_SEPARATOR).append(mode.name()).append(SPEC_SEPARATOR).append(padding.name()).toString();
	}

	@Override
	public String toString()
	{
		// Values print as unsigned hex, so leading zero bytes vanish: an IV of 00 1F prints as 1f.
		// A null value prints as 00.
		return new StringBuilder("KeyVaultTransform[").append(toSpec()).append(", iv=").append(iv != null ? new BigInteger(1, iv).toString(16) : "00").append(", salt=").append(salt != null ? new BigInteger(1, salt).toString(16) : "00").append("]").toString();
	}
}
