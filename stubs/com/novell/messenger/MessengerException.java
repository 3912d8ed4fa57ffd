/*
 * Stand-in for the messenger client library: thrown from the TLS trust check when neither the
 * platform nor the CertificateVerifier trusts the server; the JDK wraps it in the SSLException that
 * MessengerSession.login throws, so it is that exception's cause.
 */
package com.novell.messenger;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class MessengerException extends CertificateException {
    private final X509Certificate[] chain;

    MessengerException(X509Certificate[] chain) {
        super("Untrusted server certificate");
        this.chain = chain;
    }

    public X509Certificate[] getCertificateChain() {
        return chain;
    }
}
