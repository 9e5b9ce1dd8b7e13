// Stands in for the host platform (com.inet.lib.ui); written from the project's calls, see README.
package com.inet.lib.ui;

/**
 * Stand-in for the host platform type UIConditionOperator.
 */
public enum UIConditionOperator {
    EQ;
}
