/*
 * Shows a QR code built from the "Codigo" extra and polls the status of entry "ID" while the
 * screen is in the foreground. Each timer tick posts a message to a main-thread Handler. The
 * Handler calls checkStatus, which queries UsuarioRepositorio on a new thread. onPause stops the
 * timer and onResume restarts it, and isTimerRunning prevents a second timer.
 */
package br.com.valnelor.lince.view.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Estacionado;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.service.UsuarioRepositorio;

import java.util.Timer;
import java.util.TimerTask;

import net.glxn.qrgen.android.QRCode;

import org.json.JSONObject;

public class Codigo extends BaseActivity  {

    public int ID = 0;
    public Activity Self;

    public Handler mHandler;
    public Timer timer;
    public boolean isTimerRunning = false;
    /**
     * The polling period in milliseconds, so a query every 5 seconds. The first tick fires
     * immediately, because the delay is 0.
     */
    public int tempoTimer = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_codigo);

        // Requires extras carrying Codigo and ID. If getExtras returns null, the getString call
        // throws.
        Bundle b = getIntent().getExtras();
        String codigo = b.getString("Codigo");
        ID = b.getInt("ID");

        Bitmap myBitmap = QRCode.from(codigo).bitmap();
        ImageView myImage = (ImageView) findViewById(R.id.image_codigo);
        myImage.setImageBitmap(myBitmap);

        // The no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread. Timer ticks therefore reach checkStatus on that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                checkStatus();
            }
        };
        // onResume runs after onCreate and calls startTimer again. That second call does nothing
        // because the timer is already running.
        startTimer();
    }

    // Closes the screen once the parking status is no longer 2
    public void checkStatus(){

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {


                    Resposta res = UsuarioRepositorio.status(ID + "");
                    if(res.isSuccess()){

                        JSONObject obj = res.getDataObj();

                        if(obj.has("Estacionado")) {
                            // Only the first entry of the Estacionado array is checked. A failed
                            // response, a missing key or an exception leaves the screen open until
                            // the next tick.
                            Estacionado estacionadoObj = new Estacionado(obj.getJSONArray("Estacionado").getJSONObject(0));
                            if(estacionadoObj.Status != 2){
                                finish();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }});

        thread.start();
    }

    protected void startTimer() {
        if(!isTimerRunning){

            isTimerRunning = true;
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    mHandler.obtainMessage(1).sendToTarget();
                }
            }, 0, tempoTimer);
        }
    }
    /**
     * A cancelled Timer cannot be rescheduled. The field is set to null so that the next
     * startTimer creates a new one.
     */
    protected void stopTimer(){
        if(isTimerRunning) {
            isTimerRunning = false;
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }
    @Override
    public void onResume() {
        super.onResume();
        startTimer();
    }

    public void Voltar(View v){
        onBackPressed();
    }
}
