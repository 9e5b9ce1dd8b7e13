/*
 * Lazily creates a single process-wide self-signed certificate with an elliptic-curve key pair,
 * kept in static fields, and turns certificate digests into fingerprint strings of the form
 * "<algorithm> XX:XX:...". Each getter starts generation on first use. Generation is synchronized
 * and checks again inside the lock, so concurrent first callers share one key pair. The SHA-256
 * fingerprint of that certificate is cached and is the string that DtlsTransport compares peer
 * certificates against.
 */
package com.inet.cowork.calls.server.sfu.dtls;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.annotation.Nonnull;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Creates and stores the SSL certificate.
 */
@InternalApi
public class DtlsCertificate {

  /**
   * Assigned only by generateCertificate, and only after the key pair exists.
   */
  private static X509Certificate certificate;

  private static KeyPair         keyPair;

  private static String          fingerprint;

  /**
   * Get the certificate of the server
   *
   * @return certificate
   */
  public static @Nonnull X509Certificate getCertificate() {
    // Reads the static field once into a local, so the null check and the returned value come from
    // the same read.
    X509Certificate certificate = DtlsCertificate.certificate;
    if (certificate == null) {
      generateCertificate();
      certificate = DtlsCertificate.certificate;
    }
    return certificate;
  }

  /**
   * Get the private key
   *
   * @return the key
   */
  public static @Nonnull PrivateKey getPrivateKey() {
    KeyPair pair = keyPair;
    if (pair == null) {
      generateCertificate();
      pair = keyPair;
    }
    return pair.getPrivate();
  }

  /**
   * Get the fingerprint of the server
   *
   * @return fingerprint string
   */
  public static @Nonnull String getFingerprint() {
    String fp = fingerprint;
    if (fp == null) {
      // Goes through getCertificate so the certificate is generated first if needed; afterwards
      // the cached string is returned without hashing again.
      fp = fingerprint = getFingerprint(getCertificate(), "sha-256");
    }
    return fp;
  }

  /**
   * Generate a fingerprint for a certificate
   *
   * @param certificate to get a fingerprint for
   * @param algorithm for the hash
   * @return the fingerprint string
   */
  public static @Nonnull String getFingerprint(@Nonnull X509Certificate certificate, @Nonnull String algorithm) {
    try {
      // The digest covers the DER encoding of the certificate.
      return getFingerprint(certificate.getEncoded(), algorithm);
    } catch (Exception e) {
      throw (RuntimeException)ErrorCode.throwAny(e);
    }
  }

  /**
   * Generate a fingerprint for a certificate
   *
   * @param certificateEncoded bytes
   * @param algorithm for the hash
   * @return the fingerprint string
   */
  public static @Nonnull String getFingerprint(byte @Nonnull [] certificateEncoded, @Nonnull String algorithm) {
    try {
      // generate
      MessageDigest md = MessageDigest.getInstance(algorithm);
      md.update(certificateEncoded);
      byte[] digest = md.digest();

      StringBuilder sb = new StringBuilder();
      // The prefix is the name given to getInstance, so "sha-256" stays lower case. Two digest
      // bytes 0x0A and 0xFF become "sha-256 0A:FF", since %02X prints a negative byte as its
      // unsigned value.
      sb.append(md.getAlgorithm()).append(' ');
      for (int i = 0; i < digest.length; i++) {
        if (i > 0) {
          sb.append(':');
        }
        sb.append(String.format("%02X", digest[i]));
      }
      return sb.toString();
    } catch (Exception e) {
      throw (RuntimeException)ErrorCode.throwAny(e);
    }
  }

  private synchronized static void generateCertificate() {
    // check if generated in meantime
    if (certificate != null) {
      return;
    }

    try {
      // generate
      KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("EC");
      // An EC key on this named curve, signed with SHA256withECDSA below, is what the ECDHE_ECDSA
      // cipher suites in DtlsTransport require.
      ECGenParameterSpec ecSpec = new ECGenParameterSpec("secp384r1");
      keyPairGen.initialize(ecSpec);
      keyPair = keyPairGen.generateKeyPair();

      // The same name is used as issuer and subject, and the certificate is signed with its own
      // private key, which makes it self-signed.
      X500Name issuer = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, "WebRTC").build();
      // The validity starts one day (86,400,000 ms) before creation, so a peer whose clock is up
      // to a day behind still accepts it.
      Date notBefore = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
      Date notAfter = new Date(notBefore.getTime() + 72L * 1000 * 60 * 60 * 1000);
      // This gives a random non-negative serial below 2^64.
      BigInteger serial = new BigInteger(64, new SecureRandom());
      JcaX509v3CertificateBuilder certificateBuilder =
          new JcaX509v3CertificateBuilder(issuer, serial, notBefore, notAfter, issuer, keyPair.getPublic());
      PrivateKey key = keyPair.getPrivate();
      X509CertificateHolder certHolder = certificateBuilder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(key));
      // Assigning the certificate last makes a non-null certificate the sign that generation is
      // complete, which is what the early return tests.
      certificate = new JcaX509CertificateConverter().getCertificate(certHolder);
    } catch (Exception e) {
      throw (RuntimeException)ErrorCode.throwAny(e);
    }
  }

}
