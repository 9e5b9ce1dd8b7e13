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
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * This class creates temporary certificates. It creates a certificate the first time one of the methods is called and
 * keeps the result in static fields. Multi-threading is supported.
 */
@InternalApi
public class DtlsCertificate {

  private static X509Certificate certificate;
  private static KeyPair keyPair;
  /**
   * Filled once on first use from the certificate below and never changed afterwards.
   */
  private static String fingerprint; // cache for the SHA-256 fingerprint


  /**
   * Get the temporary self-signed certificate. The result lasts for the runtime of the server.
   *
   * @return certificate.
   */
  @Nonnull
  public static X509Certificate getCertificate() {
    // Read the field once into a local, so the null check and the return use the same value.
    X509Certificate certificate = DtlsCertificate.certificate;
    if( certificate == null ) {
      // generateCertificate is synchronized and checks again, so concurrent first callers share
      // one certificate.
      generateCertificate();
      certificate = DtlsCertificate.certificate;
    }
    return certificate;
  }

  /**
   * Get the private key for the {@link #getCertificate()}.
   *
   * @return private key
   */
  @Nonnull
  public static PrivateKey getPrivateKey() {
    KeyPair keyPair = DtlsCertificate.keyPair;
    if( keyPair == null ) {
      generateCertificate();
      keyPair = DtlsCertificate.keyPair;
    }
    return keyPair.getPrivate();
  }

  /**
   * Get the SHA-256 fingerprint of the temporary certificate. The result lasts for the runtime of the server.
   *
   * @return the hex encoded fingerprint
   */
  @Nonnull
  public static String getFingerprint() {
    String fingerprint = DtlsCertificate.fingerprint;
    if( fingerprint == null ) {
      // Concurrent callers may both compute this, but they hash the same fixed certificate, so
      // they store equal strings.
      fingerprint = DtlsCertificate.fingerprint = getFingerprint(getCertificate(), "sha-256");
    }
    return fingerprint;
  }

  /**
   * Get the fingerprint of the given certificate.
   *
   * @param certificate the certificate
   * @param algorithm the algorithm to use
   * @return the algorithm name followed by the hex encoded fingerprint
   */
  @Nonnull
  public static String getFingerprint(@Nonnull X509Certificate certificate, @Nonnull String algorithm) {
    try {
      return getFingerprint(certificate.getEncoded(), algorithm);
    } catch (Exception e) {
      throw ErrorCode.throwAny(e);
    }
  }

  /**
   * Get the fingerprint of the given encoded certificate.
   *
   * @param certificateEncoded the encoded certificate
   * @param algorithm the algorithm to use
   * @return the algorithm name followed by the hex encoded fingerprint
   */
  @Nonnull
  public static String getFingerprint(byte @Nonnull [] certificateEncoded, @Nonnull String algorithm) {
    try {
      // The name is passed straight to MessageDigest, so "sha-256" and "SHA-256" both work. The
      // output prefix is whatever getAlgorithm reports.
      MessageDigest digest = MessageDigest.getInstance(algorithm);
      digest.update(certificateEncoded);
      byte[] encoded = digest.digest();
      StringBuilder hex = new StringBuilder();
      hex.append(digest.getAlgorithm()).append(' ');
      for( int i = 0; i < encoded.length; i++ ) {
        if( i > 0 ) {
          hex.append(':');
        }
        // A byte such as -1 prints as "FF". A 32-byte SHA-256 digest gives 32 hex pairs joined by
        // 31 colons, e.g. "sha-256 AB:01:...".
        hex.append(String.format("%02X", encoded[i]));
      }
      return hex.toString();
    } catch (Exception e) {
      throw ErrorCode.throwAny(e);
    }
  }

  /**
   * Creates a new self-signed certificate. It is valid from one day before the current time for 3000 days.
   */
  private static synchronized void generateCertificate() {
    // Re-check inside the lock: a thread that waited here finds the certificate already built and
    // keeps the existing key.
    if( certificate != null ) {
      return;
    }
    try {
      // create a key-pair
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      // This must stay an EC key, because the transport signs with ECDSA and offers only ECDSA
      // cipher suites.
      generator.initialize(new ECGenParameterSpec("secp384r1"));
      // The certificate is assigned last, so it is the marker checked above. If any step throws,
      // it stays null and the next call builds a new key pair.
      keyPair = generator.generateKeyPair();

      // describe the validity and subject
      X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
      // Subject and issuer are the same name, which makes the certificate self-signed.
      nameBuilder.addRDN(BCStyle.CN, "WebRTC");
      X500Name name = nameBuilder.build();
      // Starting one day in the past lets a peer whose clock runs behind still see the certificate
      // as valid.
      Date startTime = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
      // This is 3000 days after the backdated start, about 8.2 years.
      Date endTime = new Date(startTime.getTime() + TimeUnit.DAYS.toMillis(3000));
      // A random non-negative serial in the range 0 to 2^64-1.
      BigInteger serialNumber = new BigInteger(64, new SecureRandom());

      // sign the public key with our key
      JcaX509v3CertificateBuilder builder =
          new JcaX509v3CertificateBuilder(name, serialNumber, startTime, endTime, name, keyPair.getPublic());
      PrivateKey privateKey = keyPair.getPrivate();
      X509CertificateHolder certificateHolder =
          builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(privateKey));

      // convert to a X509Certificate
      certificate = new JcaX509CertificateConverter().getCertificate(certificateHolder);
    } catch (Exception e) {
      // Rethrows any checked exception without wrapping it.
      throw ErrorCode.throwAny(e);
    }
  }
}
