package com.vmware.vdi.orchestratorj.keyvault;

/**
 * The certificate counts of a keystore.
 */
public class CertificateStoreCounts
{
	/** Certificates checked. */
	public final int checked;
	/** Certificates found valid. */
	public final int valid;
	/** Certificates outside their validity period. */
	public final int timeInvalid;

	public CertificateStoreCounts(int checked, int valid, int timeInvalid)
	{
		this.checked = checked;
		this.valid = valid;
		this.timeInvalid = timeInvalid;
	}
}
