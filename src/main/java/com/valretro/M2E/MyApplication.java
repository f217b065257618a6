package com.valretro.M2E;

import android.app.Application;
import android.content.Context;
import android.location.Location;

public class MyApplication extends Application {
   // True while MainActivity exists, so results go to it by broadcast.
   public static boolean MainRunning = false;
   public static Context appContext;
   // The latest GPS fix that StepService received.
   public static Location location;

   @Override
   public void onCreate() {
      super.onCreate();
      appContext = getApplicationContext();
   }
}
