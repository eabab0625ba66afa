/*
 * Immutable pair of a non-null library name and version that implements e_2. Equality holds
 * against any e_2 with equal b() and c(). The constructor throws NullPointerException for a null
 * argument before it stores that argument. The hash starts at 1, then multiplies by 1000003 and
 * XORs each string's hash in turn, giving ((1 * 1000003) ^ nameHash) * 1000003 ^ versionHash.
 */
package com.google.firebase.f;

import javax.annotation.Nonnull;

final class a extends e_2 {
   private final String a;
   private final String b;

   a(String libraryName, String version) {
      if (libraryName == null) {
         throw new NullPointerException("Null libraryName");
      }

      this.a = libraryName;
      if (version == null) {
         throw new NullPointerException("Null version");
      }

      this.b = version;
   }

   @Override
   @Nonnull
   public String b() {
      return this.a;
   }

   @Override
   @Nonnull
   public String c() {
      return this.b;
   }

   @Override
   public boolean equals(Object o) {
      if (o == this) {
         return true;
      } else if (!(o instanceof e_2)) {
         return false;
      } else {
         e_2 that = (e_2)o;
         return this.a.equals(that.b()) && this.b.equals(that.c());
      }
   }

   @Override
   public int hashCode() {
      int h$ = 1;
      h$ *= 1000003;
      h$ ^= this.a.hashCode();
      h$ *= 1000003;
      return h$ ^ this.b.hashCode();
   }

   @Override
   public String toString() {
      return "LibraryVersion{libraryName=" + this.a + ", version=" + this.b + "}";
   }
}
