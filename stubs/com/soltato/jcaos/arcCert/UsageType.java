/*
 * Stand-in for the maker's crypto library com.soltato.jcaos (see package-info).
 */
package com.soltato.jcaos.arcCert;

public final class UsageType {
	public static final int PaperEnable = 1;
	public static final int Mobile = 2;
	public static final int Online = 4;
}
