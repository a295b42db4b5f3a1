/*
 * Eagerly created process-wide singleton holding a HashSet of library versions that
 * DefaultUserAgentPublisher appends to its user agent on each call.
 */
package com.google.firebase.o;

import java.util.HashSet;
import java.util.Set;

/** The process-wide registry of library versions that are not published as components. */
public class GlobalLibraryVersionRegistrar {
  private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();

  private final Set<LibraryVersion> versions = new HashSet<>();

  private GlobalLibraryVersionRegistrar() {}

  public static GlobalLibraryVersionRegistrar getInstance() {
    return INSTANCE;
  }

  /** The registered versions. */
  public Set<LibraryVersion> getRegisteredVersions() {
    // Returns the live set itself, so callers that add to it change what every later reader sees.
    return versions;
  }
}
