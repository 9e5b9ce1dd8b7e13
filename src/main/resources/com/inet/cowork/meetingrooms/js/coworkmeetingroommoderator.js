/* Placeholder: the browser client is not part of this program. */
