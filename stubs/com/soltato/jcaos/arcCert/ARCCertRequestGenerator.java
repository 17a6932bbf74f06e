/*
 * Stand-in for the maker's crypto library com.soltato.jcaos (see package-info).
 */
package com.soltato.jcaos.arcCert;

import java.util.Date;

public final class ARCCertRequestGenerator {
	private String requesterName;
	private byte[] hashedIDN;
	private String[] policies;
	private Date requestTime;
	private HashedDataInfo target;
	private int usageType;

	public void setRequester(String name, byte[] hashedIDN) {
		this.requesterName = name;
		this.hashedIDN = hashedIDN;
	}

	public void setPolicy(String[] policies) {
		this.policies = policies;
	}

	public void setRequestTime(Date requestTime) {
		this.requestTime = requestTime;
	}

	public void setTargetHashByHashedData(String hashAlg, byte[] hashedData) {
		this.target = new HashedDataInfo(hashAlg, hashedData);
	}

	public void setUsageType(int usageType) {
		this.usageType = usageType;
	}

	public ARCCertRequest generate() {
		return new ARCCertRequest(requesterName, hashedIDN, policies, requestTime, target, usageType);
	}
}
