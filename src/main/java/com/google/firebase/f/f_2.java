/*
 * Wraps a library name and version as a component contributed to the e_2 set.
 */
package com.google.firebase.f;

public class f_2 {
   public static com.google.firebase.components.Component<?> a(String libraryName, String version) {
      return com.google.firebase.components.Component.intoSet(e_2.a(libraryName, version), e_2.class);
   }
}
