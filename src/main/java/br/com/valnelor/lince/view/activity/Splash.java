package br.com.valnelor.lince.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import br.com.valnelor.lince.util.Utils;

import com.google.android.gms.iid.InstanceID;

/**
 * The launcher, also opened by a tapped notification: Login when no user is stored, Mapa when one
 * is, with the notification's extras (Aviso, ID) handed on for Mapa.checkExtraFromNotification.
 */
public class Splash extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The push token is sent with login and logout, so it is taken before any of them.
        Utils.Token = InstanceID.getInstance(this).getToken(getPackageName(), "GCM");

        // The stored user as loadPrefs reads it, rather than isLogado: no stored user is the normal
        // first start, not an error to report to ACRA.
        Intent proxima = new Intent(this, Utils.loadPrefs(this) == null ? Login.class : Mapa.class);
        proxima.putExtras(getIntent());
        startActivity(proxima);
        finish();
    }
}
