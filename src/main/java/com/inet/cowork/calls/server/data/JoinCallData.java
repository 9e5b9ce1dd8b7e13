package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Data object send by a client that wants to join a call.
 */
@JsonData
public class JoinCallData
{
  private GUID channelId;
  private boolean screen;
  private boolean muted;
  private boolean silent;
  private boolean video;
  /**
   * Stream id sent by the client; it is passed to the calls manager as the stream id of the new
   * call state.
   */
  private String msid;
  private boolean diagnostic;

  /**
   * Private no-argument constructor for the JSON serializer, which fills the fields directly.
   */
  private JoinCallData()
  {
    // used by serializer
  }

  /**
   * @return the channelId
   */
  public GUID getChannelId()
  {
    return channelId;
  }

  /**
   * @return the msid
   */
  public String getMSID()
  {
    return msid;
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
   * @return the screen
   */
  public boolean isScreen()
  {
    return screen;
  }

  /**
   * @return the diagnostic flag
   */
  public boolean isDiagnostic()
  {
    return diagnostic;
  }
}
