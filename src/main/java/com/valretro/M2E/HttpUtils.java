/*
 * Sends blocking HTTP requests through OkHttp and returns each response body as a string. Both
 * methods build a fresh client per call, send the caller's token in a token header, and log the
 * URL, any JSON payload and the reply under one debug tag.
 */
package com.valretro.M2E;

import android.util.Log;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtils {
   public static String get(String url, String token) throws IOException {
      Log.d("abcxxx", url);
      OkHttpClient client = new OkHttpClient();
      Request request = new Request.Builder()
         .url(url)
         .addHeader("token", token)
         .build();
      String ret = null;

      // execute() blocks the calling thread; an HTTP error status still yields its body, while a
      // connection failure throws IOException, and the response closes when the block ends.
      try (Response response = client.newCall(request).execute()) {
         ret = response.body().string();
         Log.d("abcxxx", ret);
      }

      return ret;
   }

   public static String post(String url, String token, String json) throws IOException {
      Log.d("abcxxx", url);
      Log.d("abcxxx", json);
      MediaType JSON = MediaType.get("application/json; charset=utf-8");
      OkHttpClient client = new OkHttpClient();
      RequestBody body = RequestBody.create(JSON, json);
      Request request = new Request.Builder()
         .url(url)
         .addHeader("token", token)
         .post(body)
         .build();
      String ret = null;

      try (Response response = client.newCall(request).execute()) {
         ret = response.body().string();
         Log.d("abcxxx", ret);
      }

      return ret;
   }
}
