/*
 * Abstract library entry: b() gives the name, c() the version, and a() builds one.
 */
package com.google.firebase.f;

import javax.annotation.Nonnull;

abstract class e_2 {
   static e_2 a(String libraryName, String version) {
      return new a(libraryName, version);
   }

   @Nonnull
   public abstract String b();

   @Nonnull
   public abstract String c();
}
