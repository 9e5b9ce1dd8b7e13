package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * The commands found for a {@link CommandsRequest}.
 */
@JsonData
public class CommandsResponse {

    /**
     * Stored as passed in; the constructor does not copy the list.
     */
    private List<CommandSuggestion> commands;

    /**
     * Creates a new instance.
     *
     * @param commands the commands found
     */
    public CommandsResponse( List<CommandSuggestion> commands ) {
        this.commands = commands;
    }
}
