/*
 * Builds reflective JSON adapters for object types. Given a type token, it collects each field
 * that is kept for reading or writing, from the class and its superclasses up to Object, and binds
 * each JSON name to a c_2 that reads or writes that field. It then wraps that map in b_2, together
 * with the object b.a(type) returns, which b_2 calls to create each instance. The map is built
 * once per adapter, and both reading and writing share it unchanged.
 */
package com.google.gson.t.n;

import com.google.gson.JsonSyntaxException;
import com.google.gson.q;
import com.google.gson.r;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class i implements r {
   private final com.google.gson.t.c_2 b;
   private final com.google.gson.d_2 c;
   private final com.google.gson.t.d_2 d;
   private final d_2 e;
   private final com.google.gson.t.o.b_2 f = com.google.gson.t.o.b_2.a();

   public i(com.google.gson.t.c_2 constructorConstructor, com.google.gson.d_2 fieldNamingPolicy, com.google.gson.t.d_2 excluder, d_2 jsonAdapterFactory) {
      this.b = constructorConstructor;
      this.c = fieldNamingPolicy;
      this.d = excluder;
      this.e = jsonAdapterFactory;
   }

   public boolean a(Field f, boolean serialize) {
      return a(f, serialize, this.d);
   }

   /**
    * Both excluder checks must pass. The type check runs first, so a rejected field type is never
    * passed to the field check. The map builder calls the instance form once with true and once
    * with false.
    */
   static boolean a(Field field, boolean serialize, com.google.gson.t.d_2 excluder) {
      return !excluder.a(field.getType(), serialize) && !excluder.a(field, serialize);
   }

   /**
    * Returns the JSON names for a field, primary first. Without the s.c_2 annotation, naming
    * policy c supplies the one name. With it, value() comes first and the alternate() entries
    * follow: value "id" with alternates {"ID","key"} gives [id, ID, key].
    */
   private List<String> a(Field f) {
      com.google.gson.s.c_2 annotation = f.getAnnotation(com.google.gson.s.c_2.class);
      if (annotation == null) {
         String name = this.c.a(f);
         return Collections.singletonList(name);
      } else {
         String serializedName = annotation.value();
         String[] alternates = annotation.alternate();
         if (alternates.length == 0) {
            return Collections.singletonList(serializedName);
         } else {
            List<String> fieldNames = new ArrayList<>(alternates.length + 1);
            fieldNames.add(serializedName);

            for(String alternate : alternates) {
               fieldNames.add(alternate);
            }

            return fieldNames;
         }
      }
   }

   /**
    * A null result means this factory declines the type; only primitive classes fail the Object
    * assignability test here.
    */
   @Override
   public <T> q<T> a(com.google.gson.e_2 gson, com.google.gson.u.a_2<T> type) {
      Class<? super T> raw = type.a();
      if (!Object.class.isAssignableFrom(raw)) {
         return null;
      } else {
         com.google.gson.t.i<T> constructor = this.b.a(type);
         return new b_2<>(constructor, this.a(gson, type, raw));
      }
   }

   /**
    * Binds one field under one JSON name. With an s.b_2 annotation, e may supply the adapter;
    * otherwise the context's adapter for the field type is used, and each write wraps it in a new
    * m built from the context, that adapter and fieldType.b(). On read, a null result is stored
    * only when isPrimitive is false, so a primitive-flagged field keeps its current value.
    */
   private c_2 a(final com.google.gson.e_2 context, final Field field, final String name, com.google.gson.u.a_2<?> fieldType, boolean serialize, boolean deserialize) {
      final boolean isPrimitive = com.google.gson.t.k.a((Type) fieldType.a());
      com.google.gson.s.b_2 annotation = field.getAnnotation(com.google.gson.s.b_2.class);
      q<?> mapped = null;
      if (annotation != null) {
         mapped = this.e.a(this.b, context, fieldType, annotation);
      }

      final boolean jsonAdapterPresent = mapped != null;
      if (mapped == null) {
         mapped = context.a(fieldType);
      }

      final q<?> typeAdapter = mapped;
      return new c_2(name, serialize, deserialize) {
         @Override
         void a(com.google.gson.stream.c_2 writer, Object value) throws IOException, IllegalAccessException {
            Object fieldValue = field.get(value);
            q t = jsonAdapterPresent ? typeAdapter : new m(context, typeAdapter, fieldType.b());
            t.a(writer, fieldValue);
         }

         @Override
         void a(com.google.gson.stream.a_2 reader, Object value) throws IllegalAccessException {
            Object fieldValue = typeAdapter.a(reader);
            if (fieldValue != null || !isPrimitive) {
               field.set(value, fieldValue);
            }

         }

         // Write filter used by b_2. It is false for any binding whose b flag is off, which
         // includes every alternate name, so a field is written only under its primary name.
         @Override
         public boolean a(Object value) throws IllegalAccessException {
            // a field holding its own owner is not written
            return !this.b ? false : field.get(value) != value;
         }
      };
   }

   /**
    * Walks raw and its superclasses, stopping before Object, and puts each name into a
    * LinkedHashMap in visiting order. An interface gets an empty map. Subclass fields go in first,
    * so a superclass field that reuses a name replaces the entry and fails the duplicate check.
    */
   private Map<String, c_2> a(com.google.gson.e_2 context, com.google.gson.u.a_2<?> type, Class<?> raw) {
      Map<String, c_2> result = new LinkedHashMap<>();
      if (raw.isInterface()) {
         return result;
      } else {
         Type declaredType = type.b();

         // typeToken is advanced at the end of the body, and only then does the update clause take
         // its raw class, so each pass computes field types from the current class's token.
         for(com.google.gson.u.a_2<?> typeToken = type; raw != Object.class; raw = typeToken.a()) {
            Field[] fields = raw.getDeclaredFields();

            for(Field field : fields) {
               boolean serialize = this.a(field, true);
               boolean deserialize = this.a(field, false);
               if (serialize || deserialize) {
                  this.f.a(field);
                  Type fieldType = com.google.gson.t.b_2.a(typeToken.b(), raw, field.getGenericType());
                  List<String> fieldNames = this.a(field);
                  c_2 previous = null;
                  int i = 0;

                  for(int size = fieldNames.size(); i < size; ++i) {
                     String name = fieldNames.get(i);
                     // Only the first name may write, while every name keeps the read flag: [id,
                     // ID, key] writes only under id and reads under all three.
                     if (i != 0) {
                        serialize = false;
                     }

                     c_2 boundField = this.a(context, field, name, com.google.gson.u.a_2.a(fieldType), serialize, deserialize);
                     c_2 replaced = result.put(name, boundField);
                     // Only the first replaced entry is kept for the message, and the put has
                     // already happened when the exception is thrown.
                     if (previous == null) {
                        previous = replaced;
                     }
                  }

                  if (previous != null) {
                     throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.a);
                  }
               }
            }

            typeToken = com.google.gson.u.a_2.a(com.google.gson.t.b_2.a(typeToken.b(), raw, raw.getGenericSuperclass()));
         }

         return result;
      }
   }

   public static final class b_2<T> extends q<T> {
      private final com.google.gson.t.i<T> a;
      private final Map<String, c_2> b;

      b_2(com.google.gson.t.i<T> instanceCreator, Map<String, c_2> boundFields) {
         this.a = instanceCreator;
         this.b = boundFields;
      }

      /**
       * When y() reports NULL, the token is consumed with w() and null is returned without
       * creating an instance. Otherwise the instance is created before any field is read. A name
       * with no binding, or with c false, is passed to in.z() instead of a field reader. An
       * IllegalStateException becomes JsonSyntaxException.
       */
      @Override
      public T a(com.google.gson.stream.a_2 in) {
         if (in.y() == com.google.gson.stream.b_2.NULL) {
            in.w();
            return null;
         } else {
            T instance = this.a.a();

            try {
               in.j();

               while(in.o()) {
                  String name = in.v();
                  c_2 field = this.b.get(name);
                  if (field != null && field.c) {
                     field.a(in, instance);
                  } else {
                     in.z();
                  }
               }
            } catch (IllegalStateException e) {
               throw new JsonSyntaxException(e);
            } catch (IllegalAccessException e) {
               throw new AssertionError(e);
            }

            in.m();
            return instance;
         }
      }

      /**
       * Emits, in map order, only bindings whose a(value) is true, each as its name through b()
       * followed by that binding's own writer.
       */
      @Override
      public void a(com.google.gson.stream.c_2 out, T value) throws IOException {
         if (value == null) {
            out.p();
         } else {
            out.j();

            try {
               Iterator<c_2> iterator = this.b.values().iterator();

               while(true) {
                  c_2 boundField;
                  do {
                     if (!iterator.hasNext()) {
                        out.l();
                        return;
                     }

                     boundField = iterator.next();
                  } while(!boundField.a(value));

                  out.b(boundField.a);
                  boundField.a(out, value);
               }
            } catch (IllegalAccessException e) {
               throw new AssertionError(e);
            }
         }
      }
   }

   /**
    * One JSON name bound to one field: a is the name, b allows writing and c allows reading.
    */
   abstract static class c_2 {
      final String a;
      final boolean b;
      final boolean c;

      protected c_2(String name, boolean serialized, boolean deserialized) {
         this.a = name;
         this.b = serialized;
         this.c = deserialized;
      }

      abstract void a(com.google.gson.stream.a_2 reader, Object value) throws IllegalAccessException;

      abstract void a(com.google.gson.stream.c_2 writer, Object value) throws IOException, IllegalAccessException;

      abstract boolean a(Object value) throws IllegalAccessException;
   }
}
