/*
 * Assembles a multipart/form-data body in memory: each addField or addFile call appends one part
 * opened by the boundary line, and toBytes appends the closing boundary and returns the bytes. The
 * value from contentType must be sent with that body so the receiver splits parts on the same
 * boundary.
 */
package com.inet.cowork.calls.server.sfu.transcript;

import com.inet.lib.io.FastByteArrayOutputStream;

import java.nio.charset.StandardCharsets;

final class MultipartFormBuilder
{
  private static final byte[] CRLF = "\r\n".getBytes( StandardCharsets.UTF_8 );

  private final String               boundary;
  private final FastByteArrayOutputStream body = new FastByteArrayOutputStream();

  MultipartFormBuilder()
  {
    // Derived from System.nanoTime, so builders created at different moments use different
    // boundaries.
    this.boundary = "----CoWorkTranscript" + System.nanoTime();
  }

  void addField( String name, String value )
  {
    body.write( ( "--" + boundary + "\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
    body.write( ( "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" )
        .getBytes( StandardCharsets.UTF_8 ) );
    body.write( value.getBytes( StandardCharsets.UTF_8 ) );
    body.write( CRLF );
  }

  void addFile( String name, String fileName, String contentType, byte[] content )
  {
    body.write( ( "--" + boundary + "\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
    body.write( ( "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n" )
        .getBytes( StandardCharsets.UTF_8 ) );
    body.write( ( "Content-Type: " + contentType + "\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
    body.write( CRLF );
    body.write( content );
    body.write( CRLF );
  }

  byte[] toBytes()
  {
    // Each call appends another closing delimiter, so call it once, after the last part.
    body.write( ( "--" + boundary + "--\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
    return body.toByteArray();
  }

  String contentType()
  {
    return "multipart/form-data; boundary=" + boundary;
  }
}
