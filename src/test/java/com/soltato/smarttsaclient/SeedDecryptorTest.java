/*
 * Round-trips a password: StandIn.seedEncrypt encrypts it under a key text, and
 * SeedDecryptor.decrypt with the same key text must return it unchanged.
 */
package com.soltato.smarttsaclient;

import static org.junit.Assert.assertEquals;

import com.soltato.smarttsaclient.util.SeedDecryptor;

import org.junit.Test;

public class SeedDecryptorTest {

	@Test
	public void decryptsWhatWasEncryptedWithTheSameKey() throws Exception {
		assertEquals("p@ssw0rd", SeedDecryptor.decrypt(StandIn.seedEncrypt("p@ssw0rd", "some key"), "some key"));
	}
}
