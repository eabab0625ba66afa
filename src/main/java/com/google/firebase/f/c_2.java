/*
 * Builds a user-agent string from the e_2 entries contributed to the component container, plus any
 * held by the d_2 registry. b() declares a component that needs the set of e_2 and uses factory b,
 * which reaches access$2200 to build a c_2 from the container's set and the shared d_2. Each entry
 * is written as name/version.
 */
package com.google.firebase.f;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements UserAgentPublisher {
   private final String a;
   private final d_2 b_3;

   /**
    * The container's entries are formatted once, here. Running entries are formatted again on
    * every call to getUserAgent().
    */
   c_2(Set<e_2> libraries, d_2 registry) {
      this.a = d(libraries);
      this.b_3 = registry;
   }

   public static Component<UserAgentPublisher> b() {
      Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
      builder.add(Dependency.setOf(e_2.class));
      builder.factory(b.b());
      return builder.build();
   }

   static UserAgentPublisher access$2200(ComponentContainer container) {
      return new c_2(container.setOf(e_2.class), d_2.a());
   }

   /**
    * A space goes only between entries, so {lib/1.0, ui/2.1} gives "lib/1.0 ui/2.1" in the set's
    * iteration order, and an empty set gives an empty string.
    */
   private static String d(Set<e_2> libraries) {
      StringBuilder builder = new StringBuilder();
      Iterator<e_2> iterator = libraries.iterator();

      while (iterator.hasNext()) {
         e_2 library = iterator.next();
         builder.append(library.b());
         builder.append('/');
         builder.append(library.c());
         if (iterator.hasNext()) {
            builder.append(' ');
         }
      }

      return builder.toString();
   }

   @Override
   public String getUserAgent() {
      Set<e_2> runningLibraryVersions = this.b_3.b();
      if (runningLibraryVersions.isEmpty()) {
         return this.a;
      } else {
         String formattedRunningLibraryInfo = d(runningLibraryVersions);
         // The running entries are appended after one space to the string cached at construction.
         return this.a + ' ' + formattedRunningLibraryInfo;
      }
   }
}
