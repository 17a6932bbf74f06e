package com.soltato.smarttsaclient;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {

   TrustAllManager(TsaClient tsaClient)
   {
   }

   public final X509Certificate[] getAcceptedIssuers() {
      return null;
   }

   public final void checkClientTrusted(X509Certificate[] certs, String authType) {
   }

   public final void checkServerTrusted(X509Certificate[] certs, String authType) {
   }
}
