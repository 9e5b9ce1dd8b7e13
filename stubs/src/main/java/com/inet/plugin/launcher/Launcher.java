// Stands in for the host platform's start: loads the plugins of the settings and serves them over HTTP with Jetty.
package com.inet.plugin.launcher;

import com.inet.authentication.base.LoginManager;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.maintenance.server.MaintenanceServlet;
import com.inet.plugin.CoreServerPlugin;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.remote.gui.RemoteGuiServerPlugin;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.usersandgroups.api.user.UserAccountScope;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterChain;
import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Starts the program: reads the settings, creates the plugins of the settings in the order of their dependencies and
 * runs their start-up, then serves HTTP on 127.0.0.1 with Basic authentication against the users of the settings:
 * <code>/ws</code> (WebSocket), <code>/api/*</code> (web API), every plugin servlet at its path, and at
 * <code>/&lt;name&gt;</code> the combined client files.
 */
public class Launcher {

    static {
        // the host opens "data:" URLs, e.g. the channel icons the team settings dialog sends
        URL.setURLStreamHandlerFactory( protocol -> "data".equals( protocol ) ? new DataUrlHandler() : null );
    }

    private final Server          server;

    private final ServerConnector connector;

    private Launcher( Server server, ServerConnector connector ) {
        this.server = server;
        this.connector = connector;
    }

    /**
     * Starts the program and waits until it ends.
     * @param args optional: the path of the settings file, default "stubs/server.properties"
     * @throws Exception if the start fails
     */
    public static void main( String[] args ) throws Exception {
        String file = args.length > 0 ? args[0] : "stubs/server.properties";
        Launcher launcher = start( Settings.load( Paths.get( file ) ) );
        System.out.println( "Serving http://127.0.0.1:" + launcher.getPort() + "/ for the users of " + file );
        launcher.server.join();
    }

    /**
     * Puts the settings in force, starts the plugins and the HTTP server.
     * @param settings the settings; port 0 takes any free port
     * @return the running program
     * @throws Exception if the start fails
     */
    public static Launcher start( Settings settings ) throws Exception {
        System.setProperty( "java.awt.headless", "true" );
        Settings.set( settings );
        startPlugins( settings.getPluginClasses() );
        // the host's maintenance application, with the maintenance handlers the plugins registered
        ServerPluginManager.getInstance().register( PluginServlet.class, new MaintenanceServlet() );

        Server server = new Server();
        ServerConnector connector = new ServerConnector( server );
        connector.setHost( "127.0.0.1" );
        connector.setPort( settings.getPort() );
        server.addConnector( connector );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( "/" );
        context.addFilter( new FilterHolder( new AuthenticationFilter() ), "/*", EnumSet.of( DispatcherType.REQUEST ) );
        WebSocketSupport.install( context );
        context.addServlet( WebApiServlet.class, "/api/*" );
        MultipartConfigElement multipart = new MultipartConfigElement( System.getProperty( "java.io.tmpdir" ) );
        for( PluginServlet servlet : ServerPluginManager.getInstance().get( PluginServlet.class ) ) {
            if( servlet instanceof Servlet ) {
                ServletHolder holder = new ServletHolder( (Servlet)servlet );
                holder.getRegistration().setMultipartConfig( multipart );
                String spec = servlet.getPathSpec();
                context.addServlet( holder, spec.endsWith( "/*" ) ? spec : spec + "/*" );
            } else {
                System.out.println( "Servlet " + servlet.getPathSpec() + " skipped: no servlet class" );
            }
        }
        context.addServlet( new ServletHolder( new RootServlet() ), "/" );
        server.setHandler( context );
        server.start();
        SessionStore.setPort( connector.getLocalPort() );
        return new Launcher( server, connector );
    }

    /**
     * Returns the HTTP port the server listens on.
     * @return the port
     */
    public int getPort() {
        return connector.getLocalPort();
    }

    /**
     * Stops the HTTP server.
     * @throws Exception if stopping fails
     */
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Creates the plugins, orders them by their dependencies and runs their start-up.
     * @param classNames the plugin classes; those not in the build are skipped
     * @throws ReflectiveOperationException if a plugin can't be created
     */
    private static void startPlugins( List<String> classNames ) throws ReflectiveOperationException {
        Map<String, ServerPlugin> plugins = new LinkedHashMap<>();
        Map<String, PluginInfo> infos = new LinkedHashMap<>();
        for( String className : classNames ) {
            Class<?> cls;
            try {
                cls = Class.forName( className );
            } catch( ClassNotFoundException e ) {
                System.out.println( "Plugin " + className + " skipped: not in the build" );
                continue;
            }
            PluginInfo info = cls.getAnnotation( PluginInfo.class );
            if( info == null || !ServerPlugin.class.isAssignableFrom( cls ) ) {
                System.out.println( "Plugin " + className + " skipped: no server plugin with @PluginInfo" );
                continue;
            }
            infos.put( info.id(), info );
            plugins.put( info.id(), (ServerPlugin)cls.getDeclaredConstructor().newInstance() );
        }
        List<String> order = new ArrayList<>();
        for( String id : infos.keySet() ) {
            addInOrder( id, infos, order, new ArrayList<>() );
        }

        ServerPluginManager spm = ServerPluginManager.getInstance();
        Map<String, ServerPluginDescription> descriptions = new LinkedHashMap<>();
        for( String id : order ) {
            descriptions.put( id, new ServerPluginDescription( id, infos.get( id ).version() ) );
            spm.markLoaded( id, descriptions.get( id ) );
        }
        for( String id : order ) {
            if( plugins.get( id ) instanceof CoreServerPlugin ) {
                ( (CoreServerPlugin)plugins.get( id ) ).preInit( descriptions.get( id ) );
            }
        }
        HelpProviderContainer help = new HelpProviderContainer();
        order.forEach( id -> plugins.get( id ).registerHelp( help ) );
        RemoteGuiServerPlugin.registerExtension( spm );
        order.forEach( id -> plugins.get( id ).registerExtension( spm ) );
        order.forEach( id -> plugins.get( id ).init( spm ) );
        for( ServerPluginManagerListener listener : spm.get( ServerPluginManagerListener.class ) ) {
            listener.vetoFinished( null );
        }
        System.out.println( "Started plugins: " + String.join( ", ", order ) );
    }

    /**
     * Adds a plugin id after the ids of the loaded plugins it depends on (required or optional).
     */
    private static void addInOrder( String id, Map<String, PluginInfo> infos, List<String> order, List<String> path ) {
        if( order.contains( id ) || path.contains( id ) ) {
            return;
        }
        path.add( id );
        PluginInfo info = infos.get( id );
        for( String dependency : ( info.dependencies() + ";" + info.optionalDependencies() ).split( ";" ) ) {
            if( infos.containsKey( dependency.trim() ) ) {
                addInOrder( dependency.trim(), infos, order, path );
            }
        }
        order.add( id );
    }

    /**
     * HTTP Basic authentication, or a session signed in by {@link LoginManager#login} (a guest); the request then runs
     * as the signed-in user, with the request and session in the {@link SessionStore} and the user's id in the session
     * attribute "cowork.userid". Without a sign-in only what a guest needs passes, see {@link #isOpenToGuests}.
     */
    private static class AuthenticationFilter extends HttpFilter {

        /**
         * The paths a guest without an account reaches: the join page of the meeting rooms and the end-of-meeting page,
         * each with the script it loads.
         */
        private static final Set<String> GUEST_PAGES  = Set.of( "/meetingroom", "/meetingroom/", "/meetingroom/cowork.meetingroom.joinmeeting.js",
                                                                "/endofmeeting", "/endofmeeting/", "/endofmeeting/cowork.meetingroom.endofmeeting.js" );

        /**
         * The one service method a guest without an account calls: joining a meeting room under a temporary account.
         */
        private static final String      GUEST_METHOD = "cowork.meetingrooms.joinasguest";

        @Override
        protected void doFilter( HttpServletRequest req, HttpServletResponse resp, FilterChain chain ) throws IOException, ServletException {
            Settings.Account account = Authenticator.authenticate( req.getHeader( "Authorization" ) );
            GUID userId = account != null ? GUID.valueOf( account.getId() ) : LoginManager.getLoggedInUserID( req.getSession( false ) );
            if( userId == null && !isOpenToGuests( req ) ) {
                resp.setHeader( "WWW-Authenticate", "Basic realm=\"cowork\"" );
                resp.sendError( HttpServletResponse.SC_UNAUTHORIZED );
                return;
            }
            HttpSession session = req.getSession( true );
            if( userId != null ) {
                session.setAttribute( "cowork.userid", userId );
            }
            session.setAttribute( "user-agent", req.getHeader( "User-Agent" ) );
            SessionStore.set( req, session );
            try( UserAccountScope scope = UserAccountScope.create( userId ) ) {
                chain.doFilter( req, resp );
            } finally {
                SessionStore.set( null, null );
            }
        }

        /**
         * Whether a request without sign-in may pass: a GET of the guest pages, or the guest's join method on the join
         * page, read from the query as the application servlet reads it (its first "method" parameter).
         */
        private static boolean isOpenToGuests( HttpServletRequest req ) {
            String path = req.getRequestURI().substring( req.getContextPath().length() );
            String method = null;
            for( String pair : req.getQueryString() == null ? new String[0] : req.getQueryString().split( "&" ) ) {
                if( pair.startsWith( "method=" ) ) {
                    method = URLDecoder.decode( pair.substring( 7 ), StandardCharsets.UTF_8 );
                    break;
                }
            }
            if( method == null ) {
                return GUEST_PAGES.contains( path ) && ( "GET".equals( req.getMethod() ) || "HEAD".equals( req.getMethod() ) );
            }
            return GUEST_METHOD.equals( method ) && path.equals( "/meetingroom" );
        }
    }

    /**
     * Serves <code>/</code> (a list of the applications) and <code>/&lt;name&gt;</code> (the combined client file of
     * that name); anything else is answered 404.
     */
    private static class RootServlet extends HttpServlet {

        @Override
        protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
            String name = req.getServletPath().substring( 1 );
            if( name.isEmpty() ) {
                StringBuilder html = new StringBuilder( "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>cowork</title></head><body><ul>\n" );
                for( PluginServlet servlet : ServerPluginManager.getInstance().get( PluginServlet.class ) ) {
                    String path = servlet.getPathSpec().replace( "/*", "" );
                    html.append( "<li><a href=\"" ).append( path.substring( 1 ) ).append( "\">" ).append( path ).append( "</a></li>\n" );
                }
                resp.setContentType( "text/html; charset=utf-8" );
                resp.getWriter().write( html.append( "</ul></body></html>\n" ).toString() );
            } else if( !AngularContentService.serveCombinedFile( resp, name ) ) {
                resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            }
        }
    }

    /**
     * Opens "data:" URLs (RFC 2397): the data after the comma, Base64 when the header ends with ";base64".
     */
    private static class DataUrlHandler extends URLStreamHandler {

        @Override
        protected void parseURL( URL url, String spec, int start, int limit ) {
            setURL( url, "data", null, -1, null, null, spec.substring( start, limit ), null, null );
        }

        @Override
        protected URLConnection openConnection( URL url ) {
            return new URLConnection( url ) {

                @Override
                public void connect() {
                }

                @Override
                public InputStream getInputStream() {
                    String spec = url.getPath();
                    int comma = spec.indexOf( ',' );
                    String data = spec.substring( comma + 1 );
                    return new ByteArrayInputStream( spec.substring( 0, comma ).endsWith( ";base64" ) ? Base64.getMimeDecoder().decode( data )
                                    : URLDecoder.decode( data, StandardCharsets.UTF_8 ).getBytes( StandardCharsets.UTF_8 ) );
                }
            };
        }
    }
}
