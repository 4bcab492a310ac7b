package com.vmware.vdi.orchestratorj.keyvault;

/**
 * The name of a KeyVault entry and its generation.
 */
public class KeyName
{
	public String name;

	/** The generation; 0 means the latest. */
	public int gen;

	public KeyName(String name)
	{
		this.name = name;
	}
}
