/*
 * Runs a blocking DTLS 1.2 handshake over an existing UDP socket, as client or server, so that
 * SRTP keys can be derived for media on that same socket. Both roles sign with one process-wide EC
 * key and self-signed certificate from DtlsCertificate, and both check the peer's single
 * certificate against a fingerprint given from outside. Each role's handler picks one SRTP
 * protection profile through the use_srtp extension and, when the handshake completes, stores an
 * SrtpContext in the enclosing transport. After the constructor returns, getConnection,
 * applyTimeout, receive2 and send2 work directly on the socket, outside DTLS.
 */
package com.inet.cowork.calls.server.sfu.dtls;

import com.inet.config.ConfigValue;
import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.cowork.calls.server.sfu.packets.RtpRtcpPacket;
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
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SRTPProtectionProfile;
import org.bouncycastle.tls.SignatureAlgorithm;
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
 * Handling a new dtls connection. The constructor {@link #DtlsTransport(DatagramSocket, String, boolean)} call block
 * until the key transfer is complete (synchronous handshake and key transfer).
 */
public class DtlsTransport {

  /**
   * Only DTLS 1.2 is offered or accepted, by both the client and the server handler.
   */
  private static final ProtocolVersion[] supportedVersions = {ProtocolVersion.DTLSv12};
  /**
   * One crypto provider and SecureRandom shared by every handshake in the process.
   */
  private static final JcaTlsCrypto crypto = new JcaTlsCryptoProvider().create(new SecureRandom());

  private static final PrivateKey privateKey;
  private static final Certificate certificateChain;

  /**
   * The order counts: the client offers the 80-bit tag profile first, and the server takes the
   * first supported profile in the client's order.
   */
  static final int[] srtpProfiles = new int[]{SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80,
      SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32};

  /**
   * The MKI is always empty; the client refuses a server answer that carries any other MKI.
   */
  private static final byte[] emptyMki = TlsUtils.EMPTY_BYTES;

  static {
    // Runs once at class load, so every transport signs with the same key and presents the same
    // single certificate for the life of the server.
    try {
      privateKey = DtlsCertificate.getPrivateKey();

      TlsCertificate[] certs = new TlsCertificate[]{new JcaTlsCertificate(crypto,
          DtlsCertificate.getCertificate().getEncoded())};
      certificateChain = new Certificate(certs);
    } catch (Exception e) {
      // A failure here makes class initialization fail, so no transport can be created afterwards.
      throw ErrorCode.throwAny(e);
    }
  }

  /**
   * Handshake timeout in milliseconds, read from the calls timeout setting.
   */
  private static final ConfigValue<Integer> handshakeTimeout =
      new ConfigValue<Integer>(CoWorkCallsServerPlugin.CALLS_TIMEOUT) {

        @Override
        protected Object convert(@Nonnull String arg) throws IllegalArgumentException {
          return parseTimeout(arg);
        }

        protected Integer parseTimeout(@Nonnull String arg) throws IllegalArgumentException {
          Integer timeout = (Integer)(super.convert(arg));
          // Values below one second are raised to 1000 ms, so a setting of 200 yields 1000.
          if( timeout.intValue() < 1000 ) {
            return 1000;
          }
          return timeout;
        }
      };

  private final DatagramSocket socket;
  private final String remoteFingerprint;

  /**
   * Null until notifyHandshakeComplete of either handler runs; after a successful constructor it
   * holds the SRTP keys.
   */
  private SrtpContext connection;

  /**
   * Create a new dtls transport based on the given udp connection.
   *
   * This method block until the key transfer is complete (synchronous handshake). Call {@link #applyTimeout()}
   * afterwards to set the socket to the desired timeout.
   *
   * @param socket udp socket
   * @param remoteFingerprint expected fingerprint of the remote certificate, prefixed with the hash algorithm
   * @param client true if this instance should behave like a client
   */
  public DtlsTransport(@Nonnull DatagramSocket socket, String remoteFingerprint, boolean client) {
    this.socket = socket;
    this.remoteFingerprint = remoteFingerprint;
    try {
      if( client ) {
        DTLSClientProtocol clientProtocol = new DTLSClientProtocol(); // client handshake
        // Blocks until the handshake ends; the 1500-byte MTU sets the record size limits of the
        // transport below.
        clientProtocol.connect(new DtlsClientHandler(), new DatagramSocketTransport(socket, 1500));
      } else {
        DTLSServerProtocol serverProtocol = new DTLSServerProtocol(); // server handshake
        serverProtocol.accept(new DtlsServerHandler(), new DatagramSocketTransport(socket, 1500));
      }
      // The transport's receive overwrote the socket timeout with each wait time, so it is reset
      // here to at least 15 seconds until applyTimeout is called.
      socket.setSoTimeout(Math.max(15000, handshakeTimeout.get()));
    } catch (Exception e) {
      throw ErrorCode.throwAny(e);
    }
  }

  public SrtpContext getConnection() {
    return connection;
  }

  /**
   * Sets the socket timeout to the configured value, at least 1000 ms, replacing the 15-second
   * minimum set after the handshake.
   */
  public void applyTimeout() throws IOException {
    socket.setSoTimeout(handshakeTimeout.get());
  }

  /**
   * Receive a package.
   *
   * @param packet the packet, that should be filled with data
   * @throws IOException on net io errors
   */
  public void receive2(@Nonnull RtpRtcpPacket packet) throws IOException {
    DatagramPacket rtpPacket = packet.getDatagram();
    // Blocks until a datagram arrives or the socket timeout expires; updateType then classifies
    // the received bytes.
    socket.receive(rtpPacket);
    packet.updateType();
  }

  /**
   * Send a packet.
   *
   * @param packet the packet to send
   * @throws IOException on net io errors
   */
  public void send2(@Nonnull RtpRtcpPacket packet) throws IOException {
    DatagramPacket rtpPacket = packet.getDatagram();
    // Sends the packet's datagram unchanged; any SRTP protection must be applied before this call.
    socket.send(rtpPacket);
  }

  @Nonnull
  private static TlsCredentialedSigner createCredentials(TlsContext context) {
    TlsCryptoParameters cryptoParameters = new TlsCryptoParameters(context);
    SignatureAndHashAlgorithm signatureAndHashAlgorithm = null;
    // For DTLS 1.2 the signature algorithm is fixed to ECDSA with SHA-256, matching the EC key of
    // DtlsCertificate.
    if( TlsUtils.isSignatureAlgorithmsExtensionAllowed(context.getServerVersion()) ) {
      signatureAndHashAlgorithm = new SignatureAndHashAlgorithm(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa);
    }
    return new JcaDefaultTlsCredentialedSigner(cryptoParameters, crypto, privateKey, certificateChain,
        signatureAndHashAlgorithm);
  }

  private void verifyFingerprint(@Nonnull Certificate certificate) throws IOException {
    // The peer must present exactly one certificate; an empty message from a client without a
    // certificate fails here as well.
    if( certificate.getLength() != 1 ) {
      throw new IOException("Bad certificate count: " + certificate.getLength());
    }
    byte[] c = certificate.getCertificateAt(0).getEncoded();
    String remoteFingerprint = this.remoteFingerprint;
    // The hash algorithm is the text before the first space, for example "sha-256" from "sha-256
    // AB:CD:..."; a value without a space makes substring throw.
    remoteFingerprint = remoteFingerprint.substring(0, remoteFingerprint.indexOf(' '));
    // Produces the algorithm name, a space and the colon-separated hex digest, the same format as
    // the expected value.
    String fingerprint = DtlsCertificate.getFingerprint(c, remoteFingerprint);
    // Compared without case, so hex digits and algorithm names may differ in case.
    if( !fingerprint.equalsIgnoreCase(this.remoteFingerprint) ) {
      throw new IOException("Remote fingerprint '" + this.remoteFingerprint + "' does not match "
          + "the certificate fingerprint '" + fingerprint + "'");
    }
  }

  private class DtlsClientHandler extends DefaultTlsClient {

    /**
     * Created on the first credentials request and reused for later requests in the same
     * handshake.
     */
    private TlsCredentials credentials;

    /**
     * Set in processServerExtensions from the server's single chosen profile.
     */
    private int srtpProfile;

    DtlsClientHandler() {
      super(crypto);
    }

    @Override
    protected ProtocolVersion[] getSupportedVersions() {
      return supportedVersions;
    }

    @Override
    public Hashtable<?, ?> getClientExtensions() throws IOException {
      @SuppressWarnings("unchecked")
      Hashtable<Integer, byte[]> clientExtensions =
          (Hashtable<Integer, byte[]>)(super.getClientExtensions());
      // Offers both supported profiles with an empty MKI; the server must answer with use_srtp or
      // the handshake fails.
      TlsSRTPUtils.addUseSRTPExtension(clientExtensions, new UseSRTPData(srtpProfiles, emptyMki));
      return clientExtensions;
    }

    @Override
    public TlsAuthentication getAuthentication() throws IOException {

      return new TlsAuthentication() {

        @Override
        public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) throws IOException {
          TlsCredentials credentials = DtlsClientHandler.this.credentials;
          if( credentials == null ) {
            DtlsClientHandler.this.credentials = credentials = createCredentials(DtlsClientHandler.this.context);
          }
          return credentials;
        }

        @Override
        public void notifyServerCertificate(TlsServerCertificate tlsServerCertificate) throws IOException {
          // Rejects the server when its certificate does not match the expected fingerprint, which
          // ends the handshake with an error.
          verifyFingerprint(tlsServerCertificate.getCertificate());
        }
      };
    }

    @Override
    public void processServerExtensions(Hashtable serverExtensions) throws IOException {
      super.processServerExtensions(serverExtensions);
      UseSRTPData useSRTPData = TlsSRTPUtils.getUseSRTPExtension(serverExtensions);
      if( useSRTPData == null ) {
        throw new IOException("DTLS server hello has no extention 'use_srtp'");
      }
      int[] protectionProfiles = useSRTPData.getProtectionProfiles();
      // The server must choose exactly one profile; it is taken as chosen without checking that it
      // was offered.
      if( protectionProfiles.length != 1 ) {
        throw new IOException("Bad chosen profile count: " + protectionProfiles.length);
      }
      if( Arrays.equals(useSRTPData.getMki(), emptyMki) ) {
        srtpProfile = protectionProfiles[0];
      } else {
        throw new IOException("The MKI of the server does not match the one offered by this client!");
      }
    }

    @Override
    public void notifyHandshakeComplete() throws IOException {
      // The true flag marks this side as the DTLS client when the SRTP context is built from the
      // negotiated keys.
      connection = new SrtpContext(srtpProfile, context, true);
    }
  }

  private class DtlsServerHandler extends DefaultTlsServer {

    /**
     * Default only; processClientExtensions either replaces it with a profile the client offered
     * or throws.
     */
    private int srtpProfile = SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80;

    DtlsServerHandler() {
      super(crypto);
    }

    @Override
    protected ProtocolVersion[] getSupportedVersions() {
      return supportedVersions;
    }

    @Override
    protected int[] getSupportedCipherSuites() {
      // TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 (0xc02b) and TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA (0xc009)
      return new int[]{0xc02b, 0xc009};
    }

    @Override
    public void processClientExtensions(@SuppressWarnings("rawtypes") Hashtable clientExtensions) throws IOException {
      super.processClientExtensions(clientExtensions);
      UseSRTPData useSRTPData = TlsSRTPUtils.getUseSRTPExtension(clientExtensions);
      if( useSRTPData == null ) {
        throw new IOException("DTLS client hello has no extention 'use_srtp'");
      }
      int[] protectionProfiles = useSRTPData.getProtectionProfiles();
      // Walks the client's list in order and takes the first supported profile, so a client
      // offering the 32-bit profile first gets it.
      for( int protectionProfile : protectionProfiles ) {
        switch (protectionProfile) {
          case SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80:
          case SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32:
            srtpProfile = protectionProfile;
            SrtpKeyDerivation.log.info("Client accepted SRTP protection profiles: " + Arrays.toString(protectionProfiles)
                + "; choose: " + srtpProfile);
            return;
          default:
            break;
        }
      }
      throw new IOException("No accepted SRTP protection profiles: " + Arrays.toString(protectionProfiles));
    }

    @Override
    public Hashtable<?, ?> getServerExtensions() throws IOException {
      @SuppressWarnings("unchecked")
      Hashtable<Integer, byte[]> serverExtensions =
          (Hashtable<Integer, byte[]>)(super.getServerExtensions());
      // Answers with only the chosen profile and the empty MKI, which is the single-profile form
      // the client handler requires.
      TlsSRTPUtils.addUseSRTPExtension(serverExtensions, new UseSRTPData(new int[]{srtpProfile}, emptyMki));
      return serverExtensions;
    }

    @Override
    protected TlsCredentialedSigner getECDSASignerCredentials() throws IOException {
      // Used for the ECDHE_ECDSA cipher suites listed above, with the same shared key and
      // certificate as the client role.
      return createCredentials(this.context);
    }

    @Override
    public CertificateRequest getCertificateRequest() throws IOException {
      Vector<SignatureAndHashAlgorithm> serverSigAlgs = new Vector<>();
      serverSigAlgs.add(new SignatureAndHashAlgorithm(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa));
      serverSigAlgs.add(new SignatureAndHashAlgorithm(HashAlgorithm.sha1, SignatureAlgorithm.rsa));
      short[] serverCertificateTypes = new short[]{ClientCertificateType.ecdsa_sign};
      // Requests an ECDSA client certificate; with no certificate authorities listed the client
      // may send any certificate, and only the fingerprint check decides.
      return new CertificateRequest(serverCertificateTypes, serverSigAlgs, null);
    }

    @Override
    public void notifyClientCertificate(Certificate clientCertificate) throws IOException {
      // The client's certificate must match the expected fingerprint, the same check the client
      // applies to the server.
      verifyFingerprint(clientCertificate);
    }

    @Override
    public void notifyHandshakeComplete() throws IOException {
      // The false flag marks this side as the DTLS server when the SRTP context is built.
      connection = new SrtpContext(srtpProfile, context, false);
    }
  }

  private static class DatagramSocketTransport implements DatagramTransport {

    protected final DatagramSocket socket;
    protected final int receiveLimit;
    protected final int sendLimit;

    public DatagramSocketTransport(DatagramSocket socket, int mtu) {
      this.socket = socket;
      // With an MTU of 1500 this gives 1500 - 20 - 8 = 1472 bytes per received datagram.
      receiveLimit = mtu - /* iphdr */ 20 - /* udphdr */ 8;
      // With an MTU of 1500 this gives 1500 - 84 - 8 = 1408 bytes per sent record.
      sendLimit = mtu - 84 - /* udphdr */ 8;
    }

    @Override
    public int getReceiveLimit() {
      return receiveLimit;
    }

    @Override
    public int getSendLimit() {
      return sendLimit;
    }

    @Override
    public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException {
      // Changes the shared socket's timeout on every call, which is why the constructor sets it
      // again after the handshake.
      socket.setSoTimeout(waitMillis);
      DatagramPacket packet = new DatagramPacket(buf, off, len);
      socket.receive(packet);
      return packet.getLength();
    }

    @Override
    public void send(byte[] buf, int off, int len) throws IOException {
      // A record longer than the send limit ends the handshake with an internal_error alert
      // instead of being sent.
      if( len > getSendLimit() ) {
        throw new TlsFatalAlert(AlertDescription.internal_error);
      }
      DatagramPacket packet = new DatagramPacket(buf, off, len);
      socket.send(packet);
    }

    @Override
    public void close() throws IOException {
      // Closes the socket that the enclosing transport keeps using for media after the handshake.
      socket.close();
    }
  }
}
