/*
 * Builds the settings screen for call transcription and checks and tests what is entered there.
 * The framework asks by string id, moving from the communication group to the transcription
 * category, then to its property groups, then to the fields inside each group. The same ids come
 * back in addConditionsTo and validate, so one id must match in all of these places. The
 * conditions enable the category's fields, hints, groups and the test button only while the mode
 * is not "off", and show provider-specific groups and fields only for the selected provider.
 * validate checks the stored values and adds messages to a shared list. action builds a
 * transcriber for the chosen provider, transcribes a bundled WAV resource and reports the text or
 * the error in that list.
 */
package com.inet.cowork.calls.structure;

import com.inet.config.ConfigKey;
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
import com.inet.cowork.calls.server.sfu.transcript.TranscriptionService;
import com.inet.cowork.calls.server.sfu.transcript.WhisperTranscriptionProvider;
import com.inet.cowork.calls.server.sfu.transcript.GladiaTranscriptionProvider;
import com.inet.cowork.calls.server.sfu.transcript.MistralTranscriptionProvider;
import com.inet.cowork.calls.server.sfu.transcript.OpenAiTranscriptionClient;
import com.inet.cowork.calls.server.sfu.transcript.OvhTranscriptionClient;
import com.inet.cowork.calls.server.sfu.transcript.Transcriber2;
import com.inet.cowork.calls.server.sfu.transcript.VoskTranscriber;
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
 * Provides the configuration structure for the transcription service.
 */
public class TranscriptionConfigProvider extends AbstractStructureProvider
{

  /**
   * Adds no top-level groups of its own, because addCategoriesTo places the transcription category
   * inside the existing "categorygroup.communication" group.
   */
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> configGroups, boolean b, @Nonnull ConfigStructureSettings configStructureSettings )
  {
    // do nothing
  }

  /**
   * The framework calls this once for each parent group id. The category is added only when s
   * equals "categorygroup.communication" exactly, since the comparison is case-sensitive. The
   * category id added here is the same string that getCategoryIcon, addPropertyGroupsTo,
   * addConditionsTo and validate compare against.
   */
  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> set, @Nonnull String s, boolean b,
                               @Nonnull ConfigStructureSettings configStructureSettings )
  {
    if( "categorygroup.communication".equals( s ) )
    {
      set.add( new ConfigCategory( 144, "category.cowork.calls.transcription",
                                   translate( configStructureSettings, "category.cowork.calls.transcription" ),
                                   "cowork.calls.transcription.configuration" ) );
    }
  }

  @Override
  public URL getCategoryIcon( @Nonnull String categoryId )
  {
    // Maps the category id to an image on the classpath. Any other id returns null, so renaming
    // the category id without changing this case drops the icon without any error. getResource
    // also returns null if the image is missing from the classpath.
    return switch( categoryId )
    {
      case "category.cowork.calls.transcription" -> getClass().getResource( "/com/inet/cowork/calls/images/cowork_transcript_48.png" );
      default -> null;
    };
  }

  /**
   * Called for each category id and only acts on the transcription category. It adds a general
   * group, six provider groups and a final group that holds only the test action. These group ids
   * are the values addPropertiesTo receives as s. The provider group ids also appear as property
   * names in addConditionsTo, so renaming a group means changing it in all three methods.
   */
  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> set, @Nonnull String s, boolean b,
                                   @Nonnull ConfigStructureSettings configStructureSettings )
  {
    if( "category.cowork.calls.transcription".equals( s ) )
    {
      set.add( new ConfigPropertyGroup( 100, "group.cowork.calls.transcription",
                                        translate( configStructureSettings, "group.cowork.calls.transcription" ) ) );

      set.add( new ConfigPropertyGroup( 200, "group.cowork.calls.transcription.openai",
                                        translate( configStructureSettings, "group.cowork.calls.transcription.openai" ) ) );

      set.add( new ConfigPropertyGroup( 300, "group.cowork.calls.transcription.ovh",
                                        translate( configStructureSettings, "group.cowork.calls.transcription.ovh" ) ) );

      set.add( new ConfigPropertyGroup( 400, "group.cowork.calls.transcription.gladia",
                                        translate( configStructureSettings, "group.cowork.calls.transcription.gladia" ) ) );

      set.add( new ConfigPropertyGroup( 500, "group.cowork.calls.transcription.mistral",
                                        translate( configStructureSettings, "group.cowork.calls.transcription.mistral" ) ) );

      set.add( new ConfigPropertyGroup( 600, "group.cowork.calls.transcription.custom",
                                        translate( configStructureSettings, "group.cowork.calls.transcription.custom" ) ) );

      set.add( new ConfigPropertyGroup( 700, "group.cowork.calls.transcription.vosk",
                                        translate( configStructureSettings, "group.cowork.calls.transcription.vosk" ) ) );

      // The last group carries only a ConfigAction keyed by ACTION_VALIDATE_TRANSCRIPTION.
      // Pressing its button calls action with that key. The group is enabled by the last condition
      // in addConditionsTo.
      set.add( new ConfigPropertyGroup( 800, TranscriptionConfigProvider.ACTION_VALIDATE_TRANSCRIPTION,
                                        translate( configStructureSettings, "cowork.calls.transcription.validate.action" ),
                                        new ConfigAction( TranscriptionConfigProvider.ACTION_VALIDATE_TRANSCRIPTION,
                                                          translate( configStructureSettings,
                                                                     "cowork.calls.transcription.validate.action.button" ) ) ) );
    }
  }

  /**
   * Fills one property group per call, with s being a group id from addPropertyGroupsTo. Each if
   * block matches exactly one id and the blocks don't depend on each other, so an unknown id adds
   * nothing to the set.
   */
  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> set, @Nonnull String s, boolean b,
                               @Nonnull ConfigStructureSettings configStructureSettings )
  {
    if( "group.cowork.calls.transcription".equals( s ) )
    {
      // These three keys are the only mode values validate accepts, after trimming and
      // lowercasing. "off" is also the value the conditions test to disable every other field in
      // the category.
      List<LocalizedKey> modes = new ArrayList<>();
      modes.add( new LocalizedKey( "off", translate( configStructureSettings, "cowork.calls.transcription.mode.off" ) ) );
      modes.add( new LocalizedKey( "always_on", translate( configStructureSettings, "cowork.calls.transcription.mode.always_on" ) ) );
      modes.add( new LocalizedKey( "manual", translate( configStructureSettings, "cowork.calls.transcription.mode.manual" ) ) );
      addSelectTo( set, TranscriptionService.KEY_MODE, configStructureSettings, modes );

      // These provider keys must match the switch in action, the provider booleans in validate and
      // the equalTo conditions in addConditionsTo. A new provider needs an entry in all four
      // places. The "openai" and "vosk" labels are fixed strings, while the others are translated.
      List<LocalizedKey> providers = new ArrayList<>();
      providers.add( new LocalizedKey( "openai", "OpenAI" ) );
      providers.add( new LocalizedKey( "ovh", translate( configStructureSettings, "cowork.calls.transcription.provider.ovh" ) ) );
      providers.add( new LocalizedKey( "gladia", translate( configStructureSettings, "cowork.calls.transcription.provider.gladia" ) ) );
      providers.add( new LocalizedKey( "mistral", translate( configStructureSettings, "cowork.calls.transcription.provider.mistral" ) ) );
      providers.add( new LocalizedKey( "custom", translate( configStructureSettings, "cowork.calls.transcription.provider.custom" ) ) );
      providers.add( new LocalizedKey( "vosk", "Vosk" ) );
      addSelectTo( set, TranscriptionService.KEY_PROVIDER, configStructureSettings, providers );

      // A read-only label styled as a warning, with an empty first text. Its id is used as a
      // property name in addConditionsTo, so the hint is disabled together with the fields when
      // the mode is "off".
      set.add( new StyledLabelConfigProperty( Set.of( StyledLabelConfigProperty.Style.warning ), 200,
                                              "cowork.calls.transcription.privacy.hint", "",
                                              translate( configStructureSettings, "cowork.calls.transcription.privacy.hint" ) ) );
      addTo( set, TranscriptionService.KEY_LANGUAGE, configStructureSettings );
      addTo( set, TranscriptionService.KEY_CHUNK_MAX_DURATION, configStructureSettings );
      // Declared with the type "Boolean". validate reads it with Boolean.parseBoolean, so any
      // stored value other than "true" (in any case) counts as disabled. The visibility condition
      // instead compares with the exact string "true".
      addTo( set, TranscriptionService.KEY_SUMMARY_ENABLED, "Boolean", configStructureSettings );
    }

    if( "group.cowork.calls.transcription.openai".equals( s ) )
    {
      // The stored key is trimmed, and null becomes "", before the password field gets it as its
      // initial value.
      String apiKey = trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_API_KEY ) );
      addPasswordTo( set, TranscriptionService.KEY_API_KEY, apiKey, configStructureSettings );
      // "SelectEdit" lets the user pick from, or type over, the list that getSelectValues builds
      // for this same key. The stored value is passed as the initial value.
      addTo( set, TranscriptionService.KEY_MODEL.getKey(), "SelectEdit", configStructureSettings.getValue( TranscriptionService.KEY_MODEL ),
             configStructureSettings );
      String prompt = configStructureSettings.getValue( TranscriptionService.KEY_PROMPT );
      // Only a missing value falls back to the key's default. A stored empty string is kept as it
      // is and shown empty.
      if( prompt == null )
      {
        prompt = TranscriptionService.KEY_PROMPT.getDefault();
      }
      addTo( set, TranscriptionService.KEY_PROMPT.getKey(), "MultiLineText", prompt, configStructureSettings, null );
      // Although placed in this group, the hint's visibility depends only on the summary setting,
      // so it can appear while another provider is selected.
      set.add( new StyledLabelConfigProperty( Set.of( StyledLabelConfigProperty.Style.warning ), 300,
                                              "cowork.calls.transcription.summary.recipient.hint", "",
                                              translate( configStructureSettings,
                                                         "cowork.calls.transcription.summary.recipient.hint" ) ) );
    }

    if( "group.cowork.calls.transcription.ovh".equals( s ) )
    {
      // Same pattern as the main key: the stored key is trimmed before it is shown in the password
      // field.
      addPasswordTo( set, TranscriptionService.KEY_OVH_API_KEY, trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_OVH_API_KEY ) ), configStructureSettings );
      addTo( set, TranscriptionService.KEY_OVH_MODEL, configStructureSettings );
    }

    if( "group.cowork.calls.transcription.gladia".equals( s ) )
    {
      addPasswordTo( set, TranscriptionService.KEY_GLADIA_API_KEY, trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_GLADIA_API_KEY ) ), configStructureSettings );
    }

    if( "group.cowork.calls.transcription.mistral".equals( s ) )
    {
      addPasswordTo( set, TranscriptionService.KEY_MISTRAL_API_KEY, trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_MISTRAL_API_KEY ) ), configStructureSettings );
      addTo( set, TranscriptionService.KEY_MISTRAL_MODEL, configStructureSettings );
    }

    if( "group.cowork.calls.transcription.custom".equals( s ) )
    {
      // The endpoint is free text here. validate later parses it with
      // WhisperTranscriptionProvider.toUri, marks it Invalid if parsing throws and warns if the
      // scheme is http.
      addTo( set, TranscriptionService.KEY_CUSTOM_URL, configStructureSettings );
      addPasswordTo( set, TranscriptionService.KEY_CUSTOM_API_KEY, trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_CUSTOM_API_KEY ) ), configStructureSettings );
      addTo( set, TranscriptionService.KEY_CUSTOM_MODEL, configStructureSettings );
      set.add( new StyledLabelConfigProperty( Set.of( StyledLabelConfigProperty.Style.warning ), 300,
                                              "cowork.calls.transcription.custom.http.hint", "",
                                              translate( configStructureSettings, "cowork.calls.transcription.custom.http.hint" ) ) );
    }

    if( "group.cowork.calls.transcription.vosk".equals( s ) )
    {
      // An empty style set gives a plain label. Its prefix and main text are translated from two
      // separate keys.
      set.add( new StyledLabelConfigProperty( Set.of(), 10,
                                              "cowork.calls.transcription.vosk.models.hint",
                                              translate( configStructureSettings, "cowork.calls.transcription.vosk.models.hint.prefix" ),
                                              translate( configStructureSettings, "cowork.calls.transcription.vosk.models.hint" ) ) );
      // A "Link" property with a fixed target address, a label and a tooltip. It stores no
      // setting, but its id still gets enable and visible conditions.
      set.add( new ConfigProperty( 20, "cowork.calls.transcription.vosk.models.link", "Link",
                                   translate( configStructureSettings, "cowork.calls.transcription.vosk.models.link" ),
                                   "https://alphacephei.com/vosk/models",
                                   translate( configStructureSettings, "cowork.calls.transcription.vosk.models.link.tooltip" ),
                                   null ) );
      // A directory chooser whose initial value is the stored model path. validate checks the
      // chosen path for traversal, then for existence, then that it is a directory.
      addDirectoryTo( set, TranscriptionService.KEY_VOSK_MODEL.getKey(), configStructureSettings, null, null,
                      configStructureSettings.getValue( TranscriptionService.KEY_VOSK_MODEL ) );
    }
  }

  /**
   * All conditions are registered in one call, for the category id, and there are two layers.
   * enableIf ties everything to the mode not being "off". visibleIf ties the provider-specific
   * fields to the selected provider.
   */
  @Override
  public void addConditionsTo( @Nonnull List<ConfigConditionAction> list, @Nonnull String s, boolean b,
                               @Nonnull ConfigStructureSettings configStructureSettings )
  {
    if( "category.cowork.calls.transcription".equals( s ) )
    {
      // This condition is true whenever the mode is anything other than "off".
      // Every dependent setting below is enabled only in that case.
      ConfigCondition transcriptionOn = ConditionGenerator2.not( ConditionGenerator2.prop( TranscriptionService.KEY_MODE ).equalTo( "off" ) );
      // The literals compared here must match the keys offered by the provider select in
      // addPropertiesTo.
      ConfigCondition openai = ConditionGenerator2.prop( TranscriptionService.KEY_PROVIDER ).equalTo( "openai" );
      ConfigCondition ovh = ConditionGenerator2.prop( TranscriptionService.KEY_PROVIDER ).equalTo( "ovh" );
      ConfigCondition gladia = ConditionGenerator2.prop( TranscriptionService.KEY_PROVIDER ).equalTo( "gladia" );
      ConfigCondition mistral = ConditionGenerator2.prop( TranscriptionService.KEY_PROVIDER ).equalTo( "mistral" );
      ConfigCondition custom = ConditionGenerator2.prop( TranscriptionService.KEY_PROVIDER ).equalTo( "custom" );
      ConfigCondition vosk = ConditionGenerator2.prop( TranscriptionService.KEY_PROVIDER ).equalTo( "vosk" );
      // The boolean property is compared as the exact string "true".
      ConfigCondition summaryEnabled = ConditionGenerator2.prop( TranscriptionService.KEY_SUMMARY_ENABLED ).equalTo( "true" );
      // The "openai" group and its key field also stay visible when the summary is on, because
      // validate requires KEY_API_KEY for summaries whatever the provider is. Example: provider
      // "vosk" with the summary on shows both the vosk group and the openai group with its key.
      ConfigCondition apiKeyVisible = openai.or( summaryEnabled );

      // Enable rules: while the mode is "off", every field, hint and group listed in this block is
      // disabled. The ids used here must match those registered in addPropertiesTo and
      // addPropertyGroupsTo.
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_LANGUAGE ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_CHUNK_MAX_DURATION ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_SUMMARY_ENABLED ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_PROVIDER ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( "cowork.calls.transcription.privacy.hint" ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( "group.cowork.calls.transcription.openai" ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( "group.cowork.calls.transcription.ovh" ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( "group.cowork.calls.transcription.gladia" ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( "group.cowork.calls.transcription.mistral" ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( "group.cowork.calls.transcription.custom" ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( "group.cowork.calls.transcription.vosk" ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_API_KEY ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_MODEL ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_PROMPT ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( "cowork.calls.transcription.summary.recipient.hint" ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_OVH_API_KEY ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_OVH_MODEL ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_GLADIA_API_KEY ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_MISTRAL_API_KEY ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_MISTRAL_MODEL ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_CUSTOM_URL ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_CUSTOM_API_KEY ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_CUSTOM_MODEL ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( "cowork.calls.transcription.custom.http.hint" ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( "cowork.calls.transcription.vosk.models.hint" ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( "cowork.calls.transcription.vosk.models.link" ).enableIf( transcriptionOn ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_VOSK_MODEL ).enableIf( transcriptionOn ) );

      // Visibility rules. Example: provider "ovh" with the summary off shows only the ovh group,
      // its key and its model, and hides the openai, gladia, mistral, custom and vosk groups.
      list.add( ConditionGenerator2.prop( "group.cowork.calls.transcription.openai" ).visibleIf( apiKeyVisible ) );
      list.add( ConditionGenerator2.prop( "group.cowork.calls.transcription.ovh" ).visibleIf( ovh ) );
      list.add( ConditionGenerator2.prop( "group.cowork.calls.transcription.gladia" ).visibleIf( gladia ) );
      list.add( ConditionGenerator2.prop( "group.cowork.calls.transcription.mistral" ).visibleIf( mistral ) );
      list.add( ConditionGenerator2.prop( "group.cowork.calls.transcription.custom" ).visibleIf( custom ) );
      list.add( ConditionGenerator2.prop( "group.cowork.calls.transcription.vosk" ).visibleIf( vosk ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_API_KEY ).visibleIf( apiKeyVisible ) );
      // Model and prompt depend only on "openai". When the openai group is visible only because
      // the summary is on, it shows just the key field.
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_MODEL ).visibleIf( openai ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_PROMPT ).visibleIf( openai ) );
      list.add( ConditionGenerator2.prop( "cowork.calls.transcription.summary.recipient.hint" ).visibleIf( summaryEnabled ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_OVH_API_KEY ).visibleIf( ovh ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_OVH_MODEL ).visibleIf( ovh ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_GLADIA_API_KEY ).visibleIf( gladia ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_MISTRAL_API_KEY ).visibleIf( mistral ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_MISTRAL_MODEL ).visibleIf( mistral ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_CUSTOM_URL ).visibleIf( custom ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_CUSTOM_API_KEY ).visibleIf( custom ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_CUSTOM_MODEL ).visibleIf( custom ) );
      list.add( ConditionGenerator2.prop( "cowork.calls.transcription.custom.http.hint" ).visibleIf( custom ) );
      list.add( ConditionGenerator2.prop( "cowork.calls.transcription.vosk.models.hint" ).visibleIf( vosk ) );
      list.add( ConditionGenerator2.prop( "cowork.calls.transcription.vosk.models.link" ).visibleIf( vosk ) );
      list.add( ConditionGenerator2.prop( TranscriptionService.KEY_VOSK_MODEL ).visibleIf( vosk ) );
      // The test button is disabled while the mode is "off". It has no visibility condition, so it
      // is shown for every provider.
      list.add( ConditionGenerator2.prop( TranscriptionConfigProvider.ACTION_VALIDATE_TRANSCRIPTION ).enableIf( transcriptionOn ) );
    }
  }

  /**
   * Supplies the options for the SelectEdit model field built in addPropertiesTo. Any other key is
   * passed to the superclass.
   */
  @Override
  public @Nullable List<LocalizedKey> getSelectValues( @Nonnull String key, String filter,
                                                       ConfigStructureSettings configStructureSettings )
  {
    if( TranscriptionService.KEY_MODEL.getKey().equals( key ) )
    {
      // A null filter becomes "", which every option contains, so all three built-in models are
      // returned. Matching ignores case and looks for a substring: the filter "MINI" leaves only
      // "gpt-4o-mini-transcribe".
      String query = filter == null ? "" : filter.toLowerCase( Locale.ROOT );
      String currentValue = configStructureSettings.getValue( TranscriptionService.KEY_MODEL );
      List<String> options = List.of( "gpt-4o-transcribe", "gpt-4o-mini-transcribe", "whisper-1" );
      List<LocalizedKey> result = new ArrayList<>();
      for( String option : options )
      {
        if( option.toLowerCase( Locale.ROOT ).contains( query ) )
        {
          result.add( new LocalizedKey( option, option ) );
        }
      }
      // A non-blank stored value that is not in the filtered list is inserted first, so the field
      // can still show it. Example: stored "my-model" with filter "" gives "my-model" followed by
      // the three built-in models. Stored "whisper-1" with filter "gpt" is also inserted, because
      // the filter removed it from the list.
      if( currentValue != null && !currentValue.isBlank() && result.stream().noneMatch( value -> value.getKey().equals( currentValue ) ) )
      {
        result.add( 0, new LocalizedKey( currentValue, currentValue ) );
      }
      return result;
    }
    return super.getSelectValues( key, filter, configStructureSettings );
  }

  /**
   * Links three places: the action group in addPropertyGroupsTo, its enable condition and the key
   * check at the start of action.
   */
  private static final String ACTION_VALIDATE_TRANSCRIPTION = "ACTION_VALIDATE_TRANSCRIPTION";

  /**
   * Runs a live test with the current settings. It builds a Transcriber2 for the selected
   * provider, transcribes the bundled WAV and adds one result message to list. Any other action
   * key returns at once without touching the list.
   */
  @Override
  public void action( @Nonnull String actionKey, @Nonnull ArrayList<ConfigValidationMsg> list,
                      @Nonnull ConfigStructureSettings configStructureSettings )
  {
    if( !ACTION_VALIDATE_TRANSCRIPTION.equals( actionKey ) )
    {
      return;
    }
    // The provider is trimmed and lowercased, so " OpenAI " matches the "openai" case. An empty
    // language is later passed to transcribe as null.
    String provider = trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_PROVIDER ) ).toLowerCase( Locale.ROOT );
    String language = trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_LANGUAGE ) );
    Transcriber2 transcriber = null;
    try
    {
      // Read without trimming and possibly null. It is shared by every provider constructor that
      // takes a prompt.
      String testPrompt = configStructureSettings.getValue( TranscriptionService.KEY_PROMPT );
      switch( provider )
      {
        case "openai" ->
        {
          // requireValue does not throw. For a missing value it adds a message and returns "", the
          // transcriber is still constructed, and the list check after the switch stops before any
          // transcription is attempted.
          String apiKey = requireValue( configStructureSettings, list, TranscriptionService.KEY_API_KEY );
          String model = configStructureSettings.getValue( TranscriptionService.KEY_MODEL );
          transcriber = new OpenAiTranscriptionClient( apiKey, model, testPrompt,
                                                       configStructureSettings.getValue( TranscriptionService.KEY_PROMPT ) );
        }
        case "ovh" ->
        {
          String apiKey = requireValue( configStructureSettings, list, TranscriptionService.KEY_OVH_API_KEY );
          String model = requireValue( configStructureSettings, list, TranscriptionService.KEY_OVH_MODEL );
          transcriber = new OvhTranscriptionClient( apiKey, model, testPrompt,
                                                    configStructureSettings.getValue( TranscriptionService.KEY_PROMPT ) );
        }
        case "gladia" ->
        {
          String apiKey = requireValue( configStructureSettings, list, TranscriptionService.KEY_GLADIA_API_KEY );
          transcriber = new GladiaTranscriptionProvider( apiKey );
        }
        case "mistral" ->
        {
          String apiKey = requireValue( configStructureSettings, list, TranscriptionService.KEY_MISTRAL_API_KEY );
          String model = requireValue( configStructureSettings, list, TranscriptionService.KEY_MISTRAL_MODEL );
          transcriber = new MistralTranscriptionProvider( apiKey, model, testPrompt );
        }
        case "custom" ->
        {
          String endpoint = requireValue( configStructureSettings, list, TranscriptionService.KEY_CUSTOM_URL );
          // The API key is optional for the custom endpoint. Unlike the other values it is not
          // trimmed and may be null.
          String apiKey = configStructureSettings.getValue( TranscriptionService.KEY_CUSTOM_API_KEY );
          String model = requireValue( configStructureSettings, list, TranscriptionService.KEY_CUSTOM_MODEL );
          transcriber = new WhisperTranscriptionProvider( endpoint, apiKey, model, testPrompt,
                                                          configStructureSettings.getValue( TranscriptionService.KEY_PROMPT ) );
        }
        case "vosk" ->
        {
          String modelPath = trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_VOSK_MODEL ) );
          // A missing model path adds a message without a field key and returns at once. The
          // finally block still runs, but transcriber is null at that point.
          if( modelPath.isEmpty() )
          {
            list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                               translate( configStructureSettings, "cowork.calls.transcription.validate.test.vosk.nomodel" ),
                                               "" ) );
            return;
          }
          transcriber = new VoskTranscriber( modelPath );
        }
        // Also reached for an empty or unset provider, because trimToEmpty turns null into "".
        default ->
        {
          list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                             translate( configStructureSettings, "cowork.calls.transcription.validate.provider.invalid" ),
                                             TranscriptionService.KEY_PROVIDER ) );
          return;
        }
      }
      // Any message in list stops the test. That includes messages from requireValue and any that
      // were already in the list when action was called. The finally block still closes a
      // transcriber that was built.
      if( transcriber == null || !list.isEmpty() )
      {
        return;
      }

      // The WAV is loaded only after the settings passed, so a missing resource surfaces here as
      // an IOException, which the catch below reports.
      byte[] wav = loadTestAudio();
      String result = transcriber.transcribe( wav, language.isEmpty() ? null : language );
      // A null or blank transcript is reported as Invalid. Otherwise the transcript text is
      // inserted into the success message.
      if( result == null || result.isBlank() )
      {
        list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                           translate( configStructureSettings, "cowork.calls.transcription.validate.test.empty" ),
                                           "" ) );
      }
      else
      {
        list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Valid,
                                           translate( configStructureSettings, "cowork.calls.transcription.validate.test.success",
                                                      result ),
                                           "" ) );
      }
    }
    catch( Exception ex )
    {
      // Only one level of cause is checked. Example: a RuntimeException wrapping an IOException
      // reports the IOException's message. The message may be null if the exception has none.
      Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
      list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                         translate( configStructureSettings, "cowork.calls.transcription.validate.test.error",
                                                    cause.getMessage() ),
                                         "" ) );
    }
    finally
    {
      // Runs on success, on an exception and on the early returns inside the try, so a transcriber
      // that was created is closed in every case.
      if( transcriber != null )
      {
        transcriber.close();
      }
    }
  }

  /**
   * The resource name has no leading slash, so Class.getResourceAsStream resolves it relative to
   * this class's package. try-with-resources closes the stream after readAllBytes.
   */
  private byte[] loadTestAudio() throws IOException
  {
    try( InputStream inputStream = getClass().getResourceAsStream( "transcription_test.wav" ) )
    {
      if( inputStream == null )
      {
        throw new IOException( "Test WAV resource not found" );
      }
      return inputStream.readAllBytes();
    }
  }

  /**
   * Used by action; checkRequired does the same job for validate. It reads and trims the value
   * itself, adds a ".validate.test.required" message naming the field when the value is empty, and
   * returns the trimmed value, "" if missing, so callers can pass it straight to a constructor.
   */
  private @Nonnull String requireValue( @Nonnull ConfigStructureSettings configStructureSettings,
                                        @Nonnull ArrayList<ConfigValidationMsg> list, @Nonnull ConfigKey key )
  {
    String value = trimToEmpty( configStructureSettings.getValue( key ) );
    if( value.isEmpty() )
    {
      list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                         translate( configStructureSettings, "cowork.calls.transcription.validate.test.required",
                                                    translate( configStructureSettings, key.getKey() ) ),
                                         key ) );
    }
    return value;
  }

  /**
   * Checks the stored values when s is the category id and ignores every other id. Messages
   * accumulate, so one pass can report several problems. Only an invalid mode and the "off" mode
   * return early.
   */
  @Override
  @SuppressFBWarnings(
      value = "PATH_TRAVERSAL_IN",
      justification = "User input is validated before creating a File instance.")
  public void validate( @Nullable String s, @Nonnull ArrayList<ConfigValidationMsg> list,
                        @Nonnull ArrayList<ConfigConditionAction> configConditionActions,
                        @Nonnull ConfigStructureSettings configStructureSettings )
  {
    if( !"category.cowork.calls.transcription".equals( s ) )
    {
      return;
    }
    String mode = trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_MODE ) ).toLowerCase( Locale.ROOT );
    // Example: " Manual " becomes "manual" and is accepted. An unset or empty mode is invalid and
    // stops all further checks.
    if( !"off".equals( mode ) && !"always_on".equals( mode ) && !"manual".equals( mode ) )
    {
      list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                         translate( configStructureSettings, "cowork.calls.transcription.validate.mode.invalid" ),
                                         TranscriptionService.KEY_MODE ) );
      return;
    }
    // With the mode "off", nothing else is checked, matching the conditions that disable these
    // fields.
    if( "off".equals( mode ) )
    {
      return;
    }

    // Every value is read once here. Each string is trimmed, and null becomes "", so a missing
    // value and a whitespace-only value both count as empty below.
    boolean summaryEnabled = Boolean.parseBoolean( configStructureSettings.getValue( TranscriptionService.KEY_SUMMARY_ENABLED ) );
    String provider = trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_PROVIDER ) ).toLowerCase( Locale.ROOT );
    String transcriptionApiKey = trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_API_KEY ) );
    String language = trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_LANGUAGE ) );
    String voskModelPath = trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_VOSK_MODEL ) );
    String ovhApiKey = trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_OVH_API_KEY ) );
    String ovhModel = trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_OVH_MODEL ) );
    String gladiaApiKey = trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_GLADIA_API_KEY ) );
    String mistralApiKey = trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_MISTRAL_API_KEY ) );
    String mistralModel = trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_MISTRAL_MODEL ) );
    String customEndpoint = trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_CUSTOM_URL ) );
    String customModel = trimToEmpty( configStructureSettings.getValue( TranscriptionService.KEY_CUSTOM_MODEL ) );
    // An empty language is allowed. Otherwise it must be exactly two ASCII letters: "de" and "EN"
    // pass, while "deu" and "de-DE" fail.
    if( !language.isEmpty() && !language.matches( "^[a-zA-Z]{2}$" ) )
    {
      list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                         translate( configStructureSettings, "cowork.calls.transcription.validate.language.invalid" ),
                                         TranscriptionService.KEY_LANGUAGE ) );
    }

    // Read as an Integer. Null covers an unset value, and zero or below is rejected: 0 fails and
    // 30 passes.
    Integer chunkSeconds = configStructureSettings.getValue( TranscriptionService.KEY_CHUNK_MAX_DURATION, Integer.class );
    if( chunkSeconds == null || chunkSeconds <= 0 )
    {
      list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                         translate( configStructureSettings, "cowork.calls.transcription.validate.chunk.invalid" ),
                                         TranscriptionService.KEY_CHUNK_MAX_DURATION ) );
    }

    boolean providerOpenAi = "openai".equals( provider );
    boolean providerOvh = "ovh".equals( provider );
    boolean providerGladia = "gladia".equals( provider );
    boolean providerMistral = "mistral".equals( provider );
    boolean providerCustom = "custom".equals( provider );
    boolean providerVosk = "vosk".equals( provider );
    // Covers an empty provider as well. Validation still continues, so the summary check at the
    // end can add its own message.
    if( !providerOpenAi && !providerOvh && !providerGladia && !providerMistral && !providerCustom && !providerVosk )
    {
      list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                         translate( configStructureSettings, "cowork.calls.transcription.validate.provider.invalid" ),
                                         TranscriptionService.KEY_PROVIDER ) );
    }

    // OpenAI uses its own message text instead of checkRequired, and targets KEY_API_KEY, the same
    // field the summary check uses.
    if( providerOpenAi && transcriptionApiKey.isEmpty() )
    {
      list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                         translate( configStructureSettings,
                                                    "cowork.calls.transcription.validate.apikey.required.openai" ),
                                         TranscriptionService.KEY_API_KEY ) );
    }
    if( providerOvh )
    {
      checkRequired( configStructureSettings, list, TranscriptionService.KEY_OVH_API_KEY, ovhApiKey );
      checkRequired( configStructureSettings, list, TranscriptionService.KEY_OVH_MODEL, ovhModel );
    }
    if( providerGladia )
    {
      checkRequired( configStructureSettings, list, TranscriptionService.KEY_GLADIA_API_KEY, gladiaApiKey );
    }
    if( providerMistral )
    {
      checkRequired( configStructureSettings, list, TranscriptionService.KEY_MISTRAL_API_KEY, mistralApiKey );
      checkRequired( configStructureSettings, list, TranscriptionService.KEY_MISTRAL_MODEL, mistralModel );
    }
    if( providerCustom )
    {
      checkRequired( configStructureSettings, list, TranscriptionService.KEY_CUSTOM_URL, customEndpoint );
      checkRequired( configStructureSettings, list, TranscriptionService.KEY_CUSTOM_MODEL, customModel );
      // The URL is parsed only when it is non-empty, so an empty endpoint gets only the required
      // message. The http scheme, compared without case, gives a Warning rather than Invalid.
      // https passes with no message.
      if( !customEndpoint.isEmpty() )
      {
        try
        {
          java.net.URI uri = WhisperTranscriptionProvider.toUri( customEndpoint );
          if( "http".equalsIgnoreCase( uri.getScheme() ) )
          {
            list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Warning,
                                               translate( configStructureSettings,
                                                          "cowork.calls.transcription.validate.custom.url.http" ),
                                               TranscriptionService.KEY_CUSTOM_URL ) );
          }
        }
        catch( IllegalArgumentException e )
        {
          list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                             translate( configStructureSettings,
                                                        "cowork.calls.transcription.validate.custom.url.invalid" ),
                                             TranscriptionService.KEY_CUSTOM_URL ) );
        }
      }
    }
    if( providerVosk )
    {
      // The Vosk checks run in order, and only the first failure is reported: empty path, then
      // path traversal as judged by IOFunctions.isPathTraversal, then the file system checks.
      if( voskModelPath.isEmpty() )
      {
        list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                           translate( configStructureSettings, "cowork.calls.transcription.validate.vosk.model.required" ),
                                           TranscriptionService.KEY_VOSK_MODEL ) );
      }
      else if( IOFunctions.isPathTraversal( voskModelPath ) )
      {
        list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                           translate( configStructureSettings, "cowork.calls.transcription.validate.vosk.model.pathtraversal" ),
                                           TranscriptionService.KEY_VOSK_MODEL ) );
      }
      else
      {
        // java.io.File resolves a relative path against the working directory of the server
        // process. A path to an existing file fails the directory check, so it gets the
        // "notdirectory" message.
        File modelDir = new File( voskModelPath );
        if( !modelDir.exists() )
        {
          list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                             translate( configStructureSettings, "cowork.calls.transcription.validate.vosk.model.notfound", voskModelPath ),
                                             TranscriptionService.KEY_VOSK_MODEL ) );
        }
        else if( !modelDir.isDirectory() )
        {
          list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                             translate( configStructureSettings, "cowork.calls.transcription.validate.vosk.model.notdirectory", voskModelPath ),
                                             TranscriptionService.KEY_VOSK_MODEL ) );
        }
      }
    }
    // The summary needs KEY_API_KEY for any provider. With provider "openai" and an empty key, two
    // messages are added for the same field, one from the openai check and one from here.
    if( summaryEnabled && transcriptionApiKey.isEmpty() )
    {
      list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                         translate( configStructureSettings,
                                                    "cowork.calls.transcription.validate.apikey.required.summary" ),
                                         TranscriptionService.KEY_API_KEY ) );
    }
  }

  /**
   * Used by validate. It adds an Invalid message naming the field when the already trimmed value
   * is empty. The field name is translated from the key's own string.
   */
  private void checkRequired( @Nonnull ConfigStructureSettings configStructureSettings,
                              @Nonnull ArrayList<ConfigValidationMsg> list, @Nonnull ConfigKey key,
                              @Nonnull String value )
  {
    if( value.isEmpty() )
    {
      list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                         translate( configStructureSettings, "cowork.calls.transcription.validate.required",
                                                    translate( configStructureSettings, key.getKey() ) ),
                                         key ) );
    }
  }

  /**
   * Null becomes "" and anything else is trimmed. Every emptiness check and provider comparison in
   * this class depends on this normalisation.
   */
  private static @Nonnull String trimToEmpty( @Nullable String value )
  {
    return value == null ? "" : value.trim();
  }
}
