package com.inet.cowork.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.cowork.TestServer;
import com.inet.plugin.ServerPluginManager;

/**
 * The configuration structure providers of the core plugin, called as the host's configuration does.
 */
public class StructureProvidersTest {

    private static List<AbstractStructureProvider> providers;

    @BeforeAll
    static void start() {
        TestServer.start();
        // Only AbstractStructureProvider instances are kept, because the tests call
        // addCategoriesTo and action through that type; providers of other types are dropped.
        providers = ServerPluginManager.getInstance().get( ConfigStructureProvider.class ).stream().filter( AbstractStructureProvider.class::isInstance )
                                       .map( AbstractStructureProvider.class::cast ).collect( Collectors.toList() );
    }

    /** The count of emoji categories in a set. */
    private static long emojiCategories( Set<ConfigCategory> categories ) {
        // Counting by key rather than asking the set catches a second emoji category even where
        // the set keeps two objects with the same key.
        return categories.stream().filter( c -> "category.emoji".equals( c.getKey() ) ).count();
    }

    /**
     * The emoji category joins the system group once, also when the group already has it, and no other group.
     */
    @Test
    void emojiCategoryInSystemGroupOnce() {
        Set<ConfigCategory> system = new HashSet<>();
        Set<ConfigCategory> other = new HashSet<>();
        // On the second pass the system group already holds the emoji category, so a count of 1
        // afterwards shows the category is not added again.
        for( int pass = 0; pass < 2; pass++ ) {
            // Each call gets a fresh settings object, so no provider sees state left by another.
            providers.forEach( p -> p.addCategoriesTo( system, "categorygroup.system", false, new ConfigStructureSettings() ) );
            providers.forEach( p -> p.addCategoriesTo( other, "categorygroup.general", false, new ConfigStructureSettings() ) );
        }
        assertEquals( 1, emojiCategories( system ) );
        assertEquals( 0, emojiCategories( other ) );
    }

    /**
     * The trial licence request of the configuration ends at the licence check, which refuses it; nothing asks the
     * client to reload.
     */
    @Test
    void trialLicenceRequestIsRefused() {
        // If the trial provider is not loaded, get() throws NoSuchElementException and the test
        // fails before the action runs.
        AbstractStructureProvider trial = providers.stream().filter( TrialLicenseStructureProvider.class::isInstance ).findFirst().get();
        ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
        // The refusal comes out of action as an IllegalStateException, not as a validation message
        // in the list.
        IllegalStateException refused = assertThrows( IllegalStateException.class, () -> trial.action( "action.generateTrial", messages, new ConfigStructureSettings() ) );
        assertTrue( refused.getMessage().contains( "refused" ) );
        assertTrue( messages.isEmpty() );
    }
}
