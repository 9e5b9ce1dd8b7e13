/*
 * Collects license system information as a map from localized labels to values. Outside Docker the
 * map holds the joined IP addresses, the processor count and the public domain; inside Docker it
 * holds only the domain, with the Docker message appended in parentheses.
 */
package com.inet.cowork.setup;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.cowork.api.CoWorkI18n;
import com.inet.setupwizard.basicsteps.license.SystemInformationProvider;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class SystemInformationCollector implements SystemInformationProvider
{

  @Override
  public Map<String, String> getSystemInformations()
  {
    Map<String, String> ret = new HashMap<>();
    boolean isDocker = CoreSystemStructureProvider.isDocker();
    StringBuilder ips = new StringBuilder();
    for( InetAddress inetAddress : ConfigurationManager.getInstance().getAvailableIPAddresses() )
    {
      // The separator goes only before the second and later addresses, so two addresses give "a,
      // b" and none gives an empty string.
      if( ips.length() > 0 )
      {
        ips.append( ", " );
      }
      ips.append( inetAddress.getHostAddress() );
    }
    String domain = CoreSystemStructureProvider.getPublicDomain();
    if( !isDocker )
    {
      ret.put( CoWorkI18n.MSG_PLUGIN.getMsg( "license.systeminfo.ips" ), ips.toString() );
      ret.put( CoWorkI18n.MSG_PLUGIN.getMsg( "license.systeminfo.processors" ), String.valueOf(
                                                                                                Runtime.getRuntime()
                                                                                                       .availableProcessors() ) );
    }
    else
    {
      // The IP list is still built in Docker but never put into the map.
      domain += " (" + CoreSystemStructureProvider.getMessageFromIsDockerMethod() + ")";
    }
    ret.put( CoWorkI18n.MSG_PLUGIN.getMsg( "license.systeminfo.domain" ),
             domain );
    return ret;
  }

}
