/* coworkchatextension: the CoWork chat panel of the ticket page. Placeholder: the browser client is not part of this program. */
