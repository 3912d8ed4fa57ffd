/*
 * Stand-in for the messenger client library: decides whether a server certificate chain that the
 * platform does not trust may be used (set process-wide with MessengerSession.setCertificateStore).
 */
package com.novell.messenger;

import java.security.cert.X509Certificate;

public interface CertificateVerifier {
    boolean verifyChain(X509Certificate[] chain);
}
