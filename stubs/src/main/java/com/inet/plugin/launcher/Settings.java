// Stands in for the host platform's start settings: one properties file read by the launcher.
package com.inet.plugin.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The settings of the stand-in host, read from a properties file:
 * <pre>
 * http.port=8099                       the HTTP port, bound on 127.0.0.1 only
 * data.folder=data                     the folder of the persistence
 * plugins=com.inet.cowork.CoWorkServerPlugin, ...   the plugin classes to load
 * user.&lt;login&gt;.password=...            a user who may sign in
 * user.&lt;login&gt;.displayname=...         (optional, default the login)
 * user.&lt;login&gt;.permissions=cowork, ... the permission keys; "*" for all (an administrator)
 * user.&lt;login&gt;.groups=staff, ...       the groups the user is a member of
 * group.&lt;name&gt;.displayname=...         (optional, default the name)
 * group.&lt;name&gt;.permissions=...         the permission keys of the group's members
 * config.&lt;key&gt;=value                    overrides the default of a configuration key
 * </pre>
 */
public class Settings {

    private static volatile Settings current = new Settings( new Properties() );

    private final Properties          props;

    private final List<Account>       users  = new ArrayList<>();

    private final List<Account>       groups = new ArrayList<>();

    private final Map<String, String> config = new LinkedHashMap<>();

    /**
     * A user or a group of the settings.
     */
    public static class Account {
        private final String      name;

        private final String      id;

        private final String      displayName;

        private final String      password;

        private final Set<String> permissions;

        private final List<String> groups;

        Account( String name, String id, String displayName, String password, Set<String> permissions, List<String> groups ) {
            this.name = name;
            this.id = id;
            this.displayName = displayName;
            this.password = password;
            this.permissions = permissions;
            this.groups = groups;
        }

        /**
         * Returns the login name of a user or the name of a group.
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * Returns the id: the value of "&lt;prefix&gt;.&lt;name&gt;.id" or one derived from the name, the same at every start.
         * @return the id as GUID string
         */
        public String getId() {
            return id;
        }

        /**
         * Returns the display name.
         * @return the display name
         */
        public String getDisplayName() {
            return displayName;
        }

        /**
         * Returns the password of a user, null for a group.
         * @return the password
         */
        public String getPassword() {
            return password;
        }

        /**
         * Returns the permission keys; "*" stands for all.
         * @return the keys
         */
        public Set<String> getPermissions() {
            return permissions;
        }

        /**
         * Returns the names of the groups a user is member of.
         * @return the group names
         */
        public List<String> getGroups() {
            return groups;
        }
    }

    /**
     * Parses settings.
     * @param props the properties
     */
    public Settings( Properties props ) {
        this.props = props;
        Set<String> userNames = new TreeSet<>();
        Set<String> groupNames = new TreeSet<>();
        for( String key : props.stringPropertyNames() ) {
            if( key.startsWith( "config." ) ) {
                config.put( key.substring( 7 ), props.getProperty( key ).trim() );
            } else if( key.startsWith( "user." ) && key.indexOf( '.', 5 ) > 0 ) {
                userNames.add( key.substring( 5, key.lastIndexOf( '.' ) ) );
            } else if( key.startsWith( "group." ) && key.indexOf( '.', 6 ) > 0 ) {
                groupNames.add( key.substring( 6, key.lastIndexOf( '.' ) ) );
            }
        }
        for( String name : userNames ) {
            users.add( account( "user", name, props.getProperty( "user." + name + ".password" ) ) );
        }
        for( String name : groupNames ) {
            groups.add( account( "group", name, null ) );
        }
    }

    private Account account( String prefix, String name, String password ) {
        String base = prefix + "." + name + ".";
        String id = props.getProperty( base + "id", idFor( prefix + ":" + name ) ).trim();
        return new Account( name, id, props.getProperty( base + "displayname", name ).trim(), password, new LinkedHashSet<>( list( props.getProperty( base + "permissions" ) ) ), list( props.getProperty( base + "groups" ) ) );
    }

    /**
     * Derives a 25 character id from a text.
     * @param text the text
     * @return the id
     */
    public static String idFor( String text ) {
        try {
            byte[] hash = MessageDigest.getInstance( "SHA-256" ).digest( text.getBytes( StandardCharsets.UTF_8 ) );
            String id = new BigInteger( 1, hash ).toString( 36 );
            return ( id + "0000000000000000000000000" ).substring( 0, 25 );
        } catch( NoSuchAlgorithmException e ) {
            throw new IllegalStateException( e );
        }
    }

    private static List<String> list( String value ) {
        if( value == null || value.isBlank() ) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        for( String s : value.split( "," ) ) {
            if( !s.isBlank() ) {
                result.add( s.trim() );
            }
        }
        return result;
    }

    /**
     * Reads settings from a properties file.
     * @param file the file
     * @return the settings
     * @throws IOException if the file can't be read
     */
    public static Settings load( Path file ) throws IOException {
        Properties props = new Properties();
        try( InputStream in = Files.newInputStream( file ) ) {
            props.load( in );
        }
        return new Settings( props );
    }

    /**
     * Parses settings from the text of a properties file.
     * @param text the text
     * @return the settings
     */
    public static Settings parse( String text ) {
        Properties props = new Properties();
        try {
            props.load( new StringReader( text ) );
        } catch( IOException e ) {
            throw new IllegalArgumentException( e );
        }
        return new Settings( props );
    }

    /**
     * Returns the settings in force.
     * @return the settings
     */
    public static Settings get() {
        return current;
    }

    /**
     * Puts settings in force.
     * @param settings the settings
     */
    public static void set( Settings settings ) {
        current = settings;
    }

    /**
     * Returns the HTTP port.
     * @return the port, 0 for any free one
     */
    public int getPort() {
        return Integer.parseInt( props.getProperty( "http.port", "8099" ).trim() );
    }

    /**
     * Returns the data folder.
     * @return the folder
     */
    public Path getDataFolder() {
        return Paths.get( props.getProperty( "data.folder", "data" ).trim() ).toAbsolutePath();
    }

    /**
     * Returns the plugin classes to load, in the order given.
     * @return the class names
     */
    public List<String> getPluginClasses() {
        return list( props.getProperty( "plugins" ) );
    }

    /**
     * Returns the overrides of configuration keys.
     * @return key to value
     */
    public Map<String, String> getConfig() {
        return config;
    }

    /**
     * Returns the users.
     * @return the users
     */
    public List<Account> getUsers() {
        return users;
    }

    /**
     * Returns the groups.
     * @return the groups
     */
    public List<Account> getGroups() {
        return groups;
    }

    /**
     * Returns a user by login name.
     * @param login the name
     * @return the user or null
     */
    public Account getUser( String login ) {
        return users.stream().filter( u -> u.getName().equals( login ) ).findFirst().orElse( null );
    }

    @Override
    public String toString() {
        return "Settings" + Arrays.asList( getPort(), getDataFolder(), getPluginClasses() );
    }
}
