/*
 * Adapter that uses serializer a and deserializer b where they are given, passing them d's type
 * and the inner b_2 instance f. Where either is null, it falls back to a delegate fetched lazily
 * from c.
 */
package com.google.gson.t.n;

import com.google.gson.o;
import com.google.gson.q;
import com.google.gson.r;

import java.io.IOException;

public final class l<T> extends q<T> {
   private final o<T> a;
   private final com.google.gson.i<T> b;
   final com.google.gson.e_2 c;
   private final com.google.gson.u.a_2<T> d;
   private final r e;
   private final l<T>.b_2 f = new b_2();
   private q<T> g;

   public l(o<T> serializer, com.google.gson.i<T> deserializer, com.google.gson.e_2 gson, com.google.gson.u.a_2<T> type, r skipPast) {
      this.a = serializer;
      this.b = deserializer;
      this.c = gson;
      this.d = type;
      this.e = skipPast;
   }

   /**
    * The delegate is requested with e and d on first use and cached in g, so later calls skip the
    * lookup.
    */
   private q<T> b() {
      q<T> delegate = this.g;
      return delegate != null ? delegate : (this.g = this.c.a(this.e, this.d));
   }

   @Override
   public T a(com.google.gson.stream.a_2 in) {
      if (this.b == null) {
         return this.b().a(in);
      } else {
         com.google.gson.j value = com.google.gson.t.l.a(in);
         return value.e() ? null : this.b.a(value, this.d.b(), this.f);
      }
   }

   @Override
   public void a(com.google.gson.stream.c_2 out, T value) throws IOException {
      if (this.a == null) {
         this.b().a(out, value);
      } else if (value == null) {
         out.p();
      } else {
         com.google.gson.t.l.a(this.a.a(value, this.d.b(), this.f), out);
      }
   }

   private final class b_2 implements com.google.gson.n, com.google.gson.h {
   }
}
