/*
 * Describes the bot's settings page and holds the configuration keys that the command handler
 * reads. The framework asks in turn for categories of a group, property groups of a category and
 * properties of a property group; each method adds something only for the id this class itself
 * created. So "categorygroup.communication" leads to category "cowork.gpt.bot", then to
 * "cowork.gpt.bot.settings", then to the key and system prompt properties. API_URL is read by the
 * handler but is not added as a property here.
 */
package com.inet.cowork.gptbot.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GPTBotStructureProvider extends AbstractStructureProvider
{

  /**
   * The key of the chat service; the empty default means no key is set.
   */
  public static final ConfigKey API_KEY = new ConfigKey( "cowork.gpt.bot.openaikey", "", String.class );
  /**
   * Sent as the system message ahead of every user request.
   */
  public static final ConfigKey SYSTEM_PROMPT = new ConfigKey( "cowork.gpt.bot.openaisystemprompt", "You are a helpful assistant that will do its best to fulfill the user request.", String.class );
  /**
   * The address of the chat completions service.
   */
  public static final ConfigKey API_URL = new ConfigKey( "cowork.gpt.bot.openaiurl", "https://api.openai.com/v1/chat/completions", String.class );

  /**
   * No own group is added; the category goes into the existing communication group.
   */
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean isAdmin, @Nonnull ConfigStructureSettings settings )
  {

  }

  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String group, boolean isAdmin,
                               @Nonnull ConfigStructureSettings settings )
  {
    switch( group )
    {
      case "categorygroup.communication":
        // The id "cowork.gpt.bot" must match the one checked in getCategoryIcon and
        // addPropertyGroupsTo, or the page loses its icon or settings.
        categories.add( new ConfigCategory( 199, "cowork.gpt.bot", "CoWork GPT", "cowork.gpt.bot" ) );
        break;
      default:
        break;
    }
  }

  @Override
  public URL getCategoryIcon( @Nonnull String category )
  {
    // Other categories get null, so this provider supplies no icon for them.
    return "cowork.gpt.bot".equals( category ) ? getClass().getResource( "/com/inet/cowork/gptbot/cowork_openai_48.png" ) : null;
  }

  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String category, boolean isAdmin,
                                   @Nonnull ConfigStructureSettings settings )
  {
    switch( category )
    {
      case "cowork.gpt.bot":
        // This id must match the check in addPropertiesTo.
        propertyGroups.add( new ConfigPropertyGroup( 100, "cowork.gpt.bot.settings" ) );
        break;
      default:
        break;
    }
  }

  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroup, boolean isAdmin,
                               @Nonnull ConfigStructureSettings settings )
  {
    if( "cowork.gpt.bot.settings".equals( propertyGroup ) )
    {
      // The key and the system prompt are added in this order.
      addTo( properties, API_KEY, settings );
      addTo( properties, SYSTEM_PROMPT, settings );
    }
  }

  /**
   * No validation messages or actions are added, so any values are accepted.
   */
  @Override
  public void validate( @Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> notification, @Nonnull ConfigStructureSettings configurationSettings )
  {
  }
}
