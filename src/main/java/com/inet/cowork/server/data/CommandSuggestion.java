package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

/**
 * A command offered to the client while it types a command.
 */
@JsonData
public class CommandSuggestion {

    /**
     * The command name, without the parameter part held in parameterHint.
     */
    private String command;

    /**
     * The part of the command after its name, e.g. "&lt;user&gt;"; empty if there is none.
     */
    private String parameterHint;

    /**
     * The text that explains the command to the user.
     */
    private String helpText;

    /**
     * Creates a new instance.
     *
     * @param command the command
     * @param parameterHint the hint for the parameters
     * @param helpText the help text
     */
    public CommandSuggestion( String command, String parameterHint, String helpText ) {
        this.command = command;
        this.parameterHint = parameterHint;
        this.helpText = helpText;
    }

    /**
     * @return the command
     */
    public String getCommand() {
        return command;
    }
}
