package com.inet.cowork.api.commands;

import javax.annotation.Nullable;

/**
 * Describes a command: its text without the slash, e.g. "run &lt;name&gt;", and a help text.
 */
public class CommandDescription
{
    /**
     * Stored without the slash. By the constructor docs, the text from the first '<' or '#' on is
     * the parameter part.
     */
    private final String command;

    private final String helpText;

    /**
     * Creates a description.
     *
     * @param command the command without the slash; a parameter part starts at '&lt;' or '#'
     * @param helpText the help text, or null
     */
    public CommandDescription( String command, @Nullable String helpText )
    {
        // Both values are kept as given, with no check on the command.
        this.command = command;
        this.helpText = helpText;
    }

    /**
     * @return the command without the slash
     */
    public String getCommand()
    {
        return command;
    }

    /**
     * @return the help text, or null
     */
    @Nullable
    public String getHelpText()
    {
        return helpText;
    }
}
