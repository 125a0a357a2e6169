/*
 * Implements the app component d by building its own provider graph from ten modules and exposing
 * values from it through the getters b() to q(). The constructor creates the Application provider
 * c_3 first, because six later providers (d, k, r_2, t_2, u_2, x) are built from it. Each getter
 * returns one provider's value, except p(), which calls ai.a() directly. Instances come from the
 * public constructor; the nested a_2 only holds modules in public fields.
 */
package com.google.firebase.inappmessaging.b.a.a;

import a.a.e_2;
import a.c.r;

import android.app.Application;

import com.google.firebase.inappmessaging.b.a.b.ab;
import com.google.firebase.inappmessaging.b.a.b.ac;
import com.google.firebase.inappmessaging.b.a.b.ad;
import com.google.firebase.inappmessaging.b.a.b.ae;
import com.google.firebase.inappmessaging.b.a.b.af;
import com.google.firebase.inappmessaging.b.a.b.ag;
import com.google.firebase.inappmessaging.b.a.b.ah;
import com.google.firebase.inappmessaging.b.a.b.ai;
import com.google.firebase.inappmessaging.b.a.b.aj;
import com.google.firebase.inappmessaging.b.a.b.ak;
import com.google.firebase.inappmessaging.b.a.b.al;
import com.google.firebase.inappmessaging.b.a.b.am;
import com.google.firebase.inappmessaging.b.a.b.an;
import com.google.firebase.inappmessaging.b.a.b.ao;
import com.google.firebase.inappmessaging.b.a.b.l;
import com.google.firebase.inappmessaging.b.a.b.m;
import com.google.firebase.inappmessaging.b.a.b.n;
import com.google.firebase.inappmessaging.b.a.b.p;
import com.google.firebase.inappmessaging.b.a.b.q;
import com.google.firebase.inappmessaging.b.a.b.s;
import com.google.firebase.inappmessaging.b.a.b.t;
import com.google.firebase.inappmessaging.b.a.b.u;
import com.google.firebase.inappmessaging.b.a.b.y;
import com.google.firebase.inappmessaging.b.ax;
import com.google.firebase.inappmessaging.b.cr;
import com.google.firebase.inappmessaging.b.cs;
import com.google.firebase.inappmessaging.b.cv;
import com.google.firebase.inappmessaging.b.cw;
import com.google.firebase.inappmessaging.b.cy;
import com.google.firebase.inappmessaging.b.di;
import com.google.firebase.inappmessaging.b.dj;
import com.google.firebase.inappmessaging.b.dk_2;
import com.google.firebase.inappmessaging.b.f;
import com.google.firebase.inappmessaging.b.o;
import com.google.firebase.inappmessaging.model.k;

import javax.inject.Provider;

public final class c implements d {
   private final an a;
   private final ah b;
   private Provider<Application> c_3;
   private Provider<cv> d;
   private Provider<String> e;
   private Provider<e_2> f;
   private Provider<r> g;
   private Provider<r> h;
   private Provider<r> i;
   private Provider<dj> j;
   private Provider<a.c.d.a_2<String>> k;
   private Provider<a.c.d.a_2<String>> l_2;
   private Provider<cr> m_2;
   private Provider<com.google.firebase.analytics.connector.a_2> n;
   private Provider<com.google.firebase.inappmessaging.b.c> o_2;
   private Provider<a.c.d.a_2<String>> p_3;
   private Provider<com.google.firebase.b.d> q;
   private Provider<cs> r_2;
   private Provider<com.google.firebase.inappmessaging.b.b.a_2> s;
   private Provider<f> t_2;
   private Provider<cs> u_2;
   private Provider<com.google.firebase.inappmessaging.b.an> v;
   private Provider<k> w;
   private Provider<cs> x;
   private Provider<cy> y;
   private Provider<o> z;

   /**
    * Assignment order follows dependencies: e before f, g, h and i before j, n before o_2 before
    * p_3, r_2 and s before t_2, u_2 before v, and x and s before y. A field passed before it is
    * set would hand null to its factory. Of the ten modules, only uiModule and dataModule are kept
    * as fields.
    */
   private c(s networkModule, aj clientModule, n apiClientModule, q eventModule, y displayModule, com.google.firebase.inappmessaging.b.a.b.a_2 analyticsModule, ad interceptorModule, an uiModule, ah dataModule, com.google.firebase.inappmessaging.b.a.b.k sharedPrefsModule) {
      this.a = uiModule;
      this.b = dataModule;
      this.c_3 = com.google.firebase.inappmessaging.a.a.a_2.a(p.a(apiClientModule));
      this.d = com.google.firebase.inappmessaging.a.a.a_2.a(cw.a(this.c_3));
      this.e = com.google.firebase.inappmessaging.a.a.a_2.a(u.a(networkModule));
      this.f = com.google.firebase.inappmessaging.a.a.a_2.a(t.a(networkModule, this.e));
      // g, h and i share the type r and all come from clientModule through three different
      // factories; dk_2.a takes them by position, so their order in that call matters.
      this.g = com.google.firebase.inappmessaging.a.a.a_2.a(al.a(clientModule));
      this.h = com.google.firebase.inappmessaging.a.a.a_2.a(ak.a(clientModule));
      this.i = com.google.firebase.inappmessaging.a.a.a_2.a(am.a(clientModule));
      this.j = com.google.firebase.inappmessaging.a.a.a_2.a(dk_2.a(this.g, this.h, this.i));
      this.k = com.google.firebase.inappmessaging.a.a.a_2.a(com.google.firebase.inappmessaging.b.a.b.r.a(eventModule, this.c_3));
      this.l_2 = com.google.firebase.inappmessaging.a.a.a_2.a(ab.a(displayModule));
      this.m_2 = com.google.firebase.inappmessaging.a.a.a_2.a(ac.a(displayModule));
      // n is built from sharedPrefsModule although it has the analytics connector type; it feeds
      // o_2, which in turn feeds p_3.
      this.n = com.google.firebase.inappmessaging.a.a.a_2.a(l.a(sharedPrefsModule));
      this.o_2 = com.google.firebase.inappmessaging.a.a.a_2.a(com.google.firebase.inappmessaging.b.a.b.c.a(analyticsModule, this.n));
      this.p_3 = com.google.firebase.inappmessaging.a.a.a_2.a(com.google.firebase.inappmessaging.b.a.b.b_2.a(analyticsModule, this.o_2));
      this.q = com.google.firebase.inappmessaging.a.a.a_2.a(m.a(sharedPrefsModule));
      // r_2, u_2 and x all come from interceptorModule and the Application, and each drives a
      // different exposed object: t_2, v and y respectively.
      this.r_2 = com.google.firebase.inappmessaging.a.a.a_2.a(ae.a(interceptorModule, this.c_3));
      // s comes from uiModule without the a_2.a wrapper; the same provider is shared by t_2 and y
      // and is also returned by m().
      this.s = ao.a(uiModule);
      this.t_2 = com.google.firebase.inappmessaging.a.a.a_2.a(com.google.firebase.inappmessaging.b.l.a(this.r_2, this.c_3, this.s));
      this.u_2 = com.google.firebase.inappmessaging.a.a.a_2.a(af.a(interceptorModule, this.c_3));
      this.v = com.google.firebase.inappmessaging.a.a.a_2.a(ax.a(this.u_2));
      this.w = com.google.firebase.inappmessaging.a.a.a_2.a(com.google.firebase.inappmessaging.model.l.a());
      this.x = com.google.firebase.inappmessaging.a.a.a_2.a(ag.a(interceptorModule, this.c_3));
      this.y = com.google.firebase.inappmessaging.a.a.a_2.a(di.a(this.x, this.s));
      // z comes from apiClientModule, the same module that supplies c_3.
      this.z = com.google.firebase.inappmessaging.a.a.a_2.a(com.google.firebase.inappmessaging.b.a.b.o.a(apiClientModule));
   }

   @Override
   public final cv b() {
      return this.d.get();
   }

   @Override
   public final e_2 c() {
      return this.f.get();
   }

   @Override
   public final dj d() {
      return this.j.get();
   }

   /**
    * e() and f() return providers of the same type from different sources: e() reads k, built from
    * eventModule, while f() reads l_2, built from displayModule.
    */
   @Override
   public final a.c.d.a_2<String> e() {
      return this.k.get();
   }

   @Override
   public final a.c.d.a_2<String> f() {
      return this.l_2.get();
   }

   @Override
   public final cr g() {
      return this.m_2.get();
   }

   @Override
   public final com.google.firebase.inappmessaging.b.c h() {
      return this.o_2.get();
   }

   @Override
   public final com.google.firebase.analytics.connector.a_2 i() {
      return this.n.get();
   }

   @Override
   public final com.google.firebase.b.d j() {
      return this.q.get();
   }

   @Override
   public final f k() {
      return this.t_2.get();
   }

   @Override
   public final com.google.firebase.inappmessaging.b.an l() {
      return this.v.get();
   }

   @Override
   public final com.google.firebase.inappmessaging.b.b.a_2 m() {
      return this.s.get();
   }

   @Override
   public final cy n() {
      return this.y.get();
   }

   @Override
   public final Application o() {
      return this.c_3.get();
   }

   /**
    * Unlike the other getters, this calls ai.a() on every call instead of reading a stored
    * provider.
    */
   @Override
   public final com.google.firebase.inappmessaging.model.m p() {
      return ai.a();
   }

   @Override
   public final o q() {
      return this.z.get();
   }

   // Public entry point; the byte argument is unused.
   public c(s networkModule, aj clientModule, n apiClientModule, q eventModule, y displayModule, com.google.firebase.inappmessaging.b.a.b.a_2 analyticsModule, ad interceptorModule, an uiModule, ah dataModule, com.google.firebase.inappmessaging.b.a.b.k sharedPrefsModule, byte marker) {
      this(networkModule, clientModule, apiClientModule, eventModule, displayModule, analyticsModule, interceptorModule, uiModule, dataModule, sharedPrefsModule);
   }

   /**
    * Returns a fresh a_2 whose ten fields are all unset.
    */
   public static a_2 a() {
      return new a_2((byte)0);
   }

   /**
    * Holder for the ten modules, one public field per constructor parameter in the same order: a
    * network, b client, c apiClient, d event, e display, f analytics, g interceptor, h ui, i data,
    * j sharedPrefs.
    */
   public static final class a_2 {
      public s a;
      public aj b;
      public n c;
      public q d;
      public y e;
      public com.google.firebase.inappmessaging.b.a.b.a_2 f;
      public ad g;
      public an h;
      public ah i;
      public com.google.firebase.inappmessaging.b.a.b.k j;

      private a_2() {
      }

      // Package-visible entry point; the byte argument is unused.
      a_2(byte marker) {
         this();
      }
   }
}
