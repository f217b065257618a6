/*
 * Shows the outcome of a finished run from the launching intent's extras and offers a single
 * collect button to leave. Missing extras leave every value at zero.
 */
package com.valretro.M2E;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ResultActivity extends Activity {

   int boxpieces = 0;
   int lucky = 0;
   int maxpiecebox = 0;
   double distance = 0.0;
   int energy;
   TextView tvlucky;
   TextView tvMaxPieceBox;
   TextView tbDistance;

   /**
    * Back is swallowed, so the collect button is the only way out.
    */
   @Override
   public void onBackPressed() {
      // do nothing
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_result);
      TextView tvboxpieces = this.findViewById(R.id.tvboxpieces);
      tvMaxPieceBox = this.findViewById(R.id.tvMaxPieceBox);
      tvlucky = this.findViewById(R.id.tvlucky);
      tbDistance = this.findViewById(R.id.tbDistance);
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
         distance = extras.getDouble("distance");
         boxpieces = extras.getInt("boxpieces");
         lucky = extras.getInt("lucky");
         maxpiecebox = extras.getInt("maxpiecebox");
         energy = extras.getInt("energy");
      }

      tvboxpieces.setText(boxpieces+"");
      tvlucky.setText(lucky+"");
      tvMaxPieceBox.setText(maxpiecebox + "");

      // distance is divided by 1000 and shown with two decimals in the default locale, e.g. 1500
      // becomes 1.50.
      tbDistance.setText(String.format("%.2f", distance/1000));

      // A run with no box pieces reveals the not-completed notice instead.
      if(boxpieces > 0){

      }
      else
      {
         TextView tvnotcommlete = this.findViewById(R.id.tvnotcommlete);
         tvnotcommlete.setVisibility(View.VISIBLE);
      }

      Button btncllect = this.findViewById(R.id.btncllect);

      btncllect.setOnClickListener(view -> {
         // If MainActivity is still alive, finishing returns to it; otherwise it is started anew
         // before this screen finishes.
         if (MyApplication.MainRunning == true) {
            // Finish this activity & return to the main
            this.finish();
         }
         else{
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
         }
      });
   }
}
