// Stands in for the host platform (com.inet.usersandgroups.api.user); written from the project's calls, see README.
package com.inet.usersandgroups.api.user;

/**
 * Stand-in for the host platform type UserEventListener.
 */
public interface UserEventListener {

}
