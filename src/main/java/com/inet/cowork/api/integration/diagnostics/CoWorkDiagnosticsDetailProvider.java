package com.inet.cowork.api.integration.diagnostics;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Extension point to add figures and a table to the CoWork diagnostics widget.
 */
public interface CoWorkDiagnosticsDetailProvider
{
    /**
     * @return the short figures, or null
     */
    @Nullable
    List<CoWorkShortDetail> getDetails();

    /**
     * @return the table of details, or null
     */
    @Nullable
    CoWorkDetailTable getDetailTable();
}
