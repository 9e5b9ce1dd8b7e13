package com.inet.cowork.api.integration.diagnostics;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * A table of the CoWork diagnostics widget: a title and one text per row.
 */
@JsonData
public class CoWorkDetailTable
{
    private String       title;

    private List<String> rows;

    /**
     * Creates a table.
     *
     * @param title the title
     * @param rows the rows
     */
    public CoWorkDetailTable( String title, List<String> rows )
    {
        this.title = title;
        // The list is kept, not copied. Changes to it afterwards show up in the table.
        this.rows = rows;
    }

    /**
     * @return the title
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @return the rows
     */
    public List<String> getRows()
    {
        return rows;
    }
}
