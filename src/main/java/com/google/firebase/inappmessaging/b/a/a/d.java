/*
 * Lists the sixteen objects an app-level component exposes, from the Application to the analytics
 * connector. c supplies them from its own provider graph, and b_2 reads every one of them through
 * a separate Provider adapter.
 */
package com.google.firebase.inappmessaging.b.a.a;

import a.a.e_2;

import android.app.Application;

import com.google.firebase.inappmessaging.b.an;
import com.google.firebase.inappmessaging.b.cr;
import com.google.firebase.inappmessaging.b.cv;
import com.google.firebase.inappmessaging.b.cy;
import com.google.firebase.inappmessaging.b.dj;
import com.google.firebase.inappmessaging.b.f;
import com.google.firebase.inappmessaging.b.o;
import com.google.firebase.inappmessaging.model.m;

import javax.inject.Singleton;

@Singleton
public interface d {
   cv b();

   e_2 c();

   dj d();

   a.c.d.a_2<String> e();

   a.c.d.a_2<String> f();

   cr g();

   com.google.firebase.inappmessaging.b.c h();

   com.google.firebase.analytics.connector.a_2 i();

   com.google.firebase.b.d j();

   f k();

   an l();

   com.google.firebase.inappmessaging.b.b.a_2 m();

   cy n();

   Application o();

   m p();

   o q();
}
