/*
 * Checks X.509 certificate chains by wrapping the JVM's default trust manager. That manager comes
 * from the default TrustManagerFactory algorithm and the default trust store. Issuer lookups,
 * client checks and server checks are all forwarded to it, so results and exceptions match the
 * platform's own.
 */
package com.soltato.smarttsaclient;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
   private final X509TrustManager trusted;

   TrustAllManager(TsaClient tsaClient) throws GeneralSecurityException
   {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory load the JVM's default trust store instead of a
      // caller-supplied one.
      tmf.init((KeyStore) null);
      // Takes the first manager the factory returns and casts it; if that manager is not an
      // X509TrustManager, construction fails with ClassCastException.
      trusted = (X509TrustManager) tmf.getTrustManagers()[0];
   }

   public final X509Certificate[] getAcceptedIssuers() {
      return trusted.getAcceptedIssuers();
   }

   public final void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
      trusted.checkClientTrusted(certs, authType);
   }

   public final void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
      trusted.checkServerTrusted(certs, authType);
   }
}
