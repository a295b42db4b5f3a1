/*
 * Creates components that add a LibraryVersion to the set DefaultUserAgentPublisher collects. A
 * version can be either fixed up front or derived from the injected Context when the component
 * runs.
 */
package com.google.firebase.o;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/**
 * Creates components that publish a library's name and version.
 */
public class LibraryVersionComponent {

  public static Component<?> create(String name, String version) {
    // The value is built now and contributed as-is to the LibraryVersion set.
    return Component.intoSet(LibraryVersion.create(name, version), LibraryVersion.class);
  }

  /**
   * Unlike create(), the version is computed when the component is created, by passing the injected
   * Context to versionExtractor.
   */
  public static Component<?> fromContext(
      String name, final VersionExtractor<Context> versionExtractor) {
    Component.Builder builder =
        Component.intoSetBuilder(LibraryVersion.class);
    builder.add(Dependency.required(Context.class));
    // The extractor runs once, when the container creates this set member, and its result becomes
    // the version.
    builder.factory(c -> LibraryVersion.create(name, versionExtractor.extract(c.get(Context.class))));
    return builder.build();
  }

  /** Derives a version string from the given dependency. */
  public interface VersionExtractor<T> {
    String extract(T t);
  }
}
