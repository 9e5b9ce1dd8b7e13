/*
 * Registers the GPT chat bot with the server. One GPTBotCommandHandler is registered as both
 * command handler and command provider, so the object that answers the "gpt" command is also the
 * one that lists it. A structure provider is registered beside it to expose the bot's settings.
 * MSG is the shared text lookup for both, and the lifecycle hooks do no work.
 */
package com.inet.cowork.gptbot;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.gptbot.structure.GPTBotStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

@PluginInfo( id = "cowork.gptbot", group = "samples", dependencies = "cowork", //
    version = "23.10.422", icon="com/inet/cowork/gptbot/cowork_openai_48.png")
public class CoWorkGPTBotServerPlugin implements ServerPlugin
{
  /**
   * The message provider for this plugin.
   */
  public static final I18nMessages MSG = new I18nMessages( "com.inet.cowork.gptbot.structure.i18n.ConfigStructure", CoWorkGPTBotServerPlugin.class );

  @Override
  public void registerExtension( ServerPluginManager spm )
  {
    // A single instance backs both registrations below, so handled and listed commands cannot
    // drift apart.
    GPTBotCommandHandler commandHandler = new GPTBotCommandHandler();
    spm.register( CoWorkCommandHandler.class, commandHandler );
    spm.register( CoWorkCommandProvider.class, commandHandler );
    spm.register( ConfigStructureProvider.class, new GPTBotStructureProvider() );
  }

  /**
   * init, reset and restart are empty; all setup happens in registerExtension.
   */
  @Override
  public void init( ServerPluginManager spm )
  {
  }

  @Override
  public void reset()
  {
  }

  @Override
  public void restart()
  {
  }
}
