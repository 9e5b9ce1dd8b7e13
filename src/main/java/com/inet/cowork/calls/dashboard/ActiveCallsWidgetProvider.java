package com.inet.cowork.calls.dashboard;

import com.inet.cowork.calls.server.dashboard.ActiveCallsWidget;
import com.inet.cowork.calls.server.dashboard.BandwidthWidget;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.WidgetProvider;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Provides the dashboard widgets of the calls: the active calls ("cowork.calls.activecalls") and the bandwidth of the
 * call participants ("cowork.calls.bandwidth").
 */
public class ActiveCallsWidgetProvider implements WidgetProvider {

    /**
     * Both widgets are created once per provider and the same List.of list is returned on every
     * call, so callers cannot add or remove widgets.
     */
    private final List<DashboardWidget> widgets = List.of( new ActiveCallsWidget(), new BandwidthWidget() );

    @Override
    @Nonnull
    public List<DashboardWidget> getWidgets() {
        return widgets;
    }
}
