// Stands in for the host platform (com.inet.usersandgroups.api.ui); written from the project's calls, see README.
package com.inet.usersandgroups.api.ui;

/**
 * What a Hash names: a user or a group.
 */
public enum Type {
    user, group;
}
