package br.com.valnelor.lince;

import android.app.Application;

import br.com.valnelor.lince.util.Utils;

import com.karumi.dexter.Dexter;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Sets up what the screens use before any of them runs: ACRA (UsuarioRepositorio reports a missing
 * user to it), Dexter (the permission checks) and Utils.context (Utils.loadPrefs() reads it on the
 * first request, before Mapa would set it).
 */
@ReportsCrashes()
public class Aplicacao extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // No crash-report server can be had, so ACRA has none: reports are only collected.
        ACRA.init(this);
        Dexter.initialize(this);
        Utils.context = this;
    }
}
