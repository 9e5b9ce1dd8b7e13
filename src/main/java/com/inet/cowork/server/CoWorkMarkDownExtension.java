package com.inet.cowork.server;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.PluginCoWorkMarkDownExtension;
import com.inet.id.GUID;
import com.inet.lib.json.FastStringReader;
import com.inet.lib.markdown.MarkDown2Html;
import com.inet.lib.markdown.MarkDownExtension;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.emoji.EmojiData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * MarkDown extension for CoWork which supports emoji short names, Unicode emojis, text emoticons and mentions.
 */
public class CoWorkMarkDownExtension implements MarkDownExtension {

    /**
     * The default extension to use in the MarkDown parser.
     */
    public static final CoWorkMarkDownExtension defaultExtension     = new CoWorkMarkDownExtension( false, false, true );

    /**
     * The extension which adds span tags around hyperlinks.
     */
    public static final CoWorkMarkDownExtension hyperlinkExtension   = new CoWorkMarkDownExtension( false, true, true );

    /**
     * The extension which writes all emojis as plain characters. Plugin extensions are not used.
     */
    public static final CoWorkMarkDownExtension plainEmojiExtension  = new CoWorkMarkDownExtension( true, false, false );

    /**
     * Extension which only marks emojis and mentions with tokens. Plugin extensions are not used.
     */
    public static final CoWorkMarkDownExtension tokenExtension       = new CoWorkMarkDownExtension( false, false, false );

    /**
     * The default converter which should be used for all parsing.
     */
    public static final MarkDown2Html           defaultConverter     = new MarkDown2Html().blankTarget( true ).hardbreak( true )
                                                                                      .emptyLine( true )
                                                                                      .extension( defaultExtension );

    /**
     * The converter which should be used for all hyperlink parsing.
     */
    public static final MarkDown2Html           hyperlinkConverter   = new MarkDown2Html().blankTarget( true ).hardbreak( true )
                                                                                      .emptyLine( true )
                                                                                      .extension( hyperlinkExtension );

    /**
     * The converter which writes emojis as plain characters.
     */
    public static final MarkDown2Html           plainEmojiConverter  = new MarkDown2Html().blankTarget( true ).hardbreak( true )
                                                                                      .emptyLine( true )
                                                                                      .extension( plainEmojiExtension );

    /**
     * Plugin extensions are looked up once, when the class is loaded, so plugins registered later
     * are not seen.
     */
    private static final List<PluginCoWorkMarkDownExtension> pluginExtensions = ServerPluginManager.getInstance().get( PluginCoWorkMarkDownExtension.class );

    private boolean                                          plainEmoji;
    private boolean                                          hyperlinkSpans;
    private boolean                                          pluginsEnabled;

    /**
     * @param plainEmoji true if emojis should be exported as plain emoji text
     * @param hyperlinkSpans true if span tags around hyperlinks should be done. Needed by client part.
     * @param pluginsEnabled true if the markdown extensions of other plugins should be used
     */
    public CoWorkMarkDownExtension( boolean plainEmoji, boolean hyperlinkSpans, boolean pluginsEnabled )
    {
        this.plainEmoji = plainEmoji;
        this.hyperlinkSpans = hyperlinkSpans;
        this.pluginsEnabled = pluginsEnabled;
    }

    /**
     * Reads emoji short names (e.g. :smile:), Unicode emojis, plain text based emojis like :-) and mentions
     *
     * @param firstChar the last read character
     * @param reader the input stream
     * @param tokenTarget the result (can be used via
     *            invokation of {@link Consumer#accept(Object)}
     * @param insideHyperlink true if we read a hyperlink
     * @return if a token was found
     */
    @Override
    public boolean read( int firstChar, FastStringReader reader, Consumer<MarkDownToken> tokenTarget, boolean insideHyperlink )
    {
        // The default branch falls through its break into the end of the switch; '-1' returns at
        // once without asking plugins.
        switch( firstChar )
        {
            case -1:
                return false;
            default :
                {
                    // Text emoticons are tried before Unicode emojis, and readTextEmoticon also
                    // tries the plugin extensions when it finds no emoticon.
                    if( readTextEmoticon( reader, firstChar, tokenTarget, insideHyperlink ) )
                    {
                        return true;
                    }
                    // try a Unicode emoji
                    int indexPosition = reader.getIndexPosition();
                    // Steps back so that the search tree sees firstChar again as the start of the
                    // emoji.
                    reader.back();
                    Map.Entry<String, String> entry = EmojiData.getUnicodeSearchTree().find( reader );
                    if( entry != null )
                    {
                        // The position is moved to just after the matched character sequence. For
                        // example, starting at index 5 (after a read at 4) with a 2-char match
                        // gives 4 + 2 = 6.
                        reader.setIndexPosition( indexPosition - 1 + entry.getValue().length() );
                        tokenTarget.accept( new EmojiToken( entry.getKey(), false ) );
                        return true;
                    }
                    reader.setIndexPosition( indexPosition );
                    break;
                }
            case ':' :
                {
                    String emojiName = readEmojiShortName( reader );
                    if( !StringFunctions.isEmpty( emojiName ) )
                    {
                        tokenTarget.accept( new EmojiToken( emojiName, true ) );
                        return true;
                    }
                    return readTextEmoticon( reader, firstChar, tokenTarget, insideHyperlink );
                }
            case '@' :
                // Mention keywords are matched case-insensitively, so "@User:" is accepted as
                // well.
                firstChar = reader.read();
                firstChar = Character.toLowerCase( firstChar );
                switch( firstChar )
                {
                    case 'g' :
                        if( expectText( reader, "roup:" ) )
                        {
                            // @group:<guid>
                            String groupGUID = readGuidText( reader );
                            if( groupGUID != null )
                            {
                                // A mention of a deleted group or user still becomes a token, with
                                // a localized "deleted" text as display name.
                                UserGroupInfo group = UserGroupManager.getInstance().getGroup( GUID.valueOf( groupGUID ) );
                                final String groupName = group != null ? group.getDisplayName()
                                                                       : CoWorkI18n.MSG_SERVER.getMsg( "cowork.mention.group.deleted" );
                                tokenTarget.accept( new MentionToken( groupName, "@group:" + groupGUID ) );
                                return true;
                            }
                        }
                        break;
                    case 'u' :
                        if( expectText( reader, "ser:" ) )
                        {
                            // @user:<guid>
                            String userGUID = readGuidText( reader );
                            if( userGUID != null )
                            {
                                UserAccount user = UserManager.getInstance().getUserAccount( GUID.valueOf( userGUID ) );
                                final String userName = user != null ? user.getDisplayName()
                                                                     : CoWorkI18n.MSG_SERVER.getMsg( "cowork.mention.user.deleted" );
                                tokenTarget.accept( new MentionToken( userName, "@user:" + userGUID ) );
                                return true;
                            }
                        }
                        break;
                    case 'c' :
                        if( expectText( reader, "hannel:" ) )
                        {
                            // @channel:all
                            if( expectText( reader, "all" ) )
                            {
                                tokenTarget.accept( new MentionToken( "all", "@channel:all" ) );
                                return true;
                            }

                            // @channel:online
                            if( expectText( reader, "online" ) )
                            {
                                tokenTarget.accept( new MentionToken( "online", "@channel:online" ) );
                                return true;
                            }
                        }
                        break;
                    default :
                        break;
                }
                // Undoes the read of the character after '@' so that plugin extensions see the
                // reader at the same position as before.
                reader.back();
                firstChar = '@';
                break;
        }

        // read the plugin extension
        return readPluginExtension( firstChar, reader, tokenTarget, insideHyperlink );
    }

    /**
     * Read the plugin extensions
     * 
     * @param firstChar the first character to check for
     * @param reader the reader to read all the data from
     * @param consumer the result here
     * @param insideHyperlink true if we are working on links
     * @return true if it is consumed (will be no more tested on other extensions )
     */
    boolean readPluginExtension( int firstChar, FastStringReader reader, Consumer<MarkDownToken> consumer, boolean insideHyperlink )
    {
        // The plain emoji and token extensions skip all plugin extensions.
        if( !pluginsEnabled )
        {
            return false;
        }
        for( PluginCoWorkMarkDownExtension extensions : pluginExtensions )
        {
            // The first plugin extension that accepts the input wins; later ones are not asked.
            if( extensions.read( firstChar, reader, consumer, insideHyperlink ) )
            {
                return true;
            }
        }
        return false;

    }

    /**
     * Reads a name up to the closing colon and returns it only if it is a known short name;
     * otherwise every character read here is unread again.
     */
    private static String readEmojiShortName( @Nonnull FastStringReader reader )
    {
        StringBuilder emojiName = new StringBuilder();
        int depth = 0;
        while( true )
        {
            int ch = reader.read();
            depth++;

            // depth > 1 rejects an empty name, as in "::".
            if( ch == ':' && depth > 1 )
            {
                String emojiRes = emojiName.toString();
                if( EmojiData.getShortNameMap().containsKey( emojiRes ) )
                {
                    return emojiRes;
                }
                break;
            }

            // An end of input (-1) is not a letter or digit and also stops the loop here.
            if( !Character.isLetterOrDigit( ch ) && ch != '_' && ch != '-' && ch != '+' )
            {
                break;
            }
            emojiName.append( (char)ch );
        }

        // step back to end of emoji-name
        for( int i = 0; i < depth; i++ )
        {
            reader.back();
        }
        return null; // no short name found
    }

    /**
     * Matches a text emoticon of up to four characters that must follow whitespace or start the
     * text.
     */
    private boolean readTextEmoticon( @Nonnull FastStringReader reader, int firstChar, Consumer<MarkDownToken> consumer,
                                      boolean insideHyperlink )
    {
        // emoticons need an whitespace in front
        int oldpos = reader.getIndexPosition();
        // oldpos - 2 is the character before firstChar, because firstChar has already been read.
        // At position 1 or less there is no earlier character, and the emoticon is accepted as the
        // start of the text.
        if( oldpos > 1 )
        {
            reader.setIndexPosition( oldpos - 2 );
            int previous = reader.read();
            reader.setIndexPosition( oldpos );
            switch( previous )
            {
                case '\t' :
                case '\n' :
                case '\r' :
                case ' ' :
                    break;
                default :
                    return readPluginExtension( firstChar, reader, consumer, insideHyperlink );
            }
        }

        // no short name, then try emoticon
        StringBuilder emoticonBuilder = null;
        int ch = firstChar;
        while( true )
        {
            switch( ch )
            {
                case -1 :
                case '\t' :
                case '\n' :
                case '\r' :
                case ' ' :
                    break;
                case ':' :
                case ';' :
                case '(' :
                case ')' :
                case '-' :
                case '/' :
                case '\\' :
                case '|' :
                case '>' :
                case '<' :
                case '\'' :
                case '*' :
                case '=' :
                case 'p' :
                case 'b' :
                case 'o' :
                case 'c' :
                case 'C' :
                case 'D' :
                case 'O' :
                case 'P' :
                case '3' :
                case '8' :
                    if( emoticonBuilder == null )
                    {
                        emoticonBuilder = new StringBuilder();
                    }
                    emoticonBuilder.append( (char)ch );
                    // Emoticons longer than four characters are rejected as a whole.
                    if( emoticonBuilder.length() <= 4 )
                    {
                        ch = reader.read();
                        continue;
                    }
                    emoticonBuilder = null;
                    break;
                default :
                    emoticonBuilder = null;
                    break;
            }
            break;
        }
        if( emoticonBuilder != null )
        {
            String emoji = EmojiData.getTextEmojiMap().get( emoticonBuilder.toString() );
            if( emoji != null )
            {
                // The loop has read one character past the emoticon, the end marker, so it is
                // unread here.
                reader.back();
                consumer.accept( new EmojiToken( emoji, false ) );
                return true;
            }
        }
        reader.setIndexPosition( oldpos );

        return readPluginExtension( firstChar, reader, consumer, insideHyperlink );
    }

    /**
     * Matching is case-insensitive on the input side only, so the expected text must be in lower
     * case. On a mismatch every character read, including the failing one, is unread.
     */
    private static boolean expectText( @Nonnull FastStringReader reader, @Nonnull String text )
    {
        for( int i = 0; i < text.length(); i++ )
        {
            if( text.charAt( i ) != Character.toLowerCase( reader.read() ) )
            {
                while( i >= 0 )
                {
                    reader.back();
                    i--;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Exactly 25 letters or digits are taken as a GUID; any other character within them unreads
     * all of it and gives null.
     */
    private static String readGuidText( @Nonnull FastStringReader reader )
    {
        StringBuilder guid = new StringBuilder();
        for( int i = 0; i < 25; i++ )
        {
            int ch = reader.read();
            if( Character.isLetterOrDigit( ch ) )
            {
                guid.append( (char)ch );
            }
            else
            {
                while( i >= 0 )
                {
                    reader.back();
                    i--;
                }
                return null;
            }
        }
        return guid.toString();
    }

    /**
     * Formats a token to it's HTML representation.
     *
     * @param token the token to format
     * @param buf the buffer to append the result to
     * @return true if the token was supported
     */
    @Override
    public boolean format( @Nonnull MarkDownToken token, @Nonnull StringBuilder buf )
    {
        switch( token.getType() )
        {
            case Hyperlink :
                if( hyperlinkSpans )
                {
                    // We need a special marker here to identify the link in the GUI
                    buf.append( "<span class=\"link\">" );
                    return true;
                }
                break;
            case HyperlinkClose :
                if( hyperlinkSpans )
                {
                    buf.append( "</span>" );
                    return true;
                }
                break;
            case Extension1 :
                {
                    // Mentions are written with a leading '@' and the display name, not the GUID.
                    buf.append( "<span class=\"mention\">@" ).append( StringFunctions.encodeHTML( token.toString() ) ).append( "</span>" );
                    return true;
                }
            case Extension2 :
                // In plain emoji mode the emoji is written as the character itself instead of an
                // image.
                if( plainEmoji )
                {
                    if( ( (EmojiToken)token ).isShortName() )
                    {
                        // the given token is the emoji name (in canonical representation)
                        buf.append( StringFunctions.encodeHTML( EmojiData.getCharacterForShortName( token.toString() ) ) );
                    }
                    else
                    {
                        // the given token is the emoji code (in canonical representation)
                        buf.append( StringFunctions.encodeHTML( EmojiData.convertCodeToCharacter( token.toString() ) ) );
                    }
                }
                else
                {
                    if( ( (EmojiToken)token ).isShortName() )
                    {
                        // A short name is sent with its colons, URL encoded, as the image
                        // parameter.
                        buf.append( "<img class=\"emoji\" src=\"?method=getemoji&emojiname=" )
                           .append( EncodingFunctions.encodeUrlParameter( ":" + token.toString() + ":" ) )
                           .append( "\" title=\"" )
                           .append( StringFunctions.encodeHTML( ":" + token.toString() + ":" ) )
                           .append( "\" alt=\"" + StringFunctions.encodeHTML( EmojiData.getCharacterForShortName( token.toString() ) ) + "\"/>" );

                    }
                    else
                    {
                        buf.append( "<img class=\"emoji\" src=\"?method=getemoji&emojicode=" )
                           .append( EncodingFunctions.encodeUrlParameter( token.toString() ) )
                           .append( "\" alt=\"" + StringFunctions.encodeHTML( EmojiData.convertCodeToCharacter( token.toString() ) ) + "\"" );
                        // add the title with the first short description
                        EmojiData.EmojiDescription descr = EmojiData.getEmojiDescription( token.toString() );
                        // The title uses only the first name of the emoji, and is left out when it
                        // has no names.
                        if( descr != null && descr.getNames() != null && !descr.getNames().isEmpty() )
                        {
                            buf.append( " title=\"" )
                               .append( StringFunctions.encodeHTML( ":" + descr.getNames().get( 0 ) + ":" ) )
                               .append( "\"" );
                        }
                        buf.append( "/>" );
                    }
                }
                return true;
            default :
                break;
        }
        return false;
    }

    /**
     * The token for mentions
     */
    private static class MentionToken implements MarkDownToken {
        private String displayText;
        private String replaceText;

        /**
         * Create a new instance of the {@link MentionToken}
         * 
         * @param displayText the text to be displayed to the user
         * @param replaceText the text to be used inside the given message
         */
        MentionToken( String displayText, String replaceText )
        {
            this.displayText = displayText;
            this.replaceText = replaceText;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public @Nonnull MarkDownTokenType getType()
        {
            return MarkDownTokenType.Extension1;
        }

        /**
         * @return the text used inside the message
         */
        @Override
        public @Nonnull
        String getReplaceText()
        {
            return replaceText;
        }

        /**
         * @return the text to display to the user
         */
        @Override
        public String toString()
        {
            return displayText;
        }
    }

    /**
     * The token for emoji handling
     */
    private static class EmojiToken implements MarkDownToken {

        private String  text;
        private boolean shortName;

        /**
         * Create a new Emoji token. The text is either the emoji short name or the emoji code.
         *
         * @param text the text to use as replacement for this token.
         * @param shortName true if the text represents an emoji short name, false if the text represents emoji code
         */
        EmojiToken( String text, boolean shortName )
        {
            this.text = text;
            this.shortName = shortName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public @Nonnull MarkDownTokenType getType()
        {
            return MarkDownTokenType.Extension2;
        }

        /**
         * @return the text to replace this token. Depending on the emoji type either the emoji code or the short name without
         *         leading and trailing colons (e.g. "smiley")
         */
        @Override
        public @Nonnull
        String getReplaceText()
        {
            return text;
        }

        /**
         * @return true if the {@link #getReplaceText()} represents the emoji short name
         */
        public boolean isShortName()
        {
            return shortName;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }
}
