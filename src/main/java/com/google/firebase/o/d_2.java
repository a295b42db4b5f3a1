package com.google.firebase.o;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class d_2 implements i {

  private final String a;
  private final e_2 b;

  d_2(Set<g_2> controllers, e_2 registrar) {
    this.a = d(controllers);
    this.b = registrar;
  }

  public static Component<i> b() {
    Component.Builder builder = Component.builder(i.class);
    builder.add(Dependency.setOf(g_2.class));
    builder.factory(c -> new d_2(c.setOf(g_2.class), e_2.a()));
    return builder.build();
  }

  /**
   * Joins "name/version" pairs with single spaces and no trailing space. Two entries a,1 and b,2
   * give "a/1 b/2", and an empty set gives "".
   */
  private static String d(Set<g_2> controllers) {
    StringBuilder agent = new StringBuilder();
    for (Iterator<g_2> iter = controllers.iterator(); iter.hasNext(); ) {
      g_2 p = iter.next();
      agent.append(p.b()).append('/').append(p.c());
      if (iter.hasNext()) {
        agent.append(' ');
      }
    }
    return agent.toString();
  }

  @Override
  public String a() {
    if (b.b().isEmpty()) {
      return a;
    }
    return a + ' ' + d(b.b());
  }
}
