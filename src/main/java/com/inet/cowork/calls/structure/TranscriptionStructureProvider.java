/*
 * Builds the configuration UI for call transcription and checks its settings. It adds one category
 * under the communication group, four property groups inside that category, and the fields for
 * each group. Conditions enable or disable and show or hide those fields based on the current
 * mode, provider and summary values. It supplies the dropdown of transcription models and
 * validates the saved settings. A test action loads a bundled WAV resource and runs it through a
 * Vosk or OpenAI recognizer, reporting the result as a validation message.
 */
package com.inet.cowork.calls.structure;

import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.StyledLabelConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator2;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.cowork.calls.server.sfu.transcript.OpenAiTranscriber;
import com.inet.cowork.calls.server.sfu.transcript.SpeechRecognizer;
import com.inet.cowork.calls.server.sfu.transcript.TranscriptionService;
import com.inet.cowork.calls.server.sfu.transcript.VoskRecognizer;
import com.inet.lib.util.IOFunctions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Structure for configuring the transcription of calls.
 *
 * Three modes are available: "off", "always_on" and "manual".
 *
 * Two transcription providers are supported: "openai" and "vosk".
 */
public class TranscriptionStructureProvider extends AbstractStructureProvider
{

  /**
   * Adds no groups of its own; the transcription category is attached to the existing group
   * "categorygroup.communication" in addCategoriesTo.
   */
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> configGroups, boolean showAdvancedSettings,
                           @Nonnull ConfigStructureSettings configStructureSettings )
  {

  }

  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> configCategories, @Nonnull String configGroupKey,
                               boolean showAdvancedSettings, @Nonnull ConfigStructureSettings configStructureSettings )
  {
    // Only the communication group receives the category; every other group key leaves the set
    // unchanged.
    if( "categorygroup.communication".equals( configGroupKey ) )
    {
      configCategories.add( new ConfigCategory( 144, "category.cowork.calls.transcription",
          translate( configStructureSettings, "category.cowork.calls.transcription" ),
          "cowork.calls.transcription.configuration" ) );
    }
  }

  @Override
  public URL getCategoryIcon( @Nonnull String iconKey )
  {
    // Only the transcription category key has an icon here; any other key falls through to the
    // null return.
    switch( iconKey )
    {
      case "category.cowork.calls.transcription":
        return getClass().getResource( "/com/inet/cowork/calls/images/cowork_transcript_48.png" );
    }
    return null;
  }

  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> addTo, @Nonnull String category,
                                   boolean showAdvancedSettings, @Nonnull ConfigStructureSettings configStructureSettings )
  {
    // The four groups are ordered 100 to 400 inside the transcription category. The last group
    // carries a button whose action id "ACTION_VALIDATE_TRANSCRIPTION" is the id that action()
    // responds to.
    if( "category.cowork.calls.transcription".equals( category ) )
    {
      addTo.add( new ConfigPropertyGroup( 100, "group.cowork.calls.transcription",
          translate( configStructureSettings, "group.cowork.calls.transcription" ) ) );
      addTo.add( new ConfigPropertyGroup( 200, "group.cowork.calls.transcription.openai",
          translate( configStructureSettings, "group.cowork.calls.transcription.openai" ) ) );
      addTo.add( new ConfigPropertyGroup( 300, "group.cowork.calls.transcription.vosk",
          translate( configStructureSettings, "group.cowork.calls.transcription.vosk" ) ) );

      addTo.add( new ConfigPropertyGroup( 400, "ACTION_VALIDATE_TRANSCRIPTION",
          translate( configStructureSettings, "cowork.calls.transcription.validate.action" ),
          new ConfigAction( "ACTION_VALIDATE_TRANSCRIPTION",
              translate( configStructureSettings, "cowork.calls.transcription.validate.action.button" ) ) ) );
    }
  }

  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> addTo, @Nonnull String propertyGroup,
                               boolean showAdvancedSettings, @Nonnull ConfigStructureSettings configStructureSettings )
  {
    // The three checks are independent ifs, but a group key can equal at most one of them, so each
    // call fills at most one group.
    if( "group.cowork.calls.transcription".equals( propertyGroup ) )
    {
      List<LocalizedKey> modes = new ArrayList<>();
      modes.add( new LocalizedKey( "off",
          translate( configStructureSettings, "cowork.calls.transcription.mode.off" ) ) );
      modes.add( new LocalizedKey( "always_on",
          translate( configStructureSettings, "cowork.calls.transcription.mode.always_on" ) ) );
      modes.add( new LocalizedKey( "manual",
          translate( configStructureSettings, "cowork.calls.transcription.mode.manual" ) ) );
      // The mode keys "off", "always_on" and "manual" are the only values that validate() accepts,
      // after it trims and lower-cases them.
      addSelectTo( addTo, TranscriptionService.KEY_MODE, configStructureSettings, modes );
      addTo( addTo, TranscriptionService.KEY_LANGUAGE, configStructureSettings );
      addTo( addTo, TranscriptionService.KEY_CHUNK_MAX_DURATION, configStructureSettings );
      // The flag is declared as "Boolean". validate() reads it with Boolean.parseBoolean, and
      // addConditionsTo compares it to the string "true".
      addTo( addTo, TranscriptionService.KEY_SUMMARY_ENABLED, "Boolean", configStructureSettings );
      List<LocalizedKey> providers = new ArrayList<>();
      providers.add( new LocalizedKey( "openai", "OpenAI" ) );
      providers.add( new LocalizedKey( "vosk", "Vosk" ) );
      // The provider keys "openai" and "vosk" must match the literals used by the isOpenAi and
      // isVosk conditions and by validate() and action(), or the dependent fields will not show.
      addSelectTo( addTo, TranscriptionService.KEY_PROVIDER, configStructureSettings, providers );
    }
    if( "group.cowork.calls.transcription.openai".equals( propertyGroup ) )
    {
      addTo( addTo, TranscriptionService.KEY_API_KEY, configStructureSettings );
      // The model field is a "SelectEdit" preset with the stored value. Its dropdown entries come
      // from getSelectValues for the same key.
      addTo( addTo, TranscriptionService.KEY_MODEL.getKey(), "SelectEdit",
          configStructureSettings.getValue( TranscriptionService.KEY_MODEL ), configStructureSettings );
      String prompt = configStructureSettings.getValue( TranscriptionService.KEY_PROMPT );
      // If no prompt is stored, the key's default is used, so the multi-line field shows the
      // default text instead of staying empty.
      if( prompt == null )
        prompt = TranscriptionService.KEY_PROMPT.getDefault();
      addTo( addTo, TranscriptionService.KEY_PROMPT.getKey(), "MultiLineText", prompt,
          configStructureSettings, null );
    }
    if( "group.cowork.calls.transcription.vosk".equals( propertyGroup ) )
    {
      // Styled label hinting at the downloadable Vosk models, followed by a link to them.
      addTo.add( new StyledLabelConfigProperty( Set.of(), 10,
          "cowork.calls.transcription.vosk.models.hint",
          translate( configStructureSettings, "cowork.calls.transcription.vosk.models.hint.prefix" ),
          translate( configStructureSettings, "cowork.calls.transcription.vosk.models.hint" ) ) );
      // Order 20 places the link after the hint label, which has order 10.
      addTo.add( new ConfigProperty( 20, "cowork.calls.transcription.vosk.models.link", "Link",
          translate( configStructureSettings, "cowork.calls.transcription.vosk.models.link" ),
          "https://alphacephei.com/vosk/models",
          translate( configStructureSettings, "cowork.calls.transcription.vosk.models.link.tooltip" ),
          null ) );
      // The directory picker is preset with the stored model path. validate() later checks that
      // this path exists and is a directory.
      addDirectoryTo( addTo, TranscriptionService.KEY_VOSK_MODEL.getKey(), configStructureSettings,
          null, null, configStructureSettings.getValue( TranscriptionService.KEY_VOSK_MODEL ) );
    }
  }

  @Override
  public void addConditionsTo( @Nonnull List<ConfigConditionAction> configurationActions, @Nonnull String category,
                               boolean showAdvancedSettings, @Nonnull ConfigStructureSettings configStructureSettings )
  {
    // Two kinds of actions are built here. enableIf rules grey fields out while the mode is "off",
    // and visibleIf rules hide fields that do not belong to the chosen provider.
    if( "category.cowork.calls.transcription".equals( category ) )
    {
      // Disable all settings when transcription is off
      ConfigCondition isTransActive = ConditionGenerator2.not(
          ConditionGenerator2.prop( TranscriptionService.KEY_MODE ).equalTo( "off" ) );

      // Both provider conditions compare the raw stored value. A value stored in a different case,
      // such as "OpenAI", satisfies neither, so both provider groups are hidden.
      ConfigCondition isOpenAi = ConditionGenerator2.prop( TranscriptionService.KEY_PROVIDER )
          .equalTo( "openai" );

      ConfigCondition isVosk = ConditionGenerator2.prop( TranscriptionService.KEY_PROVIDER )
          .equalTo( "vosk" );

      // OpenAI settings need to be visible if OpenAI is the active
      // provider or if summaries are enabled.
      ConfigCondition isOpenAiOrSummary = isOpenAi.or( ConditionGenerator2
          .prop( TranscriptionService.KEY_SUMMARY_ENABLED ).equalTo( "true" ) );

      // General settings
      configurationActions.add( ConditionGenerator2.prop( TranscriptionService.KEY_LANGUAGE ).enableIf( isTransActive ) );
      // Every general setting except the mode itself depends on isTransActive. This keeps the mode
      // selector usable so transcription can be switched back on.
      configurationActions.add( ConditionGenerator2.prop( TranscriptionService.KEY_CHUNK_MAX_DURATION ).enableIf( isTransActive ) );
      configurationActions.add( ConditionGenerator2.prop( TranscriptionService.KEY_SUMMARY_ENABLED ).enableIf( isTransActive ) );
      configurationActions.add( ConditionGenerator2.prop( TranscriptionService.KEY_PROVIDER ).enableIf( isTransActive ) );

      // Provider groups
      configurationActions.add( ConditionGenerator2.prop( "group.cowork.calls.transcription.openai" ).enableIf( isTransActive ) );
      configurationActions.add( ConditionGenerator2.prop( "group.cowork.calls.transcription.vosk" ).enableIf( isTransActive ) );

      // OpenAI settings
      configurationActions.add( ConditionGenerator2.prop( TranscriptionService.KEY_API_KEY ).enableIf( isTransActive ) );
      configurationActions.add( ConditionGenerator2.prop( TranscriptionService.KEY_MODEL ).enableIf( isTransActive ) );
      configurationActions.add( ConditionGenerator2.prop( TranscriptionService.KEY_PROMPT ).enableIf( isTransActive ) );

      // Vosk settings (hint + picker)
      configurationActions.add( ConditionGenerator2.prop( "cowork.calls.transcription.vosk.models.hint" ).enableIf( isTransActive ) );
      configurationActions.add( ConditionGenerator2.prop( "cowork.calls.transcription.vosk.models.link" ).enableIf( isTransActive ) );
      configurationActions.add( ConditionGenerator2.prop( TranscriptionService.KEY_VOSK_MODEL ).enableIf( isTransActive ) );

      // The OpenAI group is shown when the provider is "openai" or summaries are enabled. For
      // example, with provider "vosk" and summary "true", both the OpenAI and the Vosk groups are
      // visible.
      configurationActions.add( ConditionGenerator2.prop( "group.cowork.calls.transcription.openai" ).visibleIf( isOpenAiOrSummary ) );
      configurationActions.add( ConditionGenerator2.prop( "group.cowork.calls.transcription.vosk" ).visibleIf( isVosk ) );

      // The API key follows the wider condition, but model and prompt require isOpenAi. In the
      // vosk-plus-summary case, only the key field is visible inside the OpenAI group.
      configurationActions.add( ConditionGenerator2.prop( TranscriptionService.KEY_API_KEY ).visibleIf( isOpenAiOrSummary ) );
      configurationActions.add( ConditionGenerator2.prop( TranscriptionService.KEY_MODEL ).visibleIf( isOpenAi ) );
      configurationActions.add( ConditionGenerator2.prop( TranscriptionService.KEY_PROMPT ).visibleIf( isOpenAi ) );

      configurationActions.add( ConditionGenerator2.prop( "cowork.calls.transcription.vosk.models.hint" ).visibleIf( isVosk ) );
      configurationActions.add( ConditionGenerator2.prop( "cowork.calls.transcription.vosk.models.link" ).visibleIf( isVosk ) );
      configurationActions.add( ConditionGenerator2.prop( TranscriptionService.KEY_VOSK_MODEL ).visibleIf( isVosk ) );

      // The validate action button is only enabled while transcription is not off.
      configurationActions.add( ConditionGenerator2.prop( "ACTION_VALIDATE_TRANSCRIPTION" )
          .enableIf( isTransActive ) );
    }
  }

  /**
   * Offers a dropdown of OpenAI transcription models filtered by the given
   * filter. The model field is of type "SelectEdit" so users can still enter
   * an unlisted model; a current value that is not in the list is offered too.
   */
  @Override
  public @Nullable List<LocalizedKey> getSelectValues( @Nonnull String propertyKey, String filterPrefix,
                                                       ConfigStructureSettings settings )
  {
    // Only the model key gets a custom list; every other key is delegated to the superclass.
    if( TranscriptionService.KEY_MODEL.getKey().equals( propertyKey ) )
    {
      // A null filter becomes the empty string, which every model id contains, so the full list is
      // returned. The comparison lower-cases both sides, so "MINI" matches
      // "gpt-4o-mini-transcribe".
      String filter = filterPrefix == null ? "" : filterPrefix.toLowerCase( Locale.ROOT );
      // The stored value is read before filtering and is not itself filtered.
      String currentModel = settings.getValue( TranscriptionService.KEY_MODEL );
      List<String> models = List.of(
          "gpt-4o-transcribe",
          "gpt-4o-mini-transcribe",
          "whisper-1"
      );
      List<LocalizedKey> values = new ArrayList<>();
      for( String modelId : models )
      {
        if( modelId.toLowerCase( Locale.ROOT ).contains( filter ) )
          values.add( new LocalizedKey( modelId, modelId ) );
      }
      // Preserve a user-entered value that is not part of the fixed list.
      if( currentModel != null && !currentModel.isBlank()
          && values.stream().noneMatch( value -> value.getKey().equals( currentModel ) ) )
      {
        // The stored value goes in at index 0 whenever it is non-blank and absent from the
        // filtered list. For example, stored "whisper-1" with filter "gpt" leaves only the two gpt
        // entries, so "whisper-1" is inserted first.
        values.add( 0, new LocalizedKey( currentModel, currentModel ) );
      }
      return values;
    }
    return super.getSelectValues( propertyKey, filterPrefix, settings );
  }

  @Override
  public void action( @Nonnull String actionId, @Nonnull ArrayList<ConfigValidationMsg> messages,
                      @Nonnull ConfigStructureSettings settings )
  {
    // Other action ids return without adding any message.
    if( !"ACTION_VALIDATE_TRANSCRIPTION".equals( actionId ) )
      return;

    // The provider is trimmed and lower-cased. Any value other than "vosk", including empty or
    // unknown, falls into the OpenAI branch below.
    String provider = trimOrEmpty( settings.getValue( TranscriptionService.KEY_PROVIDER ) ).toLowerCase( Locale.ROOT );
    String language = trimOrEmpty( settings.getValue( TranscriptionService.KEY_LANGUAGE ) );

    SpeechRecognizer recognizer = null;
    try
    {
      if( "vosk".equals( provider ) )
      {
        String modelPath = trimOrEmpty( settings.getValue( TranscriptionService.KEY_VOSK_MODEL ) );
        // Returning here leaves recognizer null, so the finally block has nothing to close.
        if( modelPath.isEmpty() )
        {
          messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
              translate( settings, "cowork.calls.transcription.validate.test.vosk.nomodel" ), "" ) );
          return;
        }
        // The path is passed as entered; the existence and path-traversal checks happen only in
        // validate(), not here.
        recognizer = new VoskRecognizer( modelPath );
      }
      else
      {
        String apiKey = trimOrEmpty( settings.getValue( TranscriptionService.KEY_API_KEY ) );
        if( apiKey.isEmpty() )
        {
          messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
              translate( settings, "cowork.calls.transcription.validate.test.openai.nokey" ), "" ) );
          return;
        }
        // Model, temperature and prompt are passed unchanged and may be null when unset.
        // Temperature has no field in this structure and is only read from settings.
        String model = settings.getValue( TranscriptionService.KEY_MODEL );
        String temperature = settings.getValue( TranscriptionService.KEY_TEMPERATURE );
        String prompt = settings.getValue( TranscriptionService.KEY_PROMPT );
        recognizer = new OpenAiTranscriber( apiKey, model, temperature, prompt );
      }

      // An empty language becomes null. A missing test resource throws an IOException from
      // loadTestWav, which the catch below turns into an error message.
      String result = recognizer.recognize( loadTestWav(), language.isEmpty() ? null : language );
      // A null or blank transcript counts as failure even when no exception was thrown.
      if( result == null || result.isBlank() )
      {
        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
            translate( settings, "cowork.calls.transcription.validate.test.empty" ), "" ) );
      }
      else
      {
        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Valid,
            translate( settings, "cowork.calls.transcription.validate.test.success", result ), "" ) );
      }
    }
    catch( Exception ex )
    {
      // One level of cause is unwrapped so that the message of the underlying exception is shown
      // instead of that of its wrapper.
      Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
      messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
          translate( settings, "cowork.calls.transcription.validate.test.error", cause.getMessage() ), "" ) );
    }
    finally
    {
      // The recognizer is closed on success, on an empty result and on an exception alike.
      if( recognizer != null )
      {
        recognizer.close();
      }
    }
  }

  private byte[] loadTestWav() throws IOException
  {
    // The name has no leading slash, so it resolves relative to this class's package.
    // try-with-resources closes the stream after readAllBytes.
    try( InputStream in = getClass().getResourceAsStream( "transcription_test.wav" ) )
    {
      if( in == null )
        throw new IOException( "Test WAV resource not found" );
      return in.readAllBytes();
    }
  }

  @Override
  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "User input is validated before creating a File instance." )
  public void validate( @Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> list,
                        @Nonnull ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings settings )
  {
    // Categories other than transcription are not validated here.
    if( !"category.cowork.calls.transcription".equals( category ) )
      return;

    // The mode is trimmed and lower-cased first, so " Manual " passes. An empty or unknown mode
    // adds one message and stops, so no further checks run.
    String mode = trimOrEmpty( settings.getValue( TranscriptionService.KEY_MODE ) ).toLowerCase( Locale.ROOT );
    if( !"off".equals( mode )
        && !"always_on".equals( mode )
        && !"manual".equals( mode ) )
    {
      list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
          translate( settings, "cowork.calls.transcription.validate.mode.invalid" ),
          TranscriptionService.KEY_MODE ) );
      return;
    }

    // With mode "off", none of the remaining settings are checked.
    if( "off".equals( mode ) )
    {
      return;
    }

    boolean summaryEnabled = Boolean.parseBoolean( settings.getValue( TranscriptionService.KEY_SUMMARY_ENABLED ) );
    String provider = trimOrEmpty( settings.getValue( TranscriptionService.KEY_PROVIDER ) ).toLowerCase( Locale.ROOT );
    String apiKey = trimOrEmpty( settings.getValue( TranscriptionService.KEY_API_KEY ) );
    String language = trimOrEmpty( settings.getValue( TranscriptionService.KEY_LANGUAGE ) );
    String voskModel = trimOrEmpty( settings.getValue( TranscriptionService.KEY_VOSK_MODEL ) );

    // Language is optional. If it is provided, it must consist of exactly two letters.
    if( !language.isEmpty() && !language.matches( "^[a-zA-Z]{2}$" ) )
    {
      list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
          translate( settings, "cowork.calls.transcription.validate.language.invalid" ),
          TranscriptionService.KEY_LANGUAGE ) );
    }

    // A missing value, or a value of zero or below, is invalid; for example, 0 is rejected and 1
    // is accepted.
    Integer chunkDuration = settings.getValue( TranscriptionService.KEY_CHUNK_MAX_DURATION, Integer.class );
    if( chunkDuration == null || chunkDuration <= 0 )
    {
      list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
          translate( settings, "cowork.calls.transcription.validate.chunk.invalid" ),
          TranscriptionService.KEY_CHUNK_MAX_DURATION ) );
    }

    boolean openAi = "openai".equals( provider );
    boolean vosk = "vosk".equals( provider );

    // An unknown provider gets its own message. Both flags are then false, so the
    // provider-specific key and model checks below are skipped.
    if( !openAi && !vosk )
    {
      list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
          translate( settings, "cowork.calls.transcription.validate.provider.invalid" ),
          TranscriptionService.KEY_PROVIDER ) );
    }

    if( openAi && apiKey.isEmpty() )
    {
      list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
          translate( settings, "cowork.calls.transcription.validate.apikey.required.openai" ),
          TranscriptionService.KEY_API_KEY ) );
    }

    if( vosk )
    {
      if( voskModel.isEmpty() )
      {
        list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
            translate( settings, "cowork.calls.transcription.validate.vosk.model.required" ),
            TranscriptionService.KEY_VOSK_MODEL ) );
      }
      else
      {
        // The traversal check runs before any File is created, so a rejected path is never touched
        // on disk.
        if( IOFunctions.isPathTraversal( voskModel ) )
        {
          list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
              translate( settings, "cowork.calls.transcription.validate.vosk.model.pathtraversal" ),
              TranscriptionService.KEY_VOSK_MODEL ) );
        }
        else
        {
          File modelFile = new File( voskModel );
          // Existence is checked first. A path that exists but is a file instead of a directory
          // gets the separate "notdirectory" message.
          if( !modelFile.exists() )
          {
            list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                translate( settings, "cowork.calls.transcription.validate.vosk.model.notfound", voskModel ),
                TranscriptionService.KEY_VOSK_MODEL ) );
          }
          else if( !modelFile.isDirectory() )
          {
            list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                translate( settings, "cowork.calls.transcription.validate.vosk.model.notdirectory", voskModel ),
                TranscriptionService.KEY_VOSK_MODEL ) );
          }
        }
      }
    }

    // Summaries need the API key regardless of provider. With provider "openai", an empty key and
    // summaries on, two messages are added for the API key field.
    if( summaryEnabled && apiKey.isEmpty() )
    {
      list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
          translate( settings, "cowork.calls.transcription.validate.apikey.required.summary" ),
          TranscriptionService.KEY_API_KEY ) );
    }
  }

  /**
   * Null becomes "" and other values lose surrounding whitespace, so callers can use isEmpty and
   * equals without null checks.
   */
  private static @Nonnull String trimOrEmpty( @Nullable String value )
  {
    return value == null ? "" : value.trim();
  }

}
