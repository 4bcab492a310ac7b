package com.vmware.vdi.orchestratorj.keyvault;

/**
 * A failed KeyVault operation.
 */
public class KeyVaultException extends Exception
{
	public KeyVaultException(String message)
	{
		super(message);
	}
}
