package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Data object holding the current state of a call.
 */
@JsonData
public class CallState
{
  private String clientId;
  private GUID userId;
  private boolean screen;
  private boolean muted;
  private boolean silent;
  private boolean video;
  private String streamId;
  private long callStartTime;
  private boolean connected;
  private boolean failed;
  private boolean diagnostic;

  /**
   * Private no-argument constructor for the JSON serializer, which fills the fields directly.
   */
  private CallState()
  {
    // used by serializer
  }

  public CallState( String clientId, GUID userId, boolean screen, boolean muted, boolean silent, boolean video, String streamId,
                    long callStartTime, boolean diagnostic )
  {
    this.clientId = clientId;
    this.userId = userId;
    this.screen = screen;
    this.muted = muted;
    this.silent = silent;
    this.video = video;
    this.streamId = streamId;
    this.callStartTime = callStartTime;
    this.diagnostic = diagnostic;
  }

  /**
   * @return the clientId
   */
  public String getClientId()
  {
    return clientId;
  }

  /**
   * @return the userId
   */
  public GUID getUserId()
  {
    return userId;
  }

  /**
   * @return the screen
   */
  public boolean isScreen()
  {
    return screen;
  }

  /**
   * @return the muted
   */
  public boolean isMuted()
  {
    return muted;
  }

  /**
   * @return the silent
   */
  public boolean isSilent()
  {
    return silent;
  }

  /**
   * @return the video
   */
  public boolean isVideo()
  {
    return video;
  }

  /**
   * Unique ID for the stream. A client may have multiple streams open.
   *
   * @return the streamId
   */
  public String getStreamId()
  {
    return streamId;
  }

  /**
   * @return the callStartTime
   */
  public long getCallStartTime()
  {
    return callStartTime;
  }

  /**
   * One-way flag: nothing in this class resets connected back to false.
   */
  public void setConnected()
  {
    connected = true;
  }

  /**
   * One-way flag like connected; a failed state stays failed for the life of this object.
   */
  public void setFailed()
  {
    failed = true;
  }

  public boolean isConnected()
  {
    return connected;
  }

  public boolean isFailed()
  {
    return failed;
  }

  /**
   * @return true if this is a diagnostic call
   */
  public boolean isDiagnostic()
  {
    return diagnostic;
  }

  /**
   * Identity is only clientId, userId and streamId, so flag changes such as muted or video never
   * change the hash or equality of a state held in a set.
   */
  @Override
  public int hashCode()
  {
    return Objects.hash( clientId, userId, streamId );
  }

  @Override
  public boolean equals( @Nullable Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    if( obj == null )
    {
      return false;
    }
    if( getClass() != obj.getClass() )
    {
      return false;
    }
    CallState other = (CallState)obj;
    // Must stay in step with hashCode; both use exactly these three fields.
    return Objects.equals( clientId, other.clientId ) && Objects.equals( userId, other.userId ) &&
        Objects.equals( streamId, other.streamId );
  }
}
