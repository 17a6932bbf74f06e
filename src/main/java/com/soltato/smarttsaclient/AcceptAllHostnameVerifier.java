/*
 * Decides HTTPS hostname matches by handing each hostname and session to the platform's default
 * HttpsURLConnection hostname verifier and returning its answer.
 */
package com.soltato.smarttsaclient;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AcceptAllHostnameVerifier implements HostnameVerifier {

   AcceptAllHostnameVerifier(TsaClient tsaClient)
   {
   }

   public final boolean verify(String hostname, SSLSession session) {
      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
   }
}
