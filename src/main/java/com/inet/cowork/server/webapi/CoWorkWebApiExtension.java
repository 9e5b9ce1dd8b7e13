/*
 * Registers the CoWork web API extension. The constructor installs the top-level request handlers
 * for admin, user status, teams and search. The overrides supply the extension's name, icon,
 * localized display texts, help page key and the single permission required to use it.
 */
package com.inet.cowork.server.webapi;

import com.inet.classloader.I18nMessages;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.server.webapi.admin.AdminRequestHandler;
import com.inet.cowork.server.webapi.search.SearchHandler;
import com.inet.cowork.server.webapi.teams.TeamsHandler;
import com.inet.cowork.server.webapi.user.UserStatusHandler;
import com.inet.permissions.Permission;
import com.inet.plugin.webapi.api.WebAPIExtension;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Web API
 */
public class CoWorkWebApiExtension extends WebAPIExtension
{
  /**
   * Message bundle resolved against this class; public and static so other web API classes can
   * share the same texts used for the display name and description.
   */
  public static final I18nMessages messages = new I18nMessages( "com.inet.cowork.server.webapi.i18n.Language", CoWorkWebApiExtension.class );

  public CoWorkWebApiExtension()
  {
    registerRequestHandler( new AdminRequestHandler() );
    registerRequestHandler( new UserStatusHandler() );
    registerRequestHandler( new TeamsHandler() );
    registerRequestHandler( new SearchHandler() );
  }

  @Override
  public @Nonnull String getExtensionName()
  {
    // AdminRequestHandler.isAdminPath searches the request path for this same literal "cowork".
    return "cowork";
  }

  @Override
  public URL getIconURL()
  {
    // Class.getResource returns null when the image is not on the classpath.
    return getClass().getResource("/com/inet/cowork/images/cowork_32.png");
  }

  @Override
  public Permission getRequiredPermission( @Nullable HttpServletRequest httpServletRequest, @Nullable List<String> list )
  {
    // The same permission is returned for every request and path, so both parameters are ignored
    // and may be null.
    return CoWorkPermissions.PERMISSION_COWORK;
  }

  @Override
  public String extensionDisplayName()
  {
    return messages.getMsg( "webapi.displayName" );
  }

  @Override
  public String extensionDescription()
  {
    return messages.getMsg( "webapi.description" );
  }

  @Override
  public String getHelpPageKey()
  {
    return "webapi.cowork";
  }
}
