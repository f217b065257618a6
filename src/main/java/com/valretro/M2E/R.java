package com.valretro.M2E;

public final class R {
   private R() {
   }

   public static final class color {
      public static final int black = 2131034145;
      public static final int purple_200 = 2131034313;
      public static final int purple_500 = 2131034314;
      public static final int purple_700 = 2131034315;
      public static final int teal_200 = 2131034329;
      public static final int teal_700 = 2131034330;
      public static final int white = 2131034335;

      private color() {
      }
   }

   public static final class drawable {
      public static final int app_icon = 2131165270;
      public static final int arrow = 2131165271;
      public static final int bg1 = 2131165274;
      public static final int bg2 = 2131165275;
      public static final int bg3 = 2131165276;
      public static final int bg4 = 2131165277;
      public static final int bg5 = 2131165278;
      public static final int bg6 = 2131165279;
      public static final int bg7 = 2131165280;
      public static final int btn1 = 2131165281;
      public static final int circular = 2131165290;
      public static final int circular2 = 2131165291;
      public static final int dongho = 2131165316;
      public static final int ellipse = 2131165317;
      public static final int energy1 = 2131165318;
      public static final int foot = 2131165319;
      public static final int ic_launcher_background = 2131165324;
      public static final int ic_launcher_foreground = 2131165325;
      public static final int img = 2131165330;
      public static final int money = 2131165341;

      private drawable() {
      }
   }

   public static final class id {
      public static final int Cycling = 2131230724;
      public static final int Running = 2131230728;
      public static final int Walking = 2131230736;
      public static final int btnback = 2131230815;
      public static final int btncllect = 2131230816;
      public static final int btnpause = 2131230817;
      public static final int btnstart = 2131230818;
      public static final int btnstop = 2131230819;
      public static final int ll1 = 2131230942;
      public static final int ll2 = 2131230943;
      public static final int progressBar_cyclic = 2131231028;
      public static final int speedRequired = 2131231077;
      public static final int swipe_layout = 2131231097;
      public static final int tbDistance = 2131231112;
      public static final int time = 2131231133;
      public static final int tvMaxPieceBox = 2131231149;
      public static final int tvSpeed = 2131231150;
      public static final int tvboxpieces = 2131231151;
      public static final int tvdistance = 2131231152;
      public static final int tvenergy = 2131231153;
      public static final int tvlucky = 2131231154;
      public static final int tvnotcommlete = 2131231155;
      public static final int tvstep = 2131231156;
      public static final int tvwaning = 2131231157;
      public static final int tvwaning2 = 2131231158;
      public static final int vStep = 2131231164;
      public static final int webview = 2131231172;

      private id() {
      }
   }

   public static final class layout {
      public static final int activity_main = 2131427356;
      public static final int activity_result = 2131427357;
      public static final int activity_run_native = 2131427358;

      private layout() {
      }
   }

   public static final class mipmap {
      public static final int ic_launcher = 2131492864;
      public static final int ic_launcher_round = 2131492865;

      private mipmap() {
      }
   }

   public static final class string {
      public static final int app_name = 2131623963;

      private string() {
      }
   }

   public static final class style {
      public static final int Theme_M2E = 2131689889;

      private style() {
      }
   }
}
