/*
 * Keeps one a2 and one y1 instance, each created on its first getter call and reused afterwards,
 * and routes static calls to them. Most operations forward the same argument to both, the a2
 * instance first. d(), b(JSONObject), c(boolean), e(), g() and a(boolean) reach only a2, while j()
 * and m() reach only y1. f() and i() combine the two answers with OR.
 */
package com.onesignal;

import org.json.JSONException;
import org.json.JSONObject;

class l1 {
   private static a2 a;
   private static y1 b;

   static y1 b() {
      if(b == null) {
         b = new y1();
      }

      return b;
   }

   static a2 c() {
      if(a == null) {
         a = new a2();
      }

      return a;
   }

   static String d() {
      return c().d();
   }

   static void b(JSONObject sessionData) {
      c().e(sessionData);
   }

   static void c(boolean sessionFlag) {
      c().d(sessionFlag);
   }

   static void b(boolean notifyPending) {
      c().a(notifyPending);
      b().a(notifyPending);
   }

   static void d(boolean allowSync) {
      c().b(allowSync);
      b().b(allowSync);
   }

   static void a(JSONObject newSessionData) {
      c().d(newSessionData);
      b().d(newSessionData);
   }

   static void j() {
      b().m();
   }

   static void a(u.h_2 observer) {
      c().a(observer);
      b().a(observer);
   }

   /**
    * The tags are wrapped under a "tags" key, and the same wrapper object goes to both instances.
    * If building it throws, neither instance is called and the handler gets a SendTagsError with
    * code -1.
    */
   static void a(JSONObject tag, OneSignal.ChangeTagsUpdateHandler responseHandler) {
      try {
         JSONObject e = (new JSONObject()).put("tags", tag);
         c().a(e, responseHandler);
         b().a(e, responseHandler);
      } catch (JSONException exception) {
         responseHandler.onFailure(new OneSignal.SendTagsError(-1, "Encountered an error attempting to serialize your tags into JSON: " + exception.getMessage() + "\n" + exception.getStackTrace()));
         exception.printStackTrace();
      }

   }

   /**
    * This is a short-circuit OR: when a2 answers true, y1 is not queried, and it is not created if
    * it does not exist yet.
    */
   static boolean f() {
      return c().e() || b().e();
   }

   static boolean e() {
      return c().m();
   }

   static boolean g() {
      return c().n();
   }

   static boolean i() {
      // Both answers are read before they are combined, so both instances are queried and created
      // here.
      boolean activePending = c().i();
      boolean sessionNeeds = b().i();
      // the second state only counts when it also has a value for d()
      if(sessionNeeds) {
         sessionNeeds = b().d() != null;
      }
      return activePending || sessionNeeds;
   }

   static void h() {
      c().h();
      b().h();
   }

   /**
    * Both are cleared before the OneSignal values are reset.
    */
   static void k() {
      c().j();
      b().j();
      // The saved user id and email id are set to null, and the last session time is set to a
      // fixed negative value.
      OneSignal.saveUserId(null);
      OneSignal.saveEmailId((String)null);
      OneSignal.setLastSessionTime(-3660L);
   }

   static b2.f_2 a(boolean syncSafetyTimeoutSeconds) {
      return c().c(syncSafetyTimeoutSeconds);
   }

   static void a() {
      c().a();
      b().a();
   }

   static void l() {
      c().l();
      b().l();
   }

   /**
    * Unlike l(), only the y1 instance gets this call.
    */
   static void m() {
      b().l();
   }
}
