package com.google.firebase.o;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/**
 * Creates components that publish a library's name and version.
 */
public class h {

  public static Component<?> a(String name, String version) {
    return Component.intoSet(g_2.a(name, version), g_2.class);
  }

  /**
   * Unlike a(), the version is computed when the component is created, by passing the injected
   * Context to versionExtractor.
   */
  public static Component<?> b(
      String name, final a_2<Context> versionExtractor) {
    Component.Builder builder =
        Component.intoSetBuilder(g_2.class);
    builder.add(Dependency.required(Context.class));
    builder.factory(c -> g_2.a(name, versionExtractor.a(c.get(Context.class))));
    return builder.build();
  }

  /** Derives a version string from the given dependency. */
  public interface a_2<T> {
    String a(T t);
  }
}
