package com.inet.cowork.api;

import com.inet.classloader.I18nMessages;

/**
 * The translated texts of CoWork.
 */
public final class CoWorkI18n
{
    /**
     * Texts of the application, merged into remotegui.lib.js when CoWork is the core application.
     */
    public static final I18nMessages MSG_APP         = new I18nMessages( "com.inet.cowork.i18n.AppLanguageResources", CoWorkI18n.class );

    /**
     * Texts of the CoWork client, merged into cowork.js.
     */
    public static final I18nMessages MSG_CLIENT      = new I18nMessages( "com.inet.cowork.i18n.ClientLanguageResources", CoWorkI18n.class );

    /**
     * Texts created on the server: errors, system messages, notifications, event log and search.
     */
    public static final I18nMessages MSG_SERVER      = new I18nMessages( "com.inet.cowork.i18n.ServerLanguageResources", CoWorkI18n.class );

    /**
     * Texts of the integrations: dashboard, maintenance, diagnostics and task planner.
     */
    public static final I18nMessages MSG_INTEGRATION = new I18nMessages( "com.inet.cowork.i18n.IntegrationLanguageResources", CoWorkI18n.class );

    /**
     * Texts of the plugin: module, setup steps and license information.
     */
    public static final I18nMessages MSG_PLUGIN      = new I18nMessages( "com.inet.cowork.i18n.LanguageResources", CoWorkI18n.class );

    /**
     * Private so the class cannot be instantiated. All access goes through the static bundles
     * above, which are created once when the class is initialised.
     */
    private CoWorkI18n()
    {
        // constants only
    }
}
