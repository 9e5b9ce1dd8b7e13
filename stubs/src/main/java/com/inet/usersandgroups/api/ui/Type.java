// Stands in for the host platform (com.inet.usersandgroups.api.ui); written from the project's calls, see README.
package com.inet.usersandgroups.api.ui;

/**
 * Stand-in for the host platform type Type.
 */
public enum Type {
    user;
}
