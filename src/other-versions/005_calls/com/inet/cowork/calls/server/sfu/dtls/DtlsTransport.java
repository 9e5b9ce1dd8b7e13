/*
 * Runs a DTLS 1.2 handshake over a UDP socket, acting as either client or server through Bouncy
 * Castle. The peer is authenticated by matching its single certificate against a fingerprint
 * supplied by the caller. The use_srtp extension is negotiated during the handshake. When the
 * handshake completes, the role-specific inner class builds an SrtpContext from the chosen
 * protection profile, and getSrtpTransform hands it out. Both roles present the one certificate
 * and private key from DtlsCertificate, which are loaded when the class initializes. The
 * constructor blocks until the handshake ends. After that, receive2 and send2 move raw datagrams
 * through the same socket without the DTLS record layer, and applyTimeout replaces the temporary
 * 15 s read timeout.
 */
package com.inet.cowork.calls.server.sfu.dtls;

import com.inet.config.ConfigValue;
import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.cowork.calls.server.sfu.packets.Packet;
import com.inet.error.ErrorCode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.annotation.Nonnull;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SRTPProtectionProfile;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCertificate;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;

/**
 * Performs a DTLS handshake over a datagram socket with the bouncycastle implementation of DTLS and provides the negotiated SRTP
 * context.
 */
public class DtlsTransport {

  /** the supported DTLS versions */
  private static final ProtocolVersion[]             supportedVersions = new ProtocolVersion[]{//
                                                                           ProtocolVersion.DTLSv12 //
                                                                       };

  /**
   * A single crypto instance serves both roles and the credential signer.
   */
  private static final JcaTlsCrypto                  crypto            = new JcaTlsCryptoProvider().create(new SecureRandom());

  private static final PrivateKey                    privateKey;

  private static final org.bouncycastle.tls.Certificate certificate;

  /**
   * The client offers both profiles in this order. The server accepts only these two and takes
   * whichever comes first in the client's list.
   */
  static final int[]                                 srtpProfiles      = new int[]{//
                                                                           SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80,//
                                                                           SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32//
                                                                       };
  /**
   * The client offers an empty MKI and rejects any server answer that carries a different one.
   */
  private static final byte[]                        emptyMki          = TlsUtils.EMPTY_BYTES;

  static {
    // Any failure while loading or generating the key and certificate aborts class initialization,
    // so no transport can be created afterwards.
    try {
      privateKey = DtlsCertificate.getPrivateKey();
      // Wraps the DER encoding of the shared certificate as a one-entry chain.
      TlsCertificate[] certs = new TlsCertificate[]{new JcaTlsCertificate(crypto, DtlsCertificate.getCertificate().getEncoded())};
      certificate = new org.bouncycastle.tls.Certificate(certs);
    } catch (Exception e) {
      throw (RuntimeException)ErrorCode.throwAny(e);
    }
  }

  private final static ConfigValue<Integer>                       timeoutConfig = new ConfigValue<Integer>(CoWorkCallsServerPlugin.CALLS_TIMEOUT) {
                                                                           @Override
                                                                           protected Integer convert(@Nonnull String value) throws IllegalArgumentException
                                                                           {
                                                                             // the timeout is at least one second
                                                                             Integer timeout = (Integer)super.convert(value);
                                                                             // For example, a configured 250 becomes 1000, while
                                                                             // 30000 stays unchanged.
                                                                             if (timeout < 1000) {
                                                                               timeout = 1000;
                                                                             }
                                                                             return timeout;
                                                                           }
                                                                       };

  /** the socket that should be used in the transport */
  private final DatagramSocket           socket;

  /** the fingerprint of the remote side */
  private final String                   remoteFingerprint;

  /** the srtp transform after successful handshake */
  private SrtpContext                    srtpTransform;


  /**
   * Create a new instance and perform the DTLS handshake
   *
   * @param socket the socket to use
   * @param remoteFingerprint the fingerprint of the remote end
   * @param clientMode true if we should act as a client otherwise we act as a server
   */
  public DtlsTransport(@Nonnull DatagramSocket socket, String remoteFingerprint, boolean clientMode) {
    this.socket = socket;
    // The fingerprint must look like "<algorithm> <hex pairs>", because verifyRemoteCertificate
    // takes the algorithm from the text before the first space; a value without a space makes the
    // handshake fail.
    this.remoteFingerprint = remoteFingerprint;
    try {
      // do an extra DTLS handshake
      if (clientMode) {
        // Blocks until the handshake ends. The DTLS transport that connect returns is not kept;
        // only the SrtpContext created in notifyHandshakeComplete outlives it. An MTU of 1500 is
        // assumed for record sizes.
        new DTLSClientProtocol().connect(new DtlsClient(), new DatagramSocketTransport(socket, 1500));
      } else {
        new DTLSServerProtocol().accept(new DtlsServer(), new DatagramSocketTransport(socket, 1500));
      }
      // at least 15 seconds until applyTimeout is called
      socket.setSoTimeout(Math.max(15_000, timeoutConfig.get()));
    } catch (Exception e) {
      // Any handshake failure, including a fingerprint mismatch or an unacceptable SRTP profile,
      // ends up here and aborts construction.
      throw (RuntimeException)ErrorCode.throwAny(e);
    }
  }

  /**
   * Get the SRTP context that was negotiated by the handshake
   *
   * @return the SRTP context after a successful handshake
   */
  public SrtpContext getSrtpTransform() {
    // notifyHandshakeComplete sets this during the handshake, before the constructor returns.
    return srtpTransform;
  }

  /**
   * Set the configured timeout of the socket. This should be used after the successful handshake.
   */
  public void applyTimeout() throws IOException {
    // Replaces the floor of at least 15 s set by the constructor with the configured value, which
    // convert keeps at 1000 ms or more.
    socket.setSoTimeout(timeoutConfig.get());
  }

  /**
   * Fills the packet's buffer with one raw datagram and then lets the packet reclassify itself
   * from the new bytes. Nothing is decrypted here; the caller applies the SrtpContext. When the
   * socket timeout runs out, receive throws.
   */
  public void receive2(@Nonnull Packet packet) throws IOException {
    DatagramPacket datagramPacket = packet.getDatagramPacket();
    socket.receive(datagramPacket);
    packet.updateType();
  }

  public void send2(@Nonnull Packet packet) throws IOException
  {
    DatagramPacket datagramPacket = packet.getDatagramPacket();
    // Sends the packet's datagram exactly as it is, using whatever address it already holds.
    socket.send(datagramPacket);
  }

  /**
   * Builds the signer from the shared private key and the one-certificate chain. An explicit
   * signature-and-hash pair is passed only when the negotiated version permits the
   * signature_algorithms extension; otherwise null is passed.
   */
  private static @Nonnull TlsCredentialedSigner createCredentials(TlsContext context) {
    TlsCryptoParameters cryptoParams = new TlsCryptoParameters(context);
    SignatureAndHashAlgorithm signatureAndHashAlgorithm = null;
    if (TlsUtils.isSignatureAlgorithmsExtensionAllowed(context.getServerVersion())) {
      signatureAndHashAlgorithm = new SignatureAndHashAlgorithm((short)4, (short)3);
    }
    return new JcaDefaultTlsCredentialedSigner(cryptoParams, crypto, privateKey, certificate, signatureAndHashAlgorithm);
  }

  private void verifyRemoteCertificate(@Nonnull Certificate peerCertificate) throws IOException {
    // Exactly one certificate is required, so an empty list or a longer chain is rejected.
    if (peerCertificate.getLength() != 1) {
      throw new IOException("Bad certificate count: " + peerCertificate.getLength());
    }

    byte[] fingerprintBytes = peerCertificate.getCertificateAt(0).getEncoded();
    String fingerprint = this.remoteFingerprint;
    // Given a remote fingerprint "sha-256 AB:CD:…", this hashes the peer certificate with
    // "sha-256" and yields "sha-256 AB:CD:…" in the same format for comparison.
    String fp =
        DtlsCertificate.getFingerprint(fingerprintBytes, fingerprint.substring(0, fingerprint.indexOf(' ')));
    // The comparison ignores case, so a lower-case algorithm name or lower-case hex from the peer
    // still matches the upper-case hex produced here.
    if (!fp.equalsIgnoreCase(fingerprint)) {
      throw new IOException("Remote fingerprint '" + fingerprint + "' does not match the certificate fingerprint '" + fp + "'");
    }
  }

  /**
   * In the client role, this offers the SRTP profiles, checks the server's answer, and records the
   * single profile the server chose.
   */
  private class DtlsClient extends DefaultTlsClient {

    /**
     * Created lazily on the first certificate request and reused if the server asks again.
     */
    private TlsCredentials credentials;

    private int selectedProfile;

    DtlsClient() {
      super(crypto);
    }

    @Override
    protected ProtocolVersion[] getSupportedVersions()
    {
      return supportedVersions;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public Hashtable getClientExtensions() throws IOException
    {
      @SuppressWarnings("rawtypes")
      Hashtable clientExtensions = super.getClientExtensions();
      // Adds use_srtp, with both profiles and the empty MKI, to the client hello.
      TlsSRTPUtils.addUseSRTPExtension(clientExtensions, new UseSRTPData(srtpProfiles, emptyMki));
      return clientExtensions;
    }

    public TlsAuthentication getAuthentication() throws IOException {
      return new TlsAuthentication() {
        public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException {
          // The server certificate must match the remote fingerprint before the handshake
          // continues.
          verifyRemoteCertificate(serverCertificate.getCertificate());
        }

        // Called only when the server requests a client certificate; the server in this file
        // always does.
        public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) throws IOException {
          TlsCredentials credentials = DtlsClient.this.credentials;
          if (credentials == null) {
            credentials = DtlsClient.this.credentials = createCredentials(DtlsClient.this.context);
          }

          return credentials;
        }
      };
    }

    @Override
    public void processServerExtensions(@SuppressWarnings("rawtypes") Hashtable serverExtensions) throws IOException
    {
      super.processServerExtensions(serverExtensions);

      UseSRTPData useSRTPData = TlsSRTPUtils.getUseSRTPExtension(serverExtensions);
      if (useSRTPData == null) {
        throw new IOException("DTLS server hello has no extention 'use_srtp'");
      }

      int[] chosenProtectionProfiles = useSRTPData.getProtectionProfiles();
      // The server must name exactly one profile; zero or several abort the handshake.
      if (chosenProtectionProfiles.length != 1) {
        throw new IOException("Bad chosen profile count: " + chosenProtectionProfiles.length);
      }

      if (!Arrays.equals(useSRTPData.getMki(), emptyMki)) {
        throw new IOException("The MKI of the server does not match the one offered by this client!");
      }

      this.selectedProfile = chosenProtectionProfiles[0];
    }

    @Override
    public void notifyHandshakeComplete() throws IOException
    {
      // Builds the SRTP context from the chosen profile and the completed TLS context; true marks
      // the client role.
      srtpTransform = new SrtpContext(this.selectedProfile, context, true);
    }

  }

  /**
   * In the server role, this selects an SRTP profile from the client's offer, answers with it,
   * demands an ECDSA client certificate, and checks that certificate against the fingerprint.
   */
  private class DtlsServer extends DefaultTlsServer {

    /**
     * This default is replaced in processClientExtensions or the handshake is aborted there, so
     * the value sent in getServerExtensions is always one the client offered.
     */
    private int selectedProfile = SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80;

    DtlsServer() {
      super(crypto);
    }

    @Override
    protected ProtocolVersion[] getSupportedVersions() {
      return supportedVersions;
    }

    @Override
    protected int[] getSupportedCipherSuites() {
      // Only ECDHE-ECDSA suites are listed, matching the EC key pair from DtlsCertificate.
      return new int[]{//
          CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,//
          CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA//
      };
    }

    @SuppressWarnings("unchecked")
    @Override
    public void processClientExtensions(@SuppressWarnings("rawtypes") Hashtable clientExtensions) throws IOException
    {
      super.processClientExtensions(clientExtensions);

      UseSRTPData useSRTPData = TlsSRTPUtils.getUseSRTPExtension(clientExtensions);
      if (useSRTPData == null) {
        throw new IOException("DTLS client hello has no extention 'use_srtp'");
      }

      int[] profileIDs = useSRTPData.getProtectionProfiles();
      // Walks the client's list in order and keeps the first supported entry. For an offer of
      // [unknown, SHA1_32, SHA1_80], SHA1_32 is chosen; unknown IDs are skipped.
      for (int profileID: profileIDs) {
        switch (profileID) {
          case SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80:
          case SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32:
            this.selectedProfile = profileID;
            SrtpCrypto.LOG.info("Client accepted SRTP protection profiles: " + Arrays.toString(profileIDs) + "; choose: " + this.selectedProfile);
            return;
        }
      }
      // Reached only when no offered profile is one of the two supported ones.
      throw new IOException("No accepted SRTP protection profiles: " + Arrays.toString(profileIDs));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public Hashtable getServerExtensions() throws IOException
    {
      @SuppressWarnings("rawtypes")
      Hashtable serverExtensions = super.getServerExtensions();
      // Answers with exactly one profile and the empty MKI, which is what the client side of this
      // class requires.
      TlsSRTPUtils.addUseSRTPExtension(serverExtensions, //
          new UseSRTPData(new int[]{this.selectedProfile}, emptyMki));
      return serverExtensions;
    }

    @Override
    protected TlsCredentialedSigner getECDSASignerCredentials() throws IOException
    {
      // Provides the ECDSA signer used by the ECDHE_ECDSA suites.
      return createCredentials(context);
    }

    @Override
    public CertificateRequest getCertificateRequest() throws IOException
    {
      @SuppressWarnings("unchecked")
      Vector<SignatureAndHashAlgorithm> sigAlgs = new Vector<>();
      // The two signature-and-hash pairs the client's certificate signature may use.
      sigAlgs.add(new SignatureAndHashAlgorithm((short)4, (short)3));
      sigAlgs.add(new SignatureAndHashAlgorithm((short)2, (short)1));

      //@formatter:off
      short[] equivalent = new short[]{ 
        ClientCertificateType.ecdsa_sign
      };
      //@formatter:on

      return new CertificateRequest(equivalent, sigAlgs, null);
    }

    @Override
    public void notifyClientCertificate(Certificate clientCertificate) throws IOException
    {
      // Applies the same single-certificate and fingerprint rule as the client role, which makes
      // authentication mutual.
      verifyRemoteCertificate(clientCertificate);
    }

    @Override
    public void notifyHandshakeComplete() throws IOException
    {
      // Same construction as the client, with false marking the server role.
      srtpTransform = new SrtpContext(this.selectedProfile, context, false);
    }

  }


  /**
   * Implements a <tt>DatagramTransport</tt> with a <tt>DatagramSocket</tt>.
   *
   */
  private static class DatagramSocketTransport implements DatagramTransport
  {
    /**
     * The <tt>DatagramSocket</tt> this instance uses for sending and receiving data.
     */
    protected final DatagramSocket socket;

    /**
     * The receive and send limits derived from the MTU of the UDP datagram packets sent or received via {@link #socket}.
     */
    protected final int            receiveLimit, sendLimit;

    /**
     * With an MTU of 1500, the receive limit is 1500-20-8 = 1472 bytes and the send limit is
     * 1500-84-8 = 1408 bytes.
     */
    public DatagramSocketTransport(DatagramSocket socket, int mtu) {
      this.socket = socket;
      // leave room for the IP and UDP headers
      this.receiveLimit = mtu - 20 - 8;
      this.sendLimit = mtu - 84 - 8;
    }

    public int getReceiveLimit() {
      return receiveLimit;
    }

    public int getSendLimit() {
      return sendLimit;
    }

    public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException {
      // Sets the socket timeout on every call, which is why the constructor resets it after the
      // handshake.
      socket.setSoTimeout(waitMillis);
      DatagramPacket datagramPacket = new DatagramPacket(buf, off, len);
      socket.receive(datagramPacket);
      // Returns the received length. A datagram longer than len is truncated to fit, as
      // DatagramSocket does.
      return datagramPacket.getLength();
    }

    public void send(byte[] buf, int off, int len) throws IOException {
      int sendLimit = getSendLimit();
      // A record longer than the send limit raises a fatal internal_error alert instead of being
      // sent.
      if (len > sendLimit) {
        throw new TlsFatalAlert(AlertDescription.internal_error);
      } else {
        DatagramPacket p = new DatagramPacket(buf, off, len);
        socket.send(p);
      }
    }

    public void close() throws IOException {
      // This closes the socket that is shared with the enclosing transport.
      socket.close();
    }
  }

}
