/*
 * Carries the full CoWork diagnostics payload as JSON: short key figures, the 30 daily message
 * creation entries and the detail tables supplied by plugins. It is filled once through the
 * constructor and read only through getters.
 */
package com.inet.cowork.integration.diagnostics;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.integration.diagnostics.CoWorkDetailTable;
import com.inet.cowork.api.integration.diagnostics.CoWorkShortDetail;
import com.inet.cowork.integration.diagnostics.CoWorkDiagnosticsWidgetProvider.MessageCreationEntry;
import com.inet.shared.diagnostics.shared.model.DiagnosticWidgetDetails;

import java.util.List;

import javax.annotation.Nonnull;

@JsonData
public class CoWorkFullDetails extends DiagnosticWidgetDetails
{

    /**
     * Short key figures: plugin entries first, followed by connected users and the message counts,
     * in the order the provider assembled them.
     */
    private List<CoWorkShortDetail> details;

    /**
     * Chart entries, ordered oldest day first.
     */
    private List<MessageCreationEntry> messageCreationData;

    private List<CoWorkDetailTable> detailTables;

    /**
     * Create a new instance.
     *
     * @param details the short details
     * @param messageCreation the message creation data
     * @param detailTables the detail tables
     */
    public CoWorkFullDetails( @Nonnull List<CoWorkShortDetail> details, @Nonnull List<MessageCreationEntry> messageCreation,
            @Nonnull List<CoWorkDetailTable> detailTables )
    {
        // Same id as the widget bean created by CoWorkDiagnosticsWidgetProvider.
        super( "cowork" );
        this.details = details;
        this.messageCreationData = messageCreation;
        this.detailTables = detailTables;
    }

    /**
     * @return the details
     */
    public List<CoWorkShortDetail> getDetails()
    {
        return details;
    }

    /**
     * @return the messageCreationData
     */
    public List<MessageCreationEntry> getMessageCreationData()
    {
        return messageCreationData;
    }

    /**
     * @return the detailTables
     */
    public List<CoWorkDetailTable> getDetailTables()
    {
        return detailTables;
    }

}
