/*
 * Builds the settings-page structure for calls: it attaches one category to the communication
 * group, fills it with property groups, and fills each group with fields built from the current
 * settings. The framework passes keys down a chain: addCategoriesTo gets a group key,
 * addPropertyGroupsTo gets a category key, and addPropertiesTo gets a property-group key, so the
 * string keys must match across these methods. addConditionsTo shows, hides or enables fields
 * based on the dynamic-port choice and the TURN table. validate checks the STUN list, port values
 * and NAT addresses. save turns table-shaped JSON for STUN servers and reactions back into flat
 * JSON string lists.
 */
package com.inet.cowork.calls.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.LocalizedKeyWithIcon;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator2;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.remote.gui.emoji.EmojiData;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.ice4j.ice.NetworkUtils;

/**
 * Config Structure for WebRTC configuration
 */
public class CallsConfigStructure extends AbstractStructureProvider
{

  /**
   * Contributes no group of its own; the calls category is attached under the group key tested in
   * addCategoriesTo.
   */
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> configGroups, boolean advancedView,
                           @Nonnull ConfigStructureSettings configSettings )
  {

  }

  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> configCategories, @Nonnull String groupKey,
                               boolean advancedView, @Nonnull ConfigStructureSettings configSettings )
  {
    // For any other group key the set is left unchanged; the category key added here is the one
    // the remaining methods test for.
    if ( "categorygroup.communication".equals( groupKey ) )
    {
      configCategories.add( new ConfigCategory( 133, "category.cowork.calls",
                                                translate( configSettings, "category.cowork.calls" ), "cowork.calls.configuration" ) );
    }
  }

  @Override
  public URL getCategoryIcon( @Nonnull String key )
  {
    // Any key other than the calls category returns null, meaning no icon is supplied.
    switch ( key )
    {
      case "category.cowork.calls":
        return getClass().getResource( "/com/inet/cowork/calls/images/cowork_calls_48.png" );
      default:
        return null;
    }
  }

  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryKey,
                                   boolean advancedView, @Nonnull ConfigStructureSettings configSettings )
  {
    // Property groups are added only for the calls category. The TURN group is added only when
    // advancedView is true, and the transport policy select lives inside that group, so both are
    // absent in the basic view.
    if ( "category.cowork.calls".equals( categoryKey ) )
    {
      configPropertyGroups.add( new ConfigPropertyGroup( 200, "group.cowork.calls.stunserver",
                                                         translate( configSettings, "group.cowork.calls.stunserver" ) ) );

      if ( advancedView )
      {
        configPropertyGroups.add( new ConfigPropertyGroup( 300, "group.cowork.calls.turnserver",
                                                           translate( configSettings, "group.cowork.calls.turnserver" ) ) );
      }
      configPropertyGroups.add( new ConfigPropertyGroup( 400, "group.cowork.calls.rtcconnection",
                                                         translate( configSettings, "group.cowork.calls.rtcconnection" ) ) );
      configPropertyGroups.add( new ConfigPropertyGroup( 500, "group.cowork.calls.reactions",
                                                         translate( configSettings, "group.cowork.calls.reactions" ) ) );
    }

  }

  /**
   * The unchecked warning comes from the raw ArrayList.class passed to fromJson when the result is
   * assigned to List<String[]>. Each if block tests one property-group key, so one call fills at
   * most one group.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String groupKey,
                               boolean advancedView, @Nonnull ConfigStructureSettings configSettings )
  {
    // The stored value is a flat JSON string array; each entry is wrapped into a one-column row,
    // so ["a","b"] becomes rows {"a"} and {"b"}. A null parse result leaves the table empty.
    if ( "group.cowork.calls.stunserver".equals( groupKey ) )
    {
      List<String[]> stunservers = new ArrayList<>();
      String stand = configSettings.getValue( CoWorkCallsServerPlugin.CONFIG_STUN_SERVER );
      if ( !StringFunctions.isEmpty( stand ) )
      {
        String[] jsonObject = new Json().fromJson( stand, String[].class );
        if ( jsonObject != null )
        {
          for ( String string : jsonObject )
          {
            stunservers.add( new String[]{string} );
          }
        }
      }
      // The single action supplies the label for the table's add-row control.
      ConfigAction[] actions = new ConfigAction[]{
        new ConfigAction( translate( configSettings, "cowork.calls.stunserver.add" ) ),
      };
      // Column template for the only column: a SimpleText cell at index 0 that shows the add
      // placeholder.
      ConfigProperty configProperty = new ConfigProperty( 0, "", "SimpleText", null, "", null,
                                                          translate( configSettings, "cowork.calls.stunserver.add.placeholder" ) );
      addTableTo( configProperties, CoWorkCallsServerPlugin.CONFIG_STUN_SERVER, "SimpleText", configSettings, stunservers, actions,
                  configProperty );
    }

    // Unlike STUN, the TURN value is stored already table-shaped (a JSON array of string arrays),
    // so rows pass through without conversion.
    if ( "group.cowork.calls.turnserver".equals( groupKey ) )
    {
      String turnserver = configSettings.getValue( CoWorkCallsServerPlugin.CONFIG_TURN_SERVER );
      List<String[]> turnservers;
      if ( !StringFunctions.isEmpty( turnserver ) )
      {
        turnservers = new Json().fromJson( turnserver, new JsonParameterizedType( ArrayList.class, String[].class ) );
      }
      else
      {
        turnservers = new ArrayList<>();
      }

      ConfigAction[] actions = new ConfigAction[]{
        new ConfigAction( translate( configSettings, "cowork.calls.turnserver.add" ) ),
      };
      // The four column templates are server, username, credential (a Password-type cell) and TLS
      // mode, at column indexes 0 to 3; the widths 45, 20, 20 and 15 passed below add up to 100.
      ConfigProperty configPropertyServer = new ConfigProperty( 0, "", "SimpleText", null, "", null,
                                                                translate( configSettings, "cowork.calls.turnserver.server.placeholder" ) );
      ConfigProperty configPropertyUser = new ConfigProperty( 1, "", "SimpleText", null, "", null,
                                                              translate( configSettings, "cowork.calls.turnserver.username.placeholder" ) );
      ConfigProperty configPropertyCredential = new ConfigProperty( 2, "", "Password", null, "", null,
                                                                    translate( configSettings, "cowork.calls.turnserver.credentials.placeholder" ) );
      List<LocalizedKey> options = new ArrayList<>();
      // An empty value selects a plain connection and "tls" selects a secure one; these strings
      // become the fourth cell of each TURN row.
      options.add( new LocalizedKey( "", translate( configSettings, "cowork.calls.turnserver.tls.plain" ) ) );
      options.add( new LocalizedKey( "tls", translate( configSettings, "cowork.calls.turnserver.tls.secure" ) ) );
      SelectConfigProperty tlsprop = new SelectConfigProperty( 3, "", "SimpleText", null, "", null,
                                                               options );

      addTableTo( configProperties, CoWorkCallsServerPlugin.CONFIG_TURN_SERVER, "SimpleText", configSettings, turnservers, actions,
                  new int[]{45, 20, 20, 15}, configPropertyServer, configPropertyUser, configPropertyCredential, tlsprop );

      // Transport policy is stored as "all" or "relay"; addConditionsTo enables this select only
      // while the TURN table is not "[]".
      List<LocalizedKey> options2 = new ArrayList<>();
      options2.add( new LocalizedKey( "all", translate( configSettings, "cowork.calls.transportpolicy.all" ) ) );
      options2.add( new LocalizedKey( "relay", translate( configSettings, "cowork.calls.transportpolicy.relay" ) ) );

      addSelectTo( configProperties, CoWorkCallsServerPlugin.CONFIG_TRANSPORT_POLICY, configSettings, options2 );
    }

    if ( "group.cowork.calls.rtcconnection".equals( groupKey ) )
    {
      // Milliseconds carries factor 1.0 and seconds 0.001, so both units describe the same stored
      // timeout number at different scales.
      List<UnitConfigProperty.Unit> unitsTimeout = new ArrayList<>();
      unitsTimeout.add( new UnitConfigProperty.Unit( 0.001, translate( configSettings, "seconds" ) ) );
      unitsTimeout.add( new UnitConfigProperty.Unit( 1.0, translate( configSettings, "milliseconds" ) ) );
      addUnitTo( configProperties, CoWorkCallsServerPlugin.CALLS_TIMEOUT, configSettings, unitsTimeout );

      // The values are the strings "true" and "false", which must match the equalTo tests in
      // addConditionsTo that switch between the port-range fields and the fixed-port fields.
      List<LocalizedKey> options = new ArrayList<>();
      options.add( new LocalizedKey( "true", translate( configSettings, "dynamic" ) ) );
      options.add( new LocalizedKey( "false", translate( configSettings, "fix" ) ) );
      addSelectTo( configProperties, CoWorkCallsServerPlugin.CALLS_DYNAMIC_PORT, configSettings, options );

      addTo( configProperties, CoWorkCallsServerPlugin.CALLS_MIN_PORT, configSettings );
      addTo( configProperties, CoWorkCallsServerPlugin.CALLS_MAX_PORT, configSettings );

      // Resolves every configured STUN host to its IP addresses for a read-only label. This
      // performs name lookups each time the group is built.
      String stand = configSettings.getValue( CoWorkCallsServerPlugin.CONFIG_STUN_SERVER );
      StringBuilder stunIP = new StringBuilder();
      if ( !StringFunctions.isEmpty( stand ) )
      {
        String[] jsonObject = new Json().fromJson( stand, String[].class );
        if ( jsonObject != null )
        {
          for ( String string : jsonObject )
          {
            try
            {
              InetAddress[] addresses;
              addresses = InetAddress.getAllByName( new URI( "tcp://" + string ).getHost() );
              for ( InetAddress inetAddress : addresses )
              {
                // A separator of a semicolon and a non-breaking space goes between addresses but
                // not before the first one; one host can contribute several addresses.
                if ( stunIP.length() > 0 )
                {
                  stunIP.append( "; \u00A0 " );
                }
                stunIP.append( inetAddress.getHostAddress() );
              }
            }
            catch ( Exception e )
            {
              // A bad URI or unknown host is logged and only that entry is skipped; the remaining
              // servers are still resolved.
              LogManager.getConfigLogger().error( "Error with " + string, e );
            }
          }
        }
      }

      // The position is the current set size times 100, so the label sorts after the properties
      // already added; with four entries it gets 400. Its key is the one addConditionsTo ties to
      // dynamic-port visibility.
      ConfigProperty confIP = new ConfigProperty( configProperties.size() * 100, "cowork.calls.stunserver.ips", "Label",
                                                  translate( configSettings, "cowork.calls.stunserver.ips" ), stunIP, null, null );
      configProperties.add( confIP );

      addTo( configProperties, CoWorkCallsServerPlugin.CALLS_UDP_PORT, configSettings );
      addTo( configProperties, CoWorkCallsServerPlugin.CALLS_TCP_PORT, configSettings );

      // NAT addresses are stored table-shaped, as rows of one string each; validate resolves the
      // first cell of every row.
      String ipisString = configSettings.getValue( CoWorkCallsServerPlugin.CALLS_NAT_ADDRESSES );
      List<String[]> ipis;
      if ( !StringFunctions.isEmpty( ipisString ) )
      {
        ipis = new Json().fromJson( ipisString, ArrayList.class, String[].class );
      }
      else
      {
        ipis = new ArrayList<>();
      }

      ConfigAction[] actions = new ConfigAction[]{
        new ConfigAction( translate( configSettings, "cowork.calls.nat.add" ) ),
      };
      ConfigProperty configPropertyIP = new ConfigProperty( 0, "", "SimpleText", null, "", null,
                                                            translate( configSettings, "cowork.calls.nat" ) );

      addTableTo( configProperties, CoWorkCallsServerPlugin.CALLS_NAT_ADDRESSES, "SimpleText", configSettings, ipis, actions, configPropertyIP );
    }
    // An unsaved edit is preferred because it already has table shape (String[][]), so pending
    // changes survive a redraw. Only without one is the stored flat list wrapped into one-cell
    // rows.
    if ( "group.cowork.calls.reactions".equals( groupKey ) )
    {
      List<String[]> reactions = new ArrayList<>();
      String[][] changedReactions = configSettings.getChangedValue( CoWorkCallsServerPlugin.CONFIG_CALL_REACTION, String[][].class );
      if ( changedReactions != null )
      {
        for ( String[] reaction : changedReactions )
        {
          reactions.add( reaction );
        }
      }
      else
      {
        String stand = configSettings.getValue( CoWorkCallsServerPlugin.CONFIG_CALL_REACTION );
        if ( !StringFunctions.isEmpty( stand ) )
        {
          List<String> jsonObject = new Json().fromJson( stand, new JsonParameterizedType( ArrayList.class, String.class ) );
          if ( jsonObject != null )
          {
            jsonObject.forEach( ( String reaction ) -> reactions.add( new String[]{reaction} ) );
          }
        }
      }
      ConfigAction[] actions = new ConfigAction[]{
        new ConfigAction( translate( configSettings, "cowork.calls.reactions.add" ) ),
      };
      // The choices are every emoji short name, ordered by the emoji's sort order, with a missing
      // description counting as 0. Equal orders are broken by a case-insensitive short-name
      // comparison.
      List<LocalizedKeyWithIcon> options = EmojiData.getShortNameMap().entrySet().stream().sorted( ( a, b ) -> {
        String value1 = a.getValue();
        String value2 = b.getValue();
        EmojiData.EmojiDescription emoji1 = EmojiData.getEmojiDescription( value1 );
        EmojiData.EmojiDescription emoji2 = EmojiData.getEmojiDescription( value2 );
        int order = Integer.compare( emoji1 == null ? 0 : emoji1.getSortOrder(), emoji2 == null ? 0 : emoji2.getSortOrder() );
        if ( order == 0 )
        {
          return a.getKey().compareToIgnoreCase( b.getKey() );
        }
        return order;
      } ).map( e -> new LocalizedKeyWithIcon( ":" + e.getKey() + ":", ":" + e.getKey() + ":", "?method=getemoji&emojicode=" + e.getValue() ) ).collect( Collectors.toList() );

      ConfigProperty configPropertyEmoji = new SelectConfigProperty( 0, "", "SimpleText", null, "", null, options );

      // The table is constructed directly rather than through addTableTo so that setSortable(true)
      // can be applied before it is added, with the reaction setting's key used as the label key.
      TableConfigProperty tableConfigProperty = new TableConfigProperty( 0, CoWorkCallsServerPlugin.CONFIG_CALL_REACTION.getKey(), "SimpleText",
                                                                         translate( configSettings, CoWorkCallsServerPlugin.CONFIG_CALL_REACTION.getKey() ),
                                                                         null, reactions, new ConfigProperty[]{configPropertyEmoji}, actions, null );
      tableConfigProperty.setSortable( true );
      configProperties.add( tableConfigProperty );
    }

  }

  @Override
  public void addConditionsTo( @Nonnull List<ConfigConditionAction> configConditionActions, @Nonnull String categoryKey,
                               boolean advancedView, @Nonnull ConfigStructureSettings configSettings )
  {
    // Conditions are registered only for the calls category; every other category key adds
    // nothing.
    switch ( categoryKey )
    {

      case "category.cowork.calls":
        // deaktive settings if turn is empty
        ConfigCondition turnFeldNotEmpty = ConditionGenerator2.not
        ( ConditionGenerator2.prop( CoWorkCallsServerPlugin.CONFIG_TURN_SERVER ).equalTo( "[]" ) );
        // The transport policy is enabled only while the TURN value differs from "[]", the JSON
        // text of an empty list.
        configConditionActions
        .add( ConditionGenerator2.prop( CoWorkCallsServerPlugin.CONFIG_TRANSPORT_POLICY ).enableIf( turnFeldNotEmpty ) );

        // For "true", the port range and the STUN IP label are shown; for "false", the fixed
        // UDP/TCP ports and the NAT table are shown. Either stored value therefore shows exactly
        // one of the two sets.
        ConfigCondition dynamicPort = ConditionGenerator2.prop( CoWorkCallsServerPlugin.CALLS_DYNAMIC_PORT ).equalTo( "true" );
        configConditionActions.add( ConditionGenerator2.prop( CoWorkCallsServerPlugin.CALLS_MIN_PORT ).visibleIf( dynamicPort ) );
        configConditionActions.add( ConditionGenerator2.prop( CoWorkCallsServerPlugin.CALLS_MAX_PORT ).visibleIf( dynamicPort ) );
        configConditionActions.add( ConditionGenerator2.prop( "cowork.calls.stunserver.ips" ).visibleIf( dynamicPort ) );

        ConfigCondition staticPort = ConditionGenerator2.prop( CoWorkCallsServerPlugin.CALLS_DYNAMIC_PORT ).equalTo( "false" );
        configConditionActions.add( ConditionGenerator2.prop( CoWorkCallsServerPlugin.CALLS_UDP_PORT ).visibleIf( staticPort ) );
        configConditionActions.add( ConditionGenerator2.prop( CoWorkCallsServerPlugin.CALLS_TCP_PORT ).visibleIf( staticPort ) );
        configConditionActions.add( ConditionGenerator2.prop( CoWorkCallsServerPlugin.CALLS_NAT_ADDRESSES ).visibleIf( staticPort ) );

        break;

      default:
        break;
    }
  }

  @Override
  public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> validationMessages, @Nonnull ArrayList<ConfigConditionAction> conditionActions,
                        @Nonnull ConfigStructureSettings configuration )
  {
    if ( "category.cowork.calls".equals( categoryKey ) )
    {
      // 1) Check if STUN server list is empty when it shouldn't be.
      List<String> names = null;
      // A changed value arrives in table shape and goes through parseStunServers, while the saved
      // value is a flat string list and is parsed directly. Both paths end in a List<String>.
      String value = configuration.getChangedValue( CoWorkCallsServerPlugin.CONFIG_STUN_SERVER.getKey() );
      if ( value != null )
      {
        names = parseStunServers( value );
      }
      else
      {
        String v = configuration.getValue( CoWorkCallsServerPlugin.CONFIG_STUN_SERVER );
        if ( v != null )
        {
          names = new Json().fromJson( v, new JsonParameterizedType( ArrayList.class, String.class ) );
        }
      }
      // Only a present but empty list triggers a Confirmation message rather than an Invalid one;
      // a null list, meaning no value at all, produces no message.
      if ( names != null && names.isEmpty() )
      {
        validationMessages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Confirmation,
                                                         translate( configuration, "cowork.calls.stunserver.validate.empty" ),
                                                         CoWorkCallsServerPlugin.CONFIG_STUN_SERVER ) );
      }

      // 2) Check if port range is valid
      int minPortValue = configuration.getValue( CoWorkCallsServerPlugin.CALLS_MIN_PORT, Integer.class );
      // Both values are unboxed into int, so 0/0 is the case treated as "no range given".
      int maxPortValue = configuration.getValue( CoWorkCallsServerPlugin.CALLS_MAX_PORT, Integer.class );
      // A port range is provided unless both min and max port are zero
      if ( minPortValue != 0 || maxPortValue != 0 )
      {
        // check if min port is in a valid range
        if ( !NetworkUtils.isValidPortNumber( minPortValue ) )
        {
          // The message text names the range 1024 to 65535 as its arguments.
          validationMessages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                           translate( configuration, "cowork.invalid.port",
                                                                      new Object[]{1024, 65535} ),
                                                           CoWorkCallsServerPlugin.CALLS_MIN_PORT ) );
        }

        // check if max port is in a valid range and larger or equal to min port
        if ( !NetworkUtils.isValidPortNumber( maxPortValue ) || minPortValue > maxPortValue )
        {
          // The lower bound reported is the larger of 1024 and the min port, so min 5000 gives
          // "5000..65535" and min 80 gives "1024..65535". The same message also covers max being
          // below min.
          validationMessages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                           translate( configuration, "cowork.invalid.port",
                                                                      new Object[]{Math.max( 1024, minPortValue ), 65535} ),
                                                           CoWorkCallsServerPlugin.CALLS_MAX_PORT ) );
        }
      }

      // 3) Check udp port is in a valid range
      Integer udpPortValue = configuration.getValue( CoWorkCallsServerPlugin.CALLS_UDP_PORT, Integer.class );
      // A null value means the port is unset and is skipped; 0 is accepted here, unlike the 1024
      // bound quoted for the range fields.
      if ( udpPortValue != null )
      {
        if ( udpPortValue < 0 || udpPortValue > 65535 )
        {
          validationMessages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                           translate( configuration, "cowork.invalid.port",
                                                                      new Object[]{0, 65535} ),
                                                           CoWorkCallsServerPlugin.CALLS_UDP_PORT ) );
        }
      }

      // 4) Check tcp port is in a valid range
      Integer tcpPortValue = configuration.getValue( CoWorkCallsServerPlugin.CALLS_TCP_PORT, Integer.class );
      if ( tcpPortValue != null )
      {
        if ( tcpPortValue < 0 || tcpPortValue > 65535 )
        {
          validationMessages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                           translate( configuration, "cowork.invalid.port",
                                                                      new Object[]{0, 65535} ),
                                                           CoWorkCallsServerPlugin.CALLS_TCP_PORT ) );
        }
      }

      // 5) check ip adresses for nat are true value
      String nat = configuration.getValue( CoWorkCallsServerPlugin.CALLS_NAT_ADDRESSES );
      // The first failure ends the loop and yields a single Invalid message built from the
      // exception, whether the cause is unparsable JSON or an unresolvable first cell. Host names
      // trigger a lookup, while literal IPs are parsed directly.
      if ( !StringFunctions.isEmpty( nat ) )
      {
        try
        {
          ArrayList<String[]> jsonObject = new Json().fromJson( nat, ArrayList.class, String[].class );
          for ( String[] strings : jsonObject )
          {
            InetAddress.getByName( strings[0] );
          }
        }
        catch ( Exception e )
        {
          validationMessages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, StringFunctions.getUserFriendlyErrorMessage( e ), CoWorkCallsServerPlugin.CALLS_NAT_ADDRESSES ) );
        }
      }
    }
  }

  @Override
  public ConfigStructure.SaveState save( String propKey, String propValue, @Nonnull ConfigStructureSettings configuration )
  {
    // The STUN table's JSON is flattened to a string list before storing, which is the format
    // addPropertiesTo and validate read back. An empty list is stored as null.
    if ( "cowork.calls.stunserver".equals( propKey ) )
    {
      List<String> values = parseStunServers( propValue );
      String save;
      if ( values.isEmpty() )
      {
        save = null;
      }
      else
      {
        save = new Json().toJson( values );
      }
      configuration.save( propKey, save );
      return ConfigStructure.SaveState.SAVE;
    }

    // Reactions are flattened the same way; the reaction table reads this flat list whenever no
    // unsaved change exists.
    if ( "cowork.calls.reactions".equals( propKey ) )
    {
      List<String> values = parseReactions( propValue );
      String save;
      if ( values.isEmpty() )
      {
        save = null;
      }
      else
      {
        save = new Json().toJson( values );
      }
      configuration.save( propKey, save );
      return ConfigStructure.SaveState.SAVE;
    }

    // Every other key is saved by the inherited logic unchanged.
    return super.save( propKey, propValue, configuration );
  }

  /**
   * Takes the first cell of each row and drops empty cells, so [["a"],[""],["b"]] yields
   * ["a","b"]. Cells are not trimmed, and empty or null input yields an empty list, never null.
   */
  protected List<String> parseReactions( String value )
  {
    List<String> jreactions = new ArrayList<>();
    if ( !StringFunctions.isEmpty( value ) )
    {
      List<String[]> jsonObject = new Json().fromJson( value, new JsonParameterizedType( ArrayList.class, String[].class ) );
      if ( jsonObject != null )
      {
        for ( String[] string : jsonObject )
        {
          String reaction = string[0];
          if ( !StringFunctions.isEmpty( reaction ) )
          {
            jreactions.add( reaction );
          }
        }
      }
    }
    return jreactions;
  }

  /**
   * Parse stun server form Json string to list.
   *
   * @param value field content in Json
   * @return List of stun servers
   */
  protected List<String> parseStunServers( String value )
  {
    // Works like parseReactions but trims each kept entry, so [[" x "],[""]] yields ["x"]; empty
    // input returns an empty list, never null.
    List<String> stunserver = new ArrayList<>();
    if ( !StringFunctions.isEmpty( value ) )
    {
      List<String[]> jsonObject = new Json().fromJson( value, new JsonParameterizedType( ArrayList.class, String[].class ) );
      if ( jsonObject != null )
      {
        for ( String[] string : jsonObject )
        {
          String server = string[0];
          if ( !StringFunctions.isEmpty( server ) )
          {
            stunserver.add( server.trim() );
          }
        }
      }
    }
    return stunserver;
  }

}
