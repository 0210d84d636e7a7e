package br.com.valnelor.lince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.karumi.dexter.Dexter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.model.Usuario;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.util.Utils;
import br.com.valnelor.lince.view.activity.Codigo;
import br.com.valnelor.lince.view.activity.Mapa;
import stubserver.ServidorLince;

/** Starts the stand-in server for each test and clears what the app keeps in static fields. */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteBase {

    public static final String EMAIL = "usuario.teste@exemplo.example";
    public static final String SENHA = "SENHA_DE_TESTE";
    public static final String EMAIL_DONO = "garagem.dono@exemplo.example";
    public static final String SENHA_DONO = "SENHA_GARAGEM";

    protected ServidorLince servidor;
    protected Application app;
    /** Screens that poll on java.util.Timer threads, which would go on posting into later tests. */
    protected final List<Activity> telas = new ArrayList<>();

    @Before
    public void iniciarServidor() throws Exception {
        // ACRA ends the JVM on any uncaught exception: a failing worker thread must only fail its test
        Thread.setDefaultUncaughtExceptionHandler(null);
        servidor = ServidorLince.iniciar(Integer.getInteger("lince.porta", 8089));
        app = RuntimeEnvironment.getApplication();
        Field dexter = Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
        Dexter.initialize(app);
        UsuarioRepositorio.setUsuarioLogado2(null);
        UsuarioRepositorio.SharedPref = null;
        UsuarioRepositorio.UsuarioCadastroGaragem = null;
        UsuarioRepositorio.EstacionamentoSelecionado = null;
        UsuarioRepositorio.EstacionadoRealizado = null;
        UsuarioRepositorio.VeiculoEditando = null;
        UsuarioRepositorio.FotosEstacionamento = null;
        UsuarioRepositorio.estacionadoObj = null;
        Utils.loadPrefs(app);
    }

    @After
    public void pararTimersEServidor() {
        for (Activity t : telas) {
            if (t instanceof Mapa && ((Mapa) t).timer != null) ((Mapa) t).timer.cancel();
            if (t instanceof Codigo && ((Codigo) t).timer != null) ((Codigo) t).timer.cancel();
        }
        // The app's worker threads end first: one failing on the stopped server would post its message into the next test.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Thread-")) try { t.join(10000); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        servidor.parar();
    }

    /** Logs in through the repository and keeps the user, as Login does on success. */
    protected Usuario logar(String email, String senha) throws Exception {
        Resposta res = UsuarioRepositorio.Logar(email, senha, Utils.Token);
        if (!res.isSuccess()) fail(res.getResponseMessage());
        Usuario usuario = new Usuario(res.getDataObj());
        UsuarioRepositorio.setUsuarioLogado(usuario);
        return usuario;
    }

    /** Runs the main looper until the app's worker threads have made the condition true. */
    protected static void esperar(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            if (System.currentTimeMillis() > fim) fail("the condition did not come true in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T abrir(Class<T> tela, Intent intent) {
        return Robolectric.buildActivity(tela, intent).setup().get();
    }

    protected static <T extends Activity> T abrir(Class<T> tela) {
        return abrir(tela, null);
    }

    /** Waits until the screen starts another and returns that intent. */
    protected static Intent proxima(Activity tela) {
        Intent[] proxima = new Intent[1];
        esperar(() -> (proxima[0] = shadowOf(tela).getNextStartedActivity()) != null);
        return proxima[0];
    }

    /** Waits for the screen to start the given one (polls may start others before it). */
    protected static Intent iniciada(Activity tela, Class<?> classe) {
        Intent[] i = new Intent[1];
        esperar(() -> (i[0] = shadowOf(tela).getNextStartedActivity()) != null && i[0].getComponent().getClassName().equals(classe.getName()));
        return i[0];
    }

    protected static void tocar(Activity tela, int id) {
        View v = tela.findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the tree, in layout order, that meets the condition; null if none. */
    protected static View achar(View v, Predicate<View> condicao) {
        if (condicao.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View achado = achar(((ViewGroup) v).getChildAt(i), condicao);
            if (achado != null) return achado;
        }
        return null;
    }

    /** Taps the shown view with exactly this text that has a click binding, as the user does: its android:onClick runs. */
    protected static void tocar(Activity tela, String texto) {
        View v = achar(tela.getWindow().getDecorView(), x -> x instanceof TextView && x.isShown() && x.hasOnClickListeners()
                && ((TextView) x).getText().toString().equals(texto));
        if (v == null) fail("no view to tap shows " + texto);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A field check: the tap is refused at once with its message. */
    protected static void recusa(Activity tela, String botao, String mensagem) {
        tocar(tela, botao);
        assertEquals(mensagem, ShadowToast.getTextOfLatestToast());
    }

    protected static void esperarToast(String mensagem) {
        esperar(() -> mensagem.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void escrever(Activity tela, int id, String texto) {
        ((EditText) tela.findViewById(id)).setText(texto);
    }

    protected static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** The text of a view in a list row or a window. */
    protected static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog (Utils.Erro, or a confirmation). */
    protected static String mensagemDoDialogo() {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        return dialogo == null ? null : String.valueOf(shadowOf(dialogo).getMessage());
    }

    /** Opens Mapa with the location permission granted (Dexter asks through its own screen) and a fix at the given place. */
    protected Mapa abrirMapa(Intent intent, double latitude, double longitude) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<Mapa> controle = Robolectric.buildActivity(Mapa.class, intent).setup();
        Mapa mapa = controle.get();
        Intent dexter = shadowOf(mapa).getNextStartedActivity();
        if (dexter != null) Robolectric.buildActivity(com.karumi.dexter.DexterActivity.class, dexter).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        return mapa;
    }
}
