/*
 * Answers the mobile client's initial request with one MobileInitResponse describing the server
 * and the current user. handle passes straight to buildInitResponse, which first requires a
 * logged-in user and then fills the response from the plugin manager, the configuration, the login
 * manager and the user account. getMethodName and getMethodType give the handler base class a
 * fixed method name and type.
 */
package com.inet.cowork.server.mobile;

import com.inet.authentication.base.LoginManager;
import com.inet.config.ConfigurationManager;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.RemoteGuiServerPlugin;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * A handler class for the mobile client requesting the basic config details.
 */
public class MobileInitHandler extends CoWorkHandler<Void, MobileInitResponse>
{

    /**
     * Create a response with the basic config details.
     *
     * @param request The http request.
     * @param response The http response.
     * @param ignored The request data.
     * @return The responding message.
     * @throws IOException On any exception.
     */
    public MobileInitResponse buildInitResponse( HttpServletRequest request, HttpServletResponse response, Void ignored ) throws IOException
    {
        // The version comes from the description of the plugin registered as "cowork", and the
        // result is used directly, so that plugin must be known to the plugin manager.
        String version = ServerPluginManager.getInstance().getPluginDescription( "cowork" ).getVersionString();

        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        // Without a current account no response is built and the request fails with a
        // ClientMessageException.
        if( account == null )
        {
            throw new ClientMessageException( "No user currently logged in." );
        }
        MobileInitResponse mobileInitMessage = new MobileInitResponse( version, account.getID(), account.getDisplayName() );
        // Lists the loaded plugins at request time, so the client sees the current set on every
        // call.
        mobileInitMessage.setLoadedPlugins( ServerPluginManager.getInstance().getLoadedPlugins() );

        mobileInitMessage.setRecovery( ConfigurationManager.isRecoveryMode() );

        mobileInitMessage.setGuestAccountAvailable( LoginManager.isGuestAccount() );

        // A user counts as a guest either by account type or when the account has any login
        // settings under "guest", so a standard account with guest login settings is also reported
        // as a guest.
        mobileInitMessage.setGuest( account.getAccountType() == UserAccountType.Guest || !account.getLoginSettingsFor( "guest" ).isEmpty() );

        mobileInitMessage.setServerSessionUID( RemoteGuiServerPlugin.serverSessionUID );
        return mobileInitMessage;
    }

    /**
     * {@inheritDoc}
     */
    public String getMethodName()
    {
        return "cowork.mobile.init";
    }

    public short getMethodType()
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MobileInitResponse handle( HttpServletRequest request, HttpServletResponse response, Void data ) throws IOException
    {
        // Delegates unchanged, so buildInitResponse holds all the logic and may also be called
        // directly.
        return buildInitResponse( request, response, data );
    }
}
