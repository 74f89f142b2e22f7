package com.ibm.team.repository.transport.client;

/**
 * Marker of the objects that handle OAuth challenges of the servers a repository talks to.
 */
public interface IOAuthHandler {
}
