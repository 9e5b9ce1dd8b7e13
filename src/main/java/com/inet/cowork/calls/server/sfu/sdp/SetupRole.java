package com.inet.cowork.calls.server.sfu.sdp;

/**
 * The DTLS role of an SDP "a=setup:" attribute (RFC 4145): "active" connects, "passive" accepts, "actpass" offers both.
 */
public enum SetupRole {
    /** The endpoint starts the DTLS handshake. */
    active,
    /** The endpoint waits for the handshake. */
    passive,
    /** The offerer can take either role. */
    actpass
}
