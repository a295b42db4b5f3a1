/*
 * Builds the user-agent string from library versions in two parts. One part comes from the
 * LibraryVersion components injected when the component is created and is joined once in the
 * constructor. The other comes from the process-wide registrar and is read again on every call.
 * component() supplies the set of LibraryVersion components, which LibraryVersionComponent
 * contributes, together with the registrar singleton.
 */
package com.google.firebase.o;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Iterator;
import java.util.Set;

public class DefaultUserAgentPublisher implements UserAgentPublisher {

  private final String javaSdkVersionUserAgent;
  private final GlobalLibraryVersionRegistrar registrar;

  DefaultUserAgentPublisher(Set<LibraryVersion> libraryVersions, GlobalLibraryVersionRegistrar registrar) {
    // Computed once, so the injected set is never read again after construction.
    this.javaSdkVersionUserAgent = toUserAgent(libraryVersions);
    this.registrar = registrar;
  }

  public static Component<UserAgentPublisher> component() {
    Component.Builder builder = Component.builder(UserAgentPublisher.class);
    builder.add(Dependency.setOf(LibraryVersion.class));
    builder.factory(c -> new DefaultUserAgentPublisher(c.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()));
    return builder.build();
  }

  /**
   * Joins "name/version" pairs with single spaces and no trailing space. Two entries a,1 and b,2
   * give "a/1 b/2", and an empty set gives "".
   */
  private static String toUserAgent(Set<LibraryVersion> libraryVersions) {
    StringBuilder agent = new StringBuilder();
    for (Iterator<LibraryVersion> iter = libraryVersions.iterator(); iter.hasNext(); ) {
      LibraryVersion p = iter.next();
      agent.append(p.getLibraryName()).append('/').append(p.getVersion());
      if (iter.hasNext()) {
        agent.append(' ');
      }
    }
    return agent.toString();
  }

  @Override
  public String getUserAgent() {
    // Read on every call, so versions registered after construction still appear.
    if (registrar.getRegisteredVersions().isEmpty()) {
      return javaSdkVersionUserAgent;
    }
    // For injected a,1 and registered c,3 this gives "a/1 c/3"; the order within each part follows
    // its set's iteration order.
    return javaSdkVersionUserAgent + ' ' + toUserAgent(registrar.getRegisteredVersions());
  }
}
