// Stands in for the host platform (com.inet.shared.diagnostics.shared); written from the project's calls, see README.
package com.inet.shared.diagnostics.shared;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.diagnostics.shared.model.DiagnosticWidget;
import com.inet.shared.diagnostics.shared.model.DiagnosticWidgetDetails;
import java.net.URL;
import java.util.List;

/**
 * Stand-in for the host platform type DiagnosticsWidgetProvider.
 */
public interface DiagnosticsWidgetProvider {
    DiagnosticWidget getWidgetBean();

    DiagnosticWidgetDetails getWidgetDetails();

    DiagnosticWidgetDetails getWidgetShortDetails();

    List<ServiceMethod> getServiceMethods();

    URL[] getWidgetJSPath();

    URL[] getWidgetCSSPath();

    URL getTemplateUrl();

    URL getShortTemplateUrl();

    int getSortPriority();
}
