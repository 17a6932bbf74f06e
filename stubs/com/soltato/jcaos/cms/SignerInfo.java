/*
 * Stand-in for the maker's crypto library com.soltato.jcaos, which is not to be had here.
 */
package com.soltato.jcaos.cms;

import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;

public final class SignerInfo {
	private final SignerInformation signer;

	SignerInfo(SignerInformation signer) {
		this.signer = signer;
	}

	public SignerId getSid() {
		return signer.getSID();
	}
}
