// Stands in for the host platform (com.inet.lib.ui); written from the project's calls, see README.
package com.inet.lib.ui;

/**
 * Stand-in for the host platform type UIGroup.
 */
public class UIGroup {
    public UIGroup visibleWhen( String key, UIConditionOperator op, String value ) {
        return null;
    }

    public UIGroup or( String key, UIConditionOperator op, String value ) {
        return null;
    }

    public UIGroup.Input input() {
        return null;
    }

    /**
     * Stand-in for the host platform type UIGroup.Input.
     */
    public static class Input {
        public void fixedNumber( String key ) {
        }
    }
}
