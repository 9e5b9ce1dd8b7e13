/*
 * Registers the CoWork web application as a module of the remote GUI. It supplies a localized name
 * and description, the "/cowork" path, icons matched to a requested size, a color and the
 * permission that gates the module. Every getter returns a fixed or localized value, so the class
 * holds no state.
 */
package com.inet.cowork.server;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;

import java.net.URL;

/**
 * The module of the CoWork web application.
 *
 */
public class CoWorkAngularModule extends AngularModule {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        // Uses the same message key that CoWorkServlet passes to its module metadata, so both show
        // the same name.
        return CoWorkI18n.MSG_PLUGIN.getMsg( "module.id" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        // Must match the path that CoWorkServlet passes to its superclass constructor.
        return "/cowork";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return CoWorkI18n.MSG_PLUGIN.getMsg( "plugin.description" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getBigIconUrl( int size )
    {
        // Picks the smallest bundled icon whose edge is at least the requested size. For example,
        // 20 falls through to the 24 pixel icon and 300 to the 512 pixel one. A size of zero or
        // below gets the 16 pixel icon.
        if( size <= 16 )
        {
            return getClass().getResource( "/com/inet/cowork/images/cowork_16.png" );
        }
        else if( size <= 24 )
        {
            return getClass().getResource( "/com/inet/cowork/images/cowork_24.png" );
        }
        else if( size <= 32 )
        {
            return getClass().getResource( "/com/inet/cowork/images/cowork_32.png" );
        }
        else if( size <= 48 )
        {
            return getClass().getResource( "/com/inet/cowork/images/cowork_48.png" );
        }
        else if( size <= 64 )
        {
            return getClass().getResource( "/com/inet/cowork/images/cowork_64.png" );
        }
        else if( size <= 96 )
        {
            return getClass().getResource( "/com/inet/cowork/images/cowork_96.png" );
        }
        else if( size <= 128 )
        {
            return getClass().getResource( "/com/inet/cowork/images/cowork_128.png" );
        }
        else if( size <= 256 )
        {
            return getClass().getResource( "/com/inet/cowork/images/cowork_256.png" );
        }
        else
        {
            return getClass().getResource( "/com/inet/cowork/images/cowork_512.png" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInternal()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Permission getRequiredPermission()
    {
        // The same permission also decides whether a user may configure the mention and reaction
        // notification groups.
        return CoWorkPermissions.PERMISSION_COWORK;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColor()
    {
        return "#000000";
    }

}
