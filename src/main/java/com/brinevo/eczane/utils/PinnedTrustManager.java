/*
 * An X509TrustManager that accepts a server chain when two tests pass. First, every default
 * platform trust manager must accept the chain. Then the hex form of the leaf certificate's
 * encoded public key must match a fixed expected value. Failures in either test surface as
 * CertificateException.
 */
package com.brinevo.eczane.utils;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PinnedTrustManager implements X509TrustManager
{
    /**
     * The expected key, compared case-insensitively with the hex of the leaf certificate's
     * getEncoded() bytes.
     */
    private String expectedKeyHex = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100bce027ceecc0f7b6b7e0844ce03450aaab222aa46ac7c548fd72b53332d97706b1faac86d254360ae347558a8f400c64c3949d019c1f0c55da201241f47c9f6afffd939219b8fbe919af79ff16a2c035251499e9ad78346b1c354733a0da5a05ee99a647b210491e9e236cb97a202cc43704fac497bd181213f246da78915e495109d3ef9f69d9b7665fbf1316807fde7b1e44244f412e72bc818c0454e390849d435339dbbddf4c3f8c8ef6451c4fbbd76166505436283e147ffeeb4a3e6cdf02f5071a041c9946e0914563c8c454c1ca652aee53e2b1089c0a2fe1becc17813d4e5254bea0d171dfbc79523af53fa3d0489caa6821faef40ea9ad080ceb3b50203010001";

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException
    {

    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException
    {
        if (x509Certificates == null)
        {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }

        if (!(x509Certificates.length > 0))
        {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }

        // Only the RSA and ECDHE_RSA key exchange types pass, ignoring case; a null authType is
        // rejected as well.
        if (!(null != authType && (authType.equalsIgnoreCase("RSA") || authType.equalsIgnoreCase("ECDHE_RSA"))))
        {
            throw new CertificateException("checkServerTrusted: AuthType is not RSA");
        }

        // Perform customary SSL/TLS checks
        try
        {
            // Initialising with a null KeyStore makes the factory use the system's trusted CAs.
            // Any exception thrown while these managers check the chain is rethrown wrapped in
            // CertificateException.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init((KeyStore) null);

            for (TrustManager trustManager : tmf.getTrustManagers())
            {
                ((X509TrustManager) trustManager).checkServerTrusted(x509Certificates, authType);
            }
        } catch (Exception e)
        {
            throw new CertificateException(e);
        }

        // The pin is checked on the first certificate, the server's own, and only after the chain
        // has passed the standard checks.
        RSAPublicKey publicKey = (RSAPublicKey) x509Certificates[0].getPublicKey();

        // Signum 1 reads the bytes as an unsigned number, so the hex has no minus sign.
        // toString(16) also drops leading zero digits and writes lowercase, so the comparison
        // below ignores case.
        String encoded = new BigInteger(1, publicKey.getEncoded()).toString(16);

        if (!expectedKeyHex.equalsIgnoreCase(encoded))
        {
            throw new CertificateException("checkServerTrusted: Expected public key: "
                    + expectedKeyHex + ", got public key:" + encoded);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }
}
