/*
 * Suggests chat commands for a channel. It asks every registered CoWorkCommandProvider for its
 * commands and splits each command text into the part the user types and a trailing hint. It keeps
 * those whose typed part starts with the phrase, ignoring case. The matches are sorted
 * case-insensitively and at most ten are returned.
 */
package com.inet.cowork.server.handler;

import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.api.commands.CommandDescription;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.data.CommandSuggestion;
import com.inet.cowork.server.data.CommandsRequest;
import com.inet.cowork.server.data.CommandsResponse;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler to propose possible commands in CoWork chat.
 *
 */
public class CommandsHandler extends CoWorkHandler<CommandsRequest, CommandsResponse> {

    /**
     * Returns list of commands that start with the phrase
     *
     * @param request  the request
     * @param response the response
     * @param input    the CommandsRequest argument
     * @return CommandsResponse
     * @throws IOException if an output error occurs
     */
    public CommandsResponse suggestCommands(HttpServletRequest request, HttpServletResponse response, CommandsRequest input)
            throws IOException {
        List<CommandSuggestion> commands = new ArrayList<>();
        String phrase = input.getPhrase();
        for (CoWorkCommandProvider commandProvider : ServerPluginManager.getInstance().get(CoWorkCommandProvider.class)) {
            List<CommandDescription> providerCommands = commandProvider.getCommands(input.getChannelID());
            // A provider may return null; it then contributes no suggestions.
            if (providerCommands != null) {
                for (CommandDescription command : providerCommands) {
                    String cmd = command.getCommand();
                    String after = "";
                    // Splits at the first "<", so "/remind <time>" gives the command "/remind "
                    // and the hint "<time>".
                    int i = cmd.indexOf("<");
                    if (i >= 0) {
                        after = cmd.substring(i);
                        cmd = cmd.substring(0, i);
                    }
                    // Runs after the "<" split, keeps the "#" in the command and replaces any
                    // earlier hint. For "/x#a <b>", the first step gives "/x#a " and "<b>", and
                    // this step gives "/x#" and "a ".
                    i = cmd.indexOf("#");
                    if (i >= 0) {
                        after = cmd.substring(i + 1);
                        cmd = cmd.substring(0, i + 1);
                    }
                    // A null or empty phrase keeps every command. Only the typed part is matched,
                    // never the hint.
                    if (!StringFunctions.isEmpty(phrase) && !cmd.toLowerCase().startsWith(phrase.toLowerCase())) {
                        continue;
                    }
                    commands.add(new CommandSuggestion(cmd, after, command.getHelpText()));
                }
            }
        }
        // Sorting happens before truncation, so the ten kept are the alphabetically first matches,
        // not the first ones found.
        commands.sort((cmd1, cmd2) -> cmd1.getCommand().compareToIgnoreCase(cmd2.getCommand()));
        if (commands.size() > 10) {
            commands = commands.subList(0, 10);
        }
        return new CommandsResponse(commands);
    }

    @Override
    public String getMethodName() {
        return "cowork.commands";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public CommandsResponse handle(HttpServletRequest request, HttpServletResponse response, CommandsRequest input) throws IOException {
        return suggestCommands(request, response, input);
    }
}
