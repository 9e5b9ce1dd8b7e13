/*
 * Carries only the short key figures of the CoWork diagnostics widget as JSON, for the compact
 * view.
 */
package com.inet.cowork.integration.diagnostics;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.integration.diagnostics.CoWorkShortDetail;
import com.inet.shared.diagnostics.shared.model.DiagnosticWidgetDetails;

import java.util.List;

@JsonData
public class CoWorkShortDetails extends DiagnosticWidgetDetails
{

    private List<CoWorkShortDetail> details;

    /**
     * Create a new instance.
     *
     * @param details the details
     */
    public CoWorkShortDetails( List<CoWorkShortDetail> details )

    {
        // Uses the same cowork id as the full payload; the list is kept as passed in.
        super( "cowork" );
        this.details = details;
    }

    /**
     * @return the details
     */
    public List<CoWorkShortDetail> getDetails()
    {
        return details;
    }

}
