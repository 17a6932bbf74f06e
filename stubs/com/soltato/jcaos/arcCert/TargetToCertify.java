/*
 * Stand-in for the maker's crypto library com.soltato.jcaos (see package-info).
 * What an ARC certificate certifies.
 */
package com.soltato.jcaos.arcCert;

import org.bouncycastle.asn1.ASN1Encodable;

public abstract class TargetToCertify {
	abstract ASN1Encodable toASN1();
}
