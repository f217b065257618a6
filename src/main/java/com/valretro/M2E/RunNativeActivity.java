/*
 * Runs one timed fitness session of 300000 ms (five minutes) on a single screen. It loads the
 * chosen shoe's type and the account's energy from the server, opens a session on the server when
 * start is tapped, and then counts steps, speed and distance until the countdown reaches zero or
 * the user stops. Two Handler loops on the main thread tick once a second: one polls location, the
 * other counts down remainingTime. A broadcast receiver registered in onResume also feeds it
 * locations from MyApplication, and steps arrive as Long events on EventBus. startRun and pauseRun
 * start and stop StepService and register and unregister the bus; at the end, callEndActivity's
 * reward fields go to ResultActivity directly or through a "startResultActivity" broadcast.
 */
package com.valretro.M2E;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.valretro.M2E.model.CLocation;
import com.valretro.M2E.step.StepDetector;
import com.valretro.M2E.step.StepService;
import com.valretro.M2E.step.StepThread;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class RunNativeActivity extends Activity implements LocationListener {
    TextView tvSpeed, time,tvdistance,tvstep, speedRequired, Walking, Running, Cycling;

    Button btnstart, btnpause, btnstop;
    long numSteps = 0;
    ImageView btnback;
    /**
     * Window in ms within which the last detected step must fall for a location fix to add
     * distance. It is 10000 in the foreground and 20000 after onPause, and is static, so it is
     * shared with every instance.
     */
    public static int timeRecheck=10000;
    /**
     * Countdown in ms. It drops only while runing, and callEndActivity derives the elapsed seconds
     * from it.
     */
    private long remainingTime = 300000;
    /**
     * Static flag, true between startRun and pauseRun. It gates both timer loops, updateLocation
     * and getLocation.
     */
    public static boolean runing;
    /**
     * Stays -1 until getAccountInfo sets it from the server, or to 30 on any failure there. A
     * successful start subtracts 5; shoesid comes from the launching intent.
     */
    int enegy = -1,shoesid = -1;
    String token = "" ;
    View progressBar_cyclic;
    /**
     * Speed bounds used by updateLocation. The defaults equal the shoe type 0 range.
     */
    private int minspeed =1;
    private int maxspeed =8;
    /**
     * Stays -1 until the server accepts the start; callEndActivity sends nothing unless it is
     * above 0.
     */
    private int activityid = -1;
    public boolean inbackgroud=false;
    public int maxpiecebox =3;
    EventBus bus;

    /**
     * Time of the last countdown tick. startRun resets it, so time spent paused is never
     * subtracted from remainingTime.
     */
    long timeCheckStartRun = 0;
    /**
     * Accumulated in metres from Location.distanceTo and shown divided by 1000.
     */
    double distance;
    /**
     * Energy value from the endActivity response, kept apart from enegy.
     */
    int energy;
    /**
     * Once set by onDestroy, both Handler loops stop on their next tick.
     */
    boolean activityDestroy =false;
    BroadcastReceiver mBroadcastReceiver ;
    /**
     * Set when the countdown ends while in the background; onResume then opens the result.
     */
    public boolean needStartResultActivity =false;
    /**
     * Reward fields from callEndActivity. They stay 0 when the response has no piecebox.
     */
    int boxpieces =0, lucky=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_native);
        tvSpeed = findViewById(R.id.tvSpeed);
        time = findViewById(R.id.time);
        tvdistance = findViewById(R.id.tvdistance);
        tvstep = findViewById(R.id.tvstep);
        bus=EventBus.getDefault();
        bus.register(this);
        btnback=findViewById(R.id.btnback);
        btnback.setOnClickListener(v -> onBackPressed() );
        btnstart = findViewById(R.id.btnstart);
        btnpause = findViewById(R.id.btnpause);
        btnstop= findViewById(R.id.btnstop);
        speedRequired= findViewById(R.id.speedRequired);
        Walking= findViewById(R.id.Walking);
        Running= findViewById(R.id.Running);
        Cycling= findViewById(R.id.Cycling);
        progressBar_cyclic=findViewById(R.id.progressBar_cyclic);
        StepThread.numStpes=0;

        btnstart.setOnClickListener(it -> {
            // Only fine location is checked. On grant, onRequestPermissionsResult with code 1000
            // calls doBtnStartClick; "No" leaves the start button showing.
            if (!(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                new AlertDialog.Builder(this)
                        .setTitle("Request permission")
                        .setMessage("App need access to ACCESS_BACKGROUND_LOCATION to you are actually performing Fitness and to ensure uninterrupted operation while the app is running in the background")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);

                            }})
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            } else {
                doBtnStartClick();
            }
        });

        btnpause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The one button toggles: while running it pauses and reads RESUME, otherwise it
                // resumes and reads PAUSE.
                if (runing) {
                    btnpause.setText("RESUME");
                    pauseRun();
                } else {
                    btnpause.setText("PAUSE");
                    startRun();
                }
            }

        });
        btnstop.setOnClickListener(v -> {
            // Stopping passes only distance and maxpiecebox on, by broadcast when
            // MyApplication.MainRunning is set or by opening ResultActivity directly, then stops
            // the run and closes.
            if (MyApplication.MainRunning) {
                Intent intent = new Intent("startResultActivity");
                intent.setPackage(getApplicationContext().getPackageName());
                Bundle bundle = new Bundle();
                bundle.putDouble("distance",distance);
                bundle.putInt("maxpiecebox",maxpiecebox);
                intent.putExtras(bundle);
                getApplicationContext().sendBroadcast(intent);
                pauseRun();
                finish();

            } else {
                Intent pushResult = new Intent(this, ResultActivity.class);
                pushResult.setPackage(getApplicationContext().getPackageName());
                Bundle bundle = new Bundle();
                bundle.putInt("maxpiecebox", maxpiecebox);
                bundle.putDouble("distance",distance);
                pushResult.putExtras(bundle);
                startActivity(pushResult);
                pauseRun();
                finish();

            }
        });

        checkHasEnergy();

        // Both loops start now but do nothing until runing becomes true.
        startThreadTimmer();
        startThreadGetLocation();


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Bundle extras= getIntent().getExtras();

        if(extras != null) {
            shoesid = extras.getInt("shoesid");
            token =extras.getString("token");

        }

        // getAccountInfo builds its request from shoesid and token, so it must run after the
        // extras are read.
        getAccountInfo();
    }

    /**
     * Resetting lasttimeupdatelocation to now keeps the no-signal warning hidden at the first
     * ticks of the run.
     */
    private void doBtnStartClick(){
        Date dateNow = Calendar.getInstance().getTime();
        long timeNow = dateNow.getTime();
        lasttimeupdatelocation= timeNow;
        // The request runs off the UI thread, which may not use the network. The button is hidden
        // at once, as startRun does, so no second tap or Back comes while it is in flight.
        btnstart.setVisibility(View.GONE);
        new Thread(() -> {
            try {
                runOnUiThread(() -> progressBar_cyclic.setVisibility(View.VISIBLE));
                String url =  Constant.URL + "/api/ActivityControllers/startActivity";

                String json = "{\n" +
                        "  \"shoesId\": "+ shoesid+"" +
                        "}";

                String response = HttpUtils.post(url,token, json);
                JSONObject jsonObjectRes = new JSONObject(response);
                // Only code 1 stores the session id and charges 5 energy. Any failure is swallowed
                // and the run still starts with activityid at -1, so nothing is reported at the
                // end.
                if (jsonObjectRes.getInt("code") == 1) {
                    activityid = jsonObjectRes.getInt("data");
                    enegy-=5;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            runOnUiThread(() -> progressBar_cyclic.setVisibility(View.GONE));

            // A negative value means the account energy was never loaded, so the label is left
            // unchanged.
            if (enegy>=0){
                runOnUiThread(() -> { TextView energy = findViewById(R.id.tvenergy);
                    energy.setText("" + enegy  );});
            }
            runOnUiThread(this::startRun);
        }).start();

    }
    @Override
    protected void onPause() {
        // In the background the step window widens to 20 s; onResume sets it back to 10 s.
        timeRecheck=20000;
        inbackgroud=true;
        super.onPause();
    }


    public void checkHasEnergy() {
    }

    /**
     * Fetches the shoe, then the account, on a worker thread. An exception anywhere sets enegy to
     * 30, even when it is the shoe request that failed.
     */
    public void getAccountInfo() {


        new Thread(() -> {
            JSONObject jsonObjectRes;

            try {

                runOnUiThread(() -> progressBar_cyclic.setVisibility(View.VISIBLE));
                String getshoe = Constant.URL + "/api/Market/getshoes?id="+shoesid;
                String response = HttpUtils.get(getshoe,token);
                jsonObjectRes = new JSONObject(response);
                int comfort = jsonObjectRes.getJSONObject("data").getInt("comfort");
                int stamina = jsonObjectRes.getJSONObject("data").getInt("stamina");

                int type = jsonObjectRes.getJSONObject("data").getInt("type");
                // The type picks the speed range and box cap: 0 is walking, 1 to 8 km/h with cap
                // 3; 1 is running, 6 to 20; 2 is cycling, 15 to 30; 3 is 1 to 30 with the labels
                // cleared. Any other type keeps the defaults.
                if (type == 0) {
                    minspeed = 1;
                    maxspeed = 8;
                    maxpiecebox=3;
                    runOnUiThread(() -> {
                        speedRequired.setText("(Speed required: "+minspeed +"-"+ maxspeed+ "km/h)");
                        Walking.setTextColor(Color.parseColor("#37c8c3"));
                        findViewById(R.id.vStep).setVisibility(View.VISIBLE);
                    });

                } else if (type == 1) {
                    maxpiecebox=6;
                    minspeed=6;
                    maxspeed=20;
                    runOnUiThread(() -> {
                        speedRequired.setText("(Speed required: "+minspeed +"-"+ maxspeed+ "km/h)");
                        Running.setTextColor(Color.parseColor("#37c8c3"));
                    });
                } else  if (type == 2) {
                    maxpiecebox=6;
                    minspeed=15;
                    maxspeed=30;
                    runOnUiThread(() -> {
                        speedRequired.setText("(Speed required: "+minspeed +"-"+ maxspeed+ "km/h)");
                        Cycling.setTextColor(Color.parseColor("#37c8c3"));
                    });
                }
                else if (type == 3) {
                    maxpiecebox=6;
                    minspeed=1;
                    maxspeed=30;
                    runOnUiThread(() -> {
                        speedRequired.setText("(Speed required: "+minspeed +"-"+ maxspeed+ "km/h)");
                        Running.setText("");
                        Walking.setText("");
                        Cycling.setText("");
                    });
                }

                // A comfort or stamina below 5 shows the repair warning. Low energy below shows
                // the same view without changing its text.
                if (comfort < 5 || stamina < 5) {

                    runOnUiThread(() -> {
                        TextView waning = findViewById(R.id.tvwaning2);
                        waning.setVisibility(View.VISIBLE);
                        waning.setText("Repair shoes to get reward");
                    });
                }

                String urlGetMyInfo = Constant.URL + "/api/Account/getInfo";
                String res = HttpUtils.get(urlGetMyInfo,token);
                JSONObject json = new JSONObject(res);

                enegy = json.getJSONObject("data").getInt("energy");
                if (enegy < 5) {
                    runOnUiThread(() -> {
                        TextView waning = findViewById(R.id.tvwaning2);
                        waning.setVisibility(View.VISIBLE);

                    });
                }
            } catch (Exception e) {
                enegy=30;
                e.printStackTrace();
            }
            runOnUiThread(() -> { TextView energy = findViewById(R.id.tvenergy);
                energy.setText("" + enegy  );
                progressBar_cyclic.setVisibility(View.GONE);

            });
        }).start();

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1000 matches the request made from the start button's dialog.
        if(requestCode == 1000) {
            // check permission
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doBtnStartClick();
            }
        }
    }

    private void startRun() {

        Date dateNow = Calendar.getInstance().getTime();
        long timeNow = dateNow.getTime();
        // Restarting the tick base here makes the first tick after a resume count only the time
        // since now.
        timeCheckStartRun=timeNow;

        Intent i = new Intent(this, StepService.class);
        runing = true;
        btnstart.setVisibility(View.GONE);
        btnstop.setVisibility(View.VISIBLE);
        btnpause.setVisibility(View.VISIBLE);
        // pauseRun unregisters from the bus, so a resume must register again to keep receiving
        // step events.
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
        startService(i);
        // Posts the Boolean runing on the default bus for any subscriber.
        bus.post(runing);
    }

    private void pauseRun() {


        Intent i = new Intent(this, StepService.class);
        runing = false;
        // Unregistering stops step events while paused.
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
        stopService(i);
        // Clearing lastLocation keeps the first fix after a resume from being joined to the
        // pre-pause fix, so the gap adds no distance.
        lastLocation=null;
        tvSpeed.setText("0 Km/h");
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateSteps(Long num) {
        numSteps = num;
        tvstep.setText("" + numSteps);
        Calendar.getInstance().getTime();
        Log.d("abcxxx", "updateSteps"+num);
    }

    /**
     * Previous fix used for distance. Static, so it is shared across instances.
     */
    public static Location lastLocation;
    /**
     * Time of the last fix that met both the speed and the step checks; the warning label depends
     * on it.
     */
    public static long lasttimeupdatelocation;

    @Override
    protected void onDestroy() {
        Log.d("abv", "onDestroy");
        // Set first so the Handler loops stop even if a later step here throws.
        activityDestroy=true;
        LocationManager mLocationManager = (LocationManager) MyApplication.appContext.getSystemService(Context.LOCATION_SERVICE);
        mLocationManager.removeUpdates(this);
        unregisterReceiver(mBroadcastReceiver);
        pauseRun();
        super.onDestroy();

    }

    /**
     * Every second, polls getLocation into updateLocation. While running, it shows tvwaning when
     * no fix has been accepted for 5000 ms; for example, a last accepted fix 6 s ago makes the
     * warning visible.
     */
    public void startThreadGetLocation() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activityDestroy) {

                    Log.d("abv", "ThreadGetLocation");
                    updateLocation(getLocation());
                    if (runing) {

                        Date dateNow = Calendar.getInstance().getTime();
                        long timeNow = dateNow.getTime();

                        TextView waning = findViewById(R.id.tvwaning);

                        if (timeNow - lasttimeupdatelocation >= 5000) {
                            waning.setVisibility(View.VISIBLE);
                        } else waning.setVisibility(View.INVISIBLE);

                    }
                    // The loop reschedules itself only while the activity lives.
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }
    /**
     * Each tick subtracts the real time since the previous tick, not a fixed 1000 ms, so Handler
     * lateness does not build up. For example, 125000 ms left shows "2:5", since seconds are not
     * zero-padded.
     */
    public void startThreadTimmer() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activityDestroy) {
                    if (runing) {
                        Date dateNow = Calendar.getInstance().getTime();
                        long timeNow = dateNow.getTime();
                        long comsumTime = timeNow - timeCheckStartRun;
                        timeCheckStartRun = Calendar.getInstance().getTime().getTime();
                        remainingTime = remainingTime - comsumTime;
                        int minutes = (int) (remainingTime / (60 * 1000));
                        int seconds = (int) ((remainingTime / 1000) % 60);
                        time.setText(minutes + ":" + seconds);
                        // Order matters here: vibrate, stop, report the end to the server off the
                        // UI thread, then open the result. This way the result extras hold the
                        // server's reward fields. The return ends this timer loop.
                        if (remainingTime <= 0){
                            vibrate();
                            pauseRun();
                            new Thread(() -> {
                                callEndActivity();
                                runOnUiThread(() -> {
                                    // In the background, the result screen is deferred to onResume
                                    // through needStartResultActivity.
                                    if (!inbackgroud) {
                                        if (MyApplication.MainRunning) {
                                            sendBroadcastStartResultActivity();
                                        } else startResultActivity();
                                    }
                                    else needStartResultActivity=true;
                                });
                            }).start();
                            return;
                        }
                    }
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Vibrates once for 500 ms, using VibrationEffect on API 26 and later and the older call
     * before it.
     */
    public void vibrate()
    {   Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(500);
        }
    }

    /**
     * Carries all five result fields. It does not call pauseRun, because the countdown path has
     * already stopped the run.
     */
    private void sendBroadcastStartResultActivity(){
            Intent intent = new Intent("startResultActivity");
            intent.setPackage(getApplicationContext().getPackageName());
            Bundle bundle = new Bundle();
            bundle.putInt("boxpieces",boxpieces);
            bundle.putInt("lucky",lucky);
            bundle.putInt("maxpiecebox",maxpiecebox);
            bundle.putInt("energy",energy);
            bundle.putDouble("distance",distance);
            intent.putExtras(bundle);
            getApplicationContext().sendBroadcast(intent);
            finish();
    }
    /**
     * Also reached from onResume for a deferred result, so it stops the run itself before
     * finishing.
     */
    private void startResultActivity(){

            Intent pushResult = new Intent(this, ResultActivity.class);
            pushResult.setPackage(getApplicationContext().getPackageName());
            Bundle bundle = new Bundle();
            bundle.putInt("boxpieces", boxpieces);
            bundle.putInt("lucky",lucky);
            bundle.putInt("maxpiecebox",maxpiecebox);
            bundle.putInt("energy",energy);
            bundle.putDouble("distance",distance);
            pushResult.putExtras(bundle);
            startActivity(pushResult);
        pauseRun();
        finish();

    }


    /**
     * Runs on the worker thread from the countdown and is skipped when no server session was
     * opened.
     */
    public void callEndActivity() {
        if (activityid > 0) {
            try {
                runOnUiThread(() -> progressBar_cyclic.setVisibility(View.VISIBLE));

                    // Elapsed seconds use integer division; for example, remainingTime -400 gives
                    // -400/1000 = 0, so time is 300, and 1500 gives 299.
                    int time = (int) (300 - remainingTime / 1000);
                    String url = Constant.URL + "/api/ActivityControllers/endActivity";

                    String json = "{\n" +
                            "  \"shoesId\": " + shoesid + ",\n" +
                            "  \"activityid\":  " + activityid + ",\n" +
                            "  \"step\":  " + numSteps + ",\n" +
                            "  \"distance\": " + distance + ",\n" +
                            "  \"time\":  " + time+ "\n" +
                            "}";
                    String response = HttpUtils.post(url, token, json);
                    JSONObject jsonObjectRes = new JSONObject(response);
                jsonObjectRes=jsonObjectRes.getJSONObject("data");
                // The reward fields are overwritten only when data holds piecebox; otherwise the
                // zeros and the type's maxpiecebox stay.
                if (jsonObjectRes.has("piecebox")){
                    boxpieces=jsonObjectRes.getInt("piecebox");
                    lucky =jsonObjectRes.getInt("lucky");
                    maxpiecebox =jsonObjectRes.getInt("maxpiecebox");
                    energy =jsonObjectRes.getInt("energy");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            runOnUiThread(() -> progressBar_cyclic.setVisibility(View.GONE));
        }
    }

    /**
     * Pushed fixes are ignored here; positions are read by polling in getLocation and from the
     * onResume receiver.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Stays -1 until the first fix. A fix is used only when its speed differs from the last one,
     * so the first fix only seeds it, and repeated polls of the same cached fix are skipped.
     */
    double lastSpeed = -1;

    /**
     * Shows speed, below 1 as 0, and adds the metres since lastLocation only when speed is within
     * minspeed..maxspeed and a step came within timeRecheck. For example, with type 1, a speed of
     * 5 shows "5.00 Km/h" but adds no distance. Any exception is ignored.
     */
    public void updateLocation(Location location) {

        if (!runing || activityDestroy) return;
        if (location == null) return;
        try {
            CLocation myLocation = new CLocation(location);
            Log.d("abcxxx", location.getSpeed()+"");
            String strSpeed = String.format("%.2f", myLocation.getSpeed());
            if (lastSpeed != -1 && lastSpeed != myLocation.getSpeed()) {
                if (myLocation.getSpeed() < 1) {
                    tvSpeed.setText("0 Km/h");
                } else tvSpeed.setText(strSpeed + " Km/h");
                Date dateNow = Calendar.getInstance().getTime();
                long timeNow = dateNow.getTime();
                // distance only counts while speed is in the shoe's range and steps were detected recently
                if (myLocation.getSpeed() >= minspeed && myLocation.getSpeed() <= maxspeed && timeNow - StepDetector.lasttimestep < timeRecheck) {
                    lasttimeupdatelocation= timeNow;
                    if(StepDetector.getInstance()!=null)StepDetector.getInstance().recheck();
                    if (lastLocation != null) {
                        float len = myLocation.distanceTo(lastLocation);
                        distance= distance + len;
                        String strDistance = String.format("%.2f", distance / 1000);
                        this.tvdistance.setText(strDistance);
                    }
                }
                // lastLocation moves on even for an out-of-range fix, so that stretch is never
                // counted later.
                lastLocation = location;
            }
            lastSpeed = myLocation.getSpeed();
        } catch (Exception e) {
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Restores the 10 s step window set wider by onPause.
        timeRecheck=10000;
        inbackgroud=false;
        if (needStartResultActivity) startResultActivity();
        // The receiver is built on every resume and registered for "updatelocation", in place of
        // the one from the last resume. onDestroy unregisters the one held in mBroadcastReceiver.
        if (mBroadcastReceiver != null) unregisterReceiver(mBroadcastReceiver);
        // The receiver's warning uses timeRecheck, while the polling loop uses a fixed 5000 ms.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "updatelocation":
                        Log.d("abcxxx", "updatelocation");
                        updateLocation(MyApplication.location);
                        if (runing) {
                            Date dateNow = Calendar.getInstance().getTime();
                            long timeNow = dateNow.getTime();
                            TextView waning = findViewById(R.id.tvwaning);
                            if (timeNow - lasttimeupdatelocation >= timeRecheck) {
                                waning.setVisibility(View.VISIBLE);
                            } else waning.setVisibility(View.INVISIBLE);
                        }
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("updatelocation");
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Last position returned by getLocation. While it is non-null, no new update request is made.
     */
    public Location location = null;

    /**
     * Only while running: with GPS off, it shows a toast and returns the previous position. A
     * missing permission is only reported by toast, and any exception from the manager is logged,
     * with the stored position returned.
     */
    public Location getLocation() {
        try {
            if (runing) {
                LocationManager mLocationManager = (LocationManager) MyApplication.appContext.getSystemService(Context.LOCATION_SERVICE);
                boolean isGPSEnable = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!isGPSEnable) {
                    Toast.makeText(MyApplication.appContext, "Can not connect gps", Toast.LENGTH_SHORT).show();
                } else {

                    this.canGetLocation = true;
                    if (ActivityCompat.checkSelfPermission(MyApplication.appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(MyApplication.appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(MyApplication.appContext, "Premission denied", Toast.LENGTH_SHORT).show();
                    }
                    // Updates are requested only while no position is held. A null fallback result
                    // leads to another request on the next poll.
                    if (location == null) {
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, this);
                    }
                    Log.d("GPS Enabled", "GPS Enabled");
                    location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location == null) {
                        location = getLastKnownLocation();
                    } else
                        Log.d("abcxxx", location.getSpeed() + ">>" + location.getProvider() + ">>" + location.getLatitude() + location.getAccuracy());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    public boolean canGetLocation = false;

    /**
     * Among the enabled providers, skips null fixes and fixes with zero speed, and keeps the one
     * with the smallest accuracy radius. For example, 12 m beats 30 m. Returns null when none
     * qualifies.
     */
    private Location getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (l.getSpeed() == 0) continue;
            Log.d("abcxxx", l.getSpeed() + ">>" + l.getProvider() + ">>" + l.getLatitude() + ">>"+ l.getAccuracy());
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    @Override
    public void onBackPressed() {
        // Back leaves only while the start button shows, that is before a run begins; once the run
        // starts it only toasts "Running".
        if (btnstart.getVisibility() == View.VISIBLE) super.onBackPressed();
        else {
            Toast.makeText(MyApplication.appContext, "Running", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These listener callbacks only defer to the interface defaults.
     */
    @Override
    public void onFlushComplete(int i) {
        LocationListener.super.onFlushComplete(i);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        LocationListener.super.onStatusChanged(provider, status, extras);
    }

    @Override
    public void onProviderEnabled(String provider) {
        LocationListener.super.onProviderEnabled(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        LocationListener.super.onProviderDisabled(provider);
    }

}
