/*
 * Turns a 48 kHz mono 16-bit WAV into text using a Vosk model that the constructor loads once.
 * recognize drops the header and keeps every third sample to reach 16 kHz. It feeds a fresh
 * Recognizer some leading silence and then fixed-size frames, and takes the text field from the
 * final JSON result. Each call opens and closes its own Recognizer, so the model is the only
 * shared state, and close releases it after the last recognize.
 */
package com.inet.cowork.calls.server.sfu.transcript;

import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * {@link SpeechRecognizer} implementation backed by the Vosk offline STT engine.
 * The model is loaded once during construction and reused for all recognition calls.
 */
public class VoskRecognizer implements SpeechRecognizer
{
  private static final Logger logger = LogManager.getLogger( "CoWork Transcript" );

  private final Model model;

  /**
   * Create a new VoskRecognizer and load the model from the given path.
   *
   * @param modelPath   path to the Vosk model directory.
   * @throws IllegalArgumentException if the model cannot be loaded.
   */
  public VoskRecognizer( String modelPath )
  {
    // Sets JNA to convert native strings as UTF-8, before the model is created.
    System.setProperty( "jna.encoding", "UTF-8" );
    LibVosk.setLogLevel( LogLevel.WARNINGS );
    try
    {
      this.model = new Model( modelPath );
      logger.info( "Vosk model loaded from " + modelPath );
    }
    catch( Exception e )
    {
      // Construction either yields a loaded model or throws, so a VoskRecognizer never exists
      // without one.
      throw new IllegalArgumentException( "Failed to load Vosk model from " + modelPath + ": " + e.getMessage(), e );
    }
  }

  @Override
  @Nullable
  public String recognize( byte[] audioData, @Nullable String language )
  {
    // 44 bytes is the WAV header size, so input of that length or less holds no samples.
    if( audioData == null || audioData.length <= 44 )
    {
      return null;
    }

    try
    {
      byte[] pcm16k = downsampleTo16k( audioData );

      try( Recognizer recognizer = new Recognizer( this.model, 16000.0f ) )
      {
        // 16000 zero bytes are 8000 samples, half a second of silence at 16 kHz, fed before the
        // speech.
        byte[] silence = new byte[16000];
        recognizer.acceptWaveForm( silence, silence.length );

        int frameSize = 4096;
        int offset = 0;
        while( offset < pcm16k.length )
        {
          int length = Math.min( frameSize, pcm16k.length - offset );
          byte[] frame = new byte[length];
          System.arraycopy( pcm16k, offset, frame, 0, length );
          recognizer.acceptWaveForm( frame, length );
          // The last frame may be shorter; for 10000 bytes the frames are 4096, 4096 and 1808,
          // then offset 12288 ends the loop.
          offset += frameSize;
        }

        String json = recognizer.getFinalResult();
        return extractText( json );
      }
    }
    catch( Exception e )
    {
      logger.error( "Vosk transcription failed: " + e.getMessage(), e );
      return null;
    }
  }

  @Override
  public void close()
  {
    try
    {
      this.model.close();
      logger.info( "Vosk model closed" );
    }
    catch( Exception e )
    {
      logger.warn( "Error closing Vosk model: " + e.getMessage() );
    }
  }

  /**
   * Downsample a 48 kHz mono 16-bit WAV to 16 kHz by picking every 3rd sample.
   * Strips the 44-byte WAV header.
   */
  private static byte[] downsampleTo16k( byte[] wavData )
  {
    final int headerSize = 44;
    final int bytesPerSample = 2;
    final int sourceRate = 48000;
    final int targetRate = 16000;
    // For 44 + 9600 bytes (100 ms): 9600 / 2 = 4800 samples, / 3 = 1600 samples, giving 3200
    // output bytes; integer division drops a trailing partial group.
    int outputSamples = ( wavData.length - headerSize ) / bytesPerSample / ( sourceRate / targetRate );
    byte[] output = new byte[outputSamples * bytesPerSample];
    int outIndex = 0;
    // i advances 6 bytes per output sample, copying the first sample of each group of three
    // without filtering.
    for( int i = 0; outIndex < outputSamples; i += ( sourceRate / targetRate ) * bytesPerSample, outIndex++ )
    {
      int srcOffset = headerSize + i;
      output[outIndex * 2] = wavData[srcOffset];
      output[outIndex * 2 + 1] = wavData[srcOffset + 1];
    }
    return output;
  }

  @Nullable
  private static String extractText( String json )
  {
    try
    {
      Json jsonParser = new Json();
      @SuppressWarnings( "unchecked" )
      Map<String, Object> result = jsonParser.fromJson( json, HashMap.class );
      if( result == null )
      {
        return null;
      }
      Object text = result.get( "text" );
      if( text == null )
      {
        return null;
      }
      String trimmed = text.toString().trim();
      // Blank text becomes null, matching the failure result.
      return trimmed.isEmpty() ? null : trimmed;
    }
    catch( Exception e )
    {
      logger.warn( "Failed to parse Vosk result: " + e.getMessage() );
      return null;
    }
  }

}
