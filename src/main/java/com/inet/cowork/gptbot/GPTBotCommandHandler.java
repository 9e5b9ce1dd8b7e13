/*
 * Answers chat messages that start with "gpt " by sending the rest of the text to a configured
 * chat completions service and posting the reply into the channel. On the calling thread it reads
 * the configuration once, checks for a key and posts a placeholder message. A task on the common
 * ForkJoinPool then sends the request and overwrites that placeholder, by its id, with either the
 * answer or an error text. The configuration snapshot and key are captured by that task.
 * getCommands advertises the command.
 */
package com.inet.cowork.gptbot;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.api.commands.CommandDescription;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.gptbot.structure.GPTBotStructureProvider;
import com.inet.id.GUID;
import com.inet.lib.json.Json;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nullable;

public class GPTBotCommandHandler implements CoWorkCommandHandler, CoWorkCommandProvider
{

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean handleCommandMessage( final GUID channelId, final GUID messageId, final GUID userId, final String content )
  {
    // The prefix includes the trailing space, so "gpt" alone is not matched; returning false lets
    // other handlers look at the message.
    if( !content.startsWith( "gpt " ) )
    {
      return false; // not the gpt command
    }
    Configuration current = ConfigurationManager.getInstance().getCurrent();
    String apiKey = (String) current.get( GPTBotStructureProvider.API_KEY );
    // The key's default is the empty string, so an unset key is treated like a missing one.
    if( apiKey == null || apiKey.isEmpty() )
    {
      // Returning true marks the command as handled even though only the notice is posted.
      CoWorkManager.getInstance().addMessage( null, channelId, null, messageId, CoWorkGPTBotServerPlugin.MSG.getMsg( "apikeymissing" ), null );
      return true;
    }
    // The placeholder must exist before the task starts, since the task only ever updates this
    // message by its id.
    CoWorkMessage placeholderMessage = CoWorkManager.getInstance().addMessage( null, channelId, null, messageId, CoWorkGPTBotServerPlugin.MSG.getMsg( "thinking" ), null );

    // The method returns at once while the request runs in the background, so the chat is not
    // blocked by the network call.
    ForkJoinPool.commonPool().execute( () -> {
      try
      {
        URL url = new URL( current.get( GPTBotStructureProvider.API_URL ) );
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod( "POST" );
        con.setRequestProperty( "Content-Type", "application/json; utf-8" );
        con.setRequestProperty( "Authorization", "Bearer " + apiKey );
        con.setDoOutput( true );


        HashMap<String, Object> record = new HashMap<>();
        // The model name is fixed here and is not part of the settings.
        record.put( "model", "gpt-3.5-turbo" );
        List<Object> messages = new ArrayList<>();

        HashMap<String, Object> systemMessage = new HashMap<>();
        systemMessage.put( "role", "system" );
        systemMessage.put( "content", current.get( GPTBotStructureProvider.SYSTEM_PROMPT ) );
        messages.add( systemMessage );

        HashMap<String, Object> userMessage = new HashMap<>();
        userMessage.put( "role", "user" );
        // Only "gpt" is cut off, so the space stays, e.g. "gpt hello" sends " hello".
        userMessage.put( "content", content.substring( "gpt".length() ) );

        messages.add( userMessage );
        record.put( "messages", messages );
        String jsonInputString = new Json().toJson( record );
        // Writing and closing the body before reading the response sends the request.
        try(OutputStream os = con.getOutputStream())
        {
          byte[] input = jsonInputString.getBytes( StandardCharsets.UTF_8 );
          os.write( input, 0, input.length );
        }
        // For an error HTTP status getInputStream throws, which ends in the catch below.
        try(Scanner scanner = new Scanner( con.getInputStream(), StandardCharsets.UTF_8.name() ))
        {
          // "\\A" as delimiter reads the whole response at once
          var responseString = scanner.useDelimiter( "\\A" ).next();

          var json = new Json().fromJson( responseString, HashMap.class );
          var choices = (List<?>) json.get( "choices" );
          // Only the first choice is used; a missing or empty field makes a cast or lookup throw,
          // which is also caught below.
          var choice = (HashMap<?, ?>) choices.get( 0 );
          var message = (HashMap<?, ?>) choice.get( "message" );
          var text = (String) message.get( "content" );
          CoWorkManager.getInstance().updateMessage( channelId, placeholderMessage.getId(), text );
        }
      }
      catch( Exception e )
      {
        // Any failure, from a bad URL to an odd response, leaves the placeholder showing the error
        // text; the exception itself is not passed on.
        CoWorkManager.getInstance().updateMessage( channelId, placeholderMessage.getId(), CoWorkGPTBotServerPlugin.MSG.getMsg( "error" ) );
      }
    } );
    return true;
  }

  /**
   * A new list is built on every call, and the same command is listed whatever the channel.
   */
  @Override
  public @Nullable List<CommandDescription> getCommands( GUID channelId )
  {
    List<CommandDescription> descriptions = new ArrayList<>();
    descriptions.add( new CommandDescription( "gpt <text>", CoWorkGPTBotServerPlugin.MSG.getMsg( "gptcommanddescription" ) ) );
    return descriptions;
  }

}
