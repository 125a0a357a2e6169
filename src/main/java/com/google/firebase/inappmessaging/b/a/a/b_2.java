/*
 * Builds a dependency graph whose top value is a com.google.firebase.inappmessaging.j. The builder
 * a_2 collects five modules, checks each through e.a, and hands them to the private constructor.
 * That constructor wires a chain of providers: sixteen small adapters pull objects from the app
 * component d, module factories create the rest, and each factory receives the providers it
 * depends on. Several providers, among them u_2, w_2, f_3 and D, feed more than one consumer, and
 * a() asks the last provider, G, for its value.
 */
package com.google.firebase.inappmessaging.b.a.a;

import a.a.am;
import a.a.e_2;

import android.app.Application;

import com.google.firebase.inappmessaging.b.a.b.ar;
import com.google.firebase.inappmessaging.b.a.b.v;
import com.google.firebase.inappmessaging.b.a.b.w;
import com.google.firebase.inappmessaging.b.a.b.x;
import com.google.firebase.inappmessaging.b.al;
import com.google.firebase.inappmessaging.b.an;
import com.google.firebase.inappmessaging.b.ay;
import com.google.firebase.inappmessaging.b.cj;
import com.google.firebase.inappmessaging.b.cm;
import com.google.firebase.inappmessaging.b.cr;
import com.google.firebase.inappmessaging.b.cv;
import com.google.firebase.inappmessaging.b.cy;
import com.google.firebase.inappmessaging.b.dj;
import com.google.firebase.inappmessaging.b.dl;
import com.google.firebase.inappmessaging.b.dn;
import com.google.firebase.inappmessaging.b.t;
import com.google.firebase.inappmessaging.b.u;

import javax.inject.Provider;

public final class b_2 implements com.google.firebase.inappmessaging.b.a.a.a_2 {
   private final com.google.firebase.inappmessaging.b.a.a.d a;
   private final com.google.firebase.inappmessaging.b.a.b.d b;
   private Provider<a.c.d.a_2<String>> c_3;
   private Provider<a.c.d.a_2<String>> d;
   private Provider<com.google.firebase.inappmessaging.b.f> e_3;
   private Provider<com.google.firebase.inappmessaging.b.b.a_2> f_3;
   private Provider<e_2> g_3;
   private Provider<am> h_3;
   private Provider<com.google.d.a.a.a.a.k.a_2> i_3;
   private Provider<al> j_2;
   private Provider<Application> k;
   private Provider<cv> l;
   private Provider<com.google.firebase.inappmessaging.b.d> m;
   private Provider<com.google.firebase.inappmessaging.b.c> n;
   private Provider<dj> o_2;
   private Provider<an> p;
   private Provider<cy> q;
   private Provider<com.google.firebase.inappmessaging.model.m> r;
   private Provider<dl> s;
   private Provider<dn> t;
   private Provider<com.google.firebase.installations.g> u_2;
   private Provider<com.google.firebase.b.d> v;
   private Provider<com.google.firebase.inappmessaging.b.m> w_2;
   private Provider<com.google.firebase.inappmessaging.b.a_2> x_2;
   private Provider<ay> y;
   private Provider<cr> z;
   private Provider<com.google.firebase.b_2> A;
   private Provider<com.google.android.datatransport.g> B;
   private Provider<com.google.firebase.analytics.connector.a_2> C;
   private Provider<com.google.firebase.inappmessaging.b.o> D;
   private Provider<cm> E;
   private Provider<t> F;
   private Provider<com.google.firebase.inappmessaging.j> G;

   /**
    * Assigns every provider in dependency order. Each factory call receives the field values as
    * they are at that moment, so a field must be set before any later line passes it on; moving
    * the s assignment below the t assignment, for example, would hand null to j.a. Of the five
    * arguments, only appComponent and apiModule are also kept as fields.
    */
   private b_2(com.google.firebase.inappmessaging.b.a.b.d apiModule, v eventModule, com.google.firebase.inappmessaging.b.a.a.d appComponent, com.google.firebase.inappmessaging.b.a_2 settingsModule, com.google.android.datatransport.g transportFactory) {
      this.a = appComponent;
      this.b = apiModule;
      this.c_3 = new b_2.d(appComponent);
      this.d = new b_2.n(appComponent);
      this.e_3 = new b_2.g(appComponent);
      this.f_3 = new b_2.h(appComponent);
      this.g_3 = new b_2.k(appComponent);
      // h_3 comes straight from eventModule and is combined with g_3, the adapter over the
      // component's c(), to form i_3; i_3 then feeds j_2.
      this.h_3 = w.a(eventModule);
      this.i_3 = com.google.firebase.inappmessaging.a.a.a_2.a(x.a(eventModule, this.g_3, this.h_3));
      this.j_2 = com.google.firebase.inappmessaging.a.a.a_2.a(com.google.firebase.inappmessaging.b.am.a(this.i_3));
      this.k = new b_2.f(appComponent);
      this.l = new b_2.m(appComponent);
      // m depends on the event chain through j_2, plus the Application adapter k and the cv
      // adapter l, so it must follow all three of those assignments.
      this.m = com.google.firebase.inappmessaging.a.a.a_2.a(com.google.firebase.inappmessaging.b.a.b.e.a(apiModule, this.j_2, this.k, this.l));
      this.n = new b_2.c(appComponent);
      this.o_2 = new b_2.q(appComponent);
      this.p = new b_2.l(appComponent);
      this.q = new b_2.p(appComponent);
      this.r = new b_2.e(appComponent);
      // s is not passed through a_2.a here, and the same provider object is given to both t and
      // w_2.
      this.s = com.google.firebase.inappmessaging.b.a.b.i.a(apiModule);
      this.t = com.google.firebase.inappmessaging.b.a.b.j.a(apiModule, this.s);
      this.u_2 = com.google.firebase.inappmessaging.b.a.b.h.a(apiModule);
      this.v = new b_2.j(appComponent);
      this.w_2 = com.google.firebase.inappmessaging.b.a.b.f.a(apiModule, this.s, this.v);
      // settingsModule here, and transportFactory further down, become providers through c.a
      // directly from the passed-in objects rather than through a module factory.
      this.x_2 = com.google.firebase.inappmessaging.a.a.c.a(settingsModule);
      // y takes fourteen providers by position, mixing nine component adapters (c_3, d, e_3, f_3,
      // n, o_2, p, q, r) with five module-built ones (m, t, u_2, w_2, x_2). Swapping two of the
      // same type, such as c_3 and d, would still compile but feed the wrong source.
      this.y = com.google.firebase.inappmessaging.a.a.a_2.a(cj.a(this.c_3, this.d, this.e_3, this.f_3, this.m, this.n, this.o_2, this.p, this.q, this.r, this.t, this.u_2, this.w_2, this.x_2));
      this.z = new b_2.o(appComponent);
      this.A = com.google.firebase.inappmessaging.b.a.b.g.a(apiModule);
      this.B = com.google.firebase.inappmessaging.a.a.c.a(transportFactory);
      this.C = new b_2.b_3(appComponent);
      this.D = new b_2.i(appComponent);
      // E combines A from apiModule, the transport factory B, the analytics connector C, u_2, f_3
      // and D, so it must come after all of them.
      this.E = com.google.firebase.inappmessaging.a.a.a_2.a(ar.a(this.A, this.B, this.C, this.u_2, this.f_3, this.D));
      // F is not wrapped by a_2.a, unlike its neighbours. It takes six component adapters (p, f_3,
      // o_2, q, e_3, r) along with E and w_2.
      this.F = u.a(this.p, this.f_3, this.o_2, this.q, this.e_3, this.r, this.E, this.w_2);
      // G is the root of the graph. It joins y, z, w_2, u_2, F and D, so w_2, u_2 and D reach it
      // both directly and through earlier providers (w_2 via y and F, u_2 via y and E, D via E and
      // F).
      this.G = com.google.firebase.inappmessaging.a.a.a_2.a(com.google.firebase.inappmessaging.o.a(this.y, this.z, this.w_2, this.u_2, this.F, this.D));
   }

   /**
    * Delegates to G, the provider at the top of the chain wired in the constructor.
    */
   @Override
   public final com.google.firebase.inappmessaging.j a() {
      return this.G.get();
   }

   // Package-visible entry point; the byte argument is unused.
   b_2(com.google.firebase.inappmessaging.b.a.b.d apiModule, v eventModule, com.google.firebase.inappmessaging.b.a.a.d appComponent, com.google.firebase.inappmessaging.b.a_2 settingsModule, com.google.android.datatransport.g transportFactory, byte marker) {
      this(apiModule, eventModule, appComponent, settingsModule, transportFactory);
   }

   /**
    * Builder for b_2. Each setter passes its argument through e.a, stores it and returns this for
    * chaining. Setters may be called in any order, and calling one twice keeps the later value.
    */
   public static final class a_2 implements com.google.firebase.inappmessaging.b.a.a.a_2.a_3 {
      /**
       * Holds the settings module despite the name a; a() passes it fourth, into the
       * settingsModule slot of the constructor.
       */
      private com.google.firebase.inappmessaging.b.a_2 a;
      private com.google.firebase.inappmessaging.b.a.b.d b;
      private v c;
      private com.google.firebase.inappmessaging.b.a.a.d d;
      private com.google.android.datatransport.g e_3;

      private a_2() {
      }

      @Override
      public final com.google.firebase.inappmessaging.b.a.a.a_2.a_3 a(com.google.firebase.inappmessaging.b.a.b.d apiModule) {
         this.b = com.google.firebase.inappmessaging.a.a.e.a(apiModule);
         return this;
      }

      @Override
      public final com.google.firebase.inappmessaging.b.a.a.a_2.a_3 a(v eventModule) {
         this.c = com.google.firebase.inappmessaging.a.a.e.a(eventModule);
         return this;
      }

      @Override
      public final com.google.firebase.inappmessaging.b.a.a.a_2.a_3 a(com.google.firebase.inappmessaging.b.a.a.d appComponent) {
         this.d = com.google.firebase.inappmessaging.a.a.e.a(appComponent);
         return this;
      }

      @Override
      public final com.google.firebase.inappmessaging.b.a.a.a_2.a_3 a(com.google.android.datatransport.g transportFactory) {
         this.e_3 = com.google.firebase.inappmessaging.a.a.e.a(transportFactory);
         return this;
      }

      @Override
      public final com.google.firebase.inappmessaging.b.a.a.a_2.a_3 a(com.google.firebase.inappmessaging.b.a_2 settingsModule) {
         this.a = com.google.firebase.inappmessaging.a.a.e.a(settingsModule);
         return this;
      }

      /**
       * Runs each of the five fields through e.a with its expected class, then reorders them to
       * match the constructor: apiModule, eventModule, appComponent, settingsModule,
       * transportFactory.
       */
      @Override
      public final com.google.firebase.inappmessaging.b.a.a.a_2 a() {
         com.google.firebase.inappmessaging.a.a.e.a(this.a, com.google.firebase.inappmessaging.b.a_2.class);
         com.google.firebase.inappmessaging.a.a.e.a(this.b, com.google.firebase.inappmessaging.b.a.b.d.class);
         com.google.firebase.inappmessaging.a.a.e.a(this.c, v.class);
         com.google.firebase.inappmessaging.a.a.e.a(this.d, com.google.firebase.inappmessaging.b.a.a.d.class);
         com.google.firebase.inappmessaging.a.a.e.a(this.e_3, com.google.android.datatransport.g.class);
         return new b_2(this.b, this.c, this.d, this.a, this.e_3, (byte)0);
      }

      // Public entry point; the byte argument is unused.
      public a_2(byte marker) {
         this();
      }
   }

   /**
    * Provider adapter over the component's q(); becomes D, which is shared by E and G. Like the
    * other fifteen adapters below, it keeps only the component and calls the method again on every
    * get(). It passes the result through e.a with a null-return message, then casts it, because
    * the raw Provider type returns Object.
    */
   static final class i implements Provider {
      private final com.google.firebase.inappmessaging.b.a.a.d a;

      i(com.google.firebase.inappmessaging.b.a.a.d appComponent) {
         this.a = appComponent;
      }

      @Override
      public final Object get() {
         return (com.google.firebase.inappmessaging.b.o)com.google.firebase.inappmessaging.a.a.e.a(this.a.q(), "Cannot return null from a non-@Nullable component method");
      }
   }

   /**
    * Reads i(), the analytics connector; becomes C, one input to E.
    */
   static final class b_3 implements Provider {
      private final com.google.firebase.inappmessaging.b.a.a.d a;

      b_3(com.google.firebase.inappmessaging.b.a.a.d appComponent) {
         this.a = appComponent;
      }

      @Override
      public final Object get() {
         return (com.google.firebase.analytics.connector.a_2)com.google.firebase.inappmessaging.a.a.e.a(this.a.i(), "Cannot return null from a non-@Nullable component method");
      }
   }

   /**
    * Reads g(); becomes z, which is passed straight to the root G.
    */
   static final class o implements Provider {
      private final com.google.firebase.inappmessaging.b.a.a.d a;

      o(com.google.firebase.inappmessaging.b.a.a.d appComponent) {
         this.a = appComponent;
      }

      @Override
      public final Object get() {
         return (cr)com.google.firebase.inappmessaging.a.a.e.a(this.a.g(), "Cannot return null from a non-@Nullable component method");
      }
   }

   /**
    * Reads j(); becomes v, which feeds w_2 together with s.
    */
   static final class j implements Provider {
      private final com.google.firebase.inappmessaging.b.a.a.d a;

      j(com.google.firebase.inappmessaging.b.a.a.d appComponent) {
         this.a = appComponent;
      }

      @Override
      public final Object get() {
         return (com.google.firebase.b.d)com.google.firebase.inappmessaging.a.a.e.a(this.a.j(), "Cannot return null from a non-@Nullable component method");
      }
   }

   /**
    * Reads p(); becomes r, used by both y and F.
    */
   static final class e implements Provider {
      private final com.google.firebase.inappmessaging.b.a.a.d a;

      e(com.google.firebase.inappmessaging.b.a.a.d appComponent) {
         this.a = appComponent;
      }

      @Override
      public final Object get() {
         return (com.google.firebase.inappmessaging.model.m)com.google.firebase.inappmessaging.a.a.e.a(this.a.p(), "Cannot return null from a non-@Nullable component method");
      }
   }

   /**
    * Reads n(); becomes q, used by y and F.
    */
   static final class p implements Provider {
      private final com.google.firebase.inappmessaging.b.a.a.d a;

      p(com.google.firebase.inappmessaging.b.a.a.d appComponent) {
         this.a = appComponent;
      }

      @Override
      public final Object get() {
         return (cy)com.google.firebase.inappmessaging.a.a.e.a(this.a.n(), "Cannot return null from a non-@Nullable component method");
      }
   }

   /**
    * Reads l(); becomes p, the first argument of F and also an input to y.
    */
   static final class l implements Provider {
      private final com.google.firebase.inappmessaging.b.a.a.d a;

      l(com.google.firebase.inappmessaging.b.a.a.d appComponent) {
         this.a = appComponent;
      }

      @Override
      public final Object get() {
         return (an)com.google.firebase.inappmessaging.a.a.e.a(this.a.l(), "Cannot return null from a non-@Nullable component method");
      }
   }

   /**
    * Reads m(); becomes f_3, shared by y, E and F.
    */
   static final class h implements Provider {
      private final com.google.firebase.inappmessaging.b.a.a.d a;

      h(com.google.firebase.inappmessaging.b.a.a.d appComponent) {
         this.a = appComponent;
      }

      @Override
      public final Object get() {
         return (com.google.firebase.inappmessaging.b.b.a_2)com.google.firebase.inappmessaging.a.a.e.a(this.a.m(), "Cannot return null from a non-@Nullable component method");
      }
   }

   /**
    * Reads d(); becomes o_2, used by y and F.
    */
   static final class q implements Provider {
      private final com.google.firebase.inappmessaging.b.a.a.d a;

      q(com.google.firebase.inappmessaging.b.a.a.d appComponent) {
         this.a = appComponent;
      }

      @Override
      public final Object get() {
         return (dj)com.google.firebase.inappmessaging.a.a.e.a(this.a.d(), "Cannot return null from a non-@Nullable component method");
      }
   }

   /**
    * Reads c(); becomes g_3, the only component input to the event chain that ends in j_2.
    */
   static final class k implements Provider {
      private final com.google.firebase.inappmessaging.b.a.a.d a;

      k(com.google.firebase.inappmessaging.b.a.a.d appComponent) {
         this.a = appComponent;
      }

      @Override
      public final Object get() {
         return (e_2)com.google.firebase.inappmessaging.a.a.e.a(this.a.c(), "Cannot return null from a non-@Nullable component method");
      }
   }

   /**
    * Reads b(); becomes l, an input to m alongside the Application adapter.
    */
   static final class m implements Provider {
      private final com.google.firebase.inappmessaging.b.a.a.d a;

      m(com.google.firebase.inappmessaging.b.a.a.d appComponent) {
         this.a = appComponent;
      }

      @Override
      public final Object get() {
         return (cv)com.google.firebase.inappmessaging.a.a.e.a(this.a.b(), "Cannot return null from a non-@Nullable component method");
      }
   }

   /**
    * Reads f(), not e(); fills field d, the second argument to cj.a. Class names and field names
    * do not line up here: field d is filled by class n, and class d fills field c_3.
    */
   static final class n implements Provider {
      private final com.google.firebase.inappmessaging.b.a.a.d a;

      n(com.google.firebase.inappmessaging.b.a.a.d appComponent) {
         this.a = appComponent;
      }

      @Override
      public final Object get() {
         return (a.c.d.a_2<String>)com.google.firebase.inappmessaging.a.a.e.a(this.a.f(), "Cannot return null from a non-@Nullable component method");
      }
   }

   /**
    * Reads e(); fills field c_3, the first argument to cj.a.
    */
   static final class d implements Provider {
      private final com.google.firebase.inappmessaging.b.a.a.d a;

      d(com.google.firebase.inappmessaging.b.a.a.d appComponent) {
         this.a = appComponent;
      }

      @Override
      public final Object get() {
         return (a.c.d.a_2<String>)com.google.firebase.inappmessaging.a.a.e.a(this.a.e(), "Cannot return null from a non-@Nullable component method");
      }
   }

   /**
    * Reads o(), the Application; becomes k, which is used only by m.
    */
   static final class f implements Provider {
      private final com.google.firebase.inappmessaging.b.a.a.d a;

      f(com.google.firebase.inappmessaging.b.a.a.d appComponent) {
         this.a = appComponent;
      }

      @Override
      public final Object get() {
         return (Application)com.google.firebase.inappmessaging.a.a.e.a(this.a.o(), "Cannot return null from a non-@Nullable component method");
      }
   }

   /**
    * Reads h(); becomes n, which is used only by y.
    */
   static final class c implements Provider {
      private final com.google.firebase.inappmessaging.b.a.a.d a;

      c(com.google.firebase.inappmessaging.b.a.a.d appComponent) {
         this.a = appComponent;
      }

      @Override
      public final Object get() {
         return (com.google.firebase.inappmessaging.b.c)com.google.firebase.inappmessaging.a.a.e.a(this.a.h(), "Cannot return null from a non-@Nullable component method");
      }
   }

   /**
    * Reads k(); becomes e_3, used by y and F.
    */
   static final class g implements Provider {
      private final com.google.firebase.inappmessaging.b.a.a.d a;

      g(com.google.firebase.inappmessaging.b.a.a.d appComponent) {
         this.a = appComponent;
      }

      @Override
      public final Object get() {
         return (com.google.firebase.inappmessaging.b.f)com.google.firebase.inappmessaging.a.a.e.a(this.a.k(), "Cannot return null from a non-@Nullable component method");
      }
   }
}
