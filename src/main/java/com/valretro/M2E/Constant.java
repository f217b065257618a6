/*
 * Holds the base API address as a mutable static string.
 */
package com.valretro.M2E;

public class Constant {
   public static String URL = "https://api.stepgame.example";
}
