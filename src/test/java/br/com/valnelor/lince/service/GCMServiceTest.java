package br.com.valnelor.lince.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.TesteBase;
import br.com.valnelor.lince.view.activity.Home;
import br.com.valnelor.lince.view.activity.Mapa;
import br.com.valnelor.lince.view.activity.Splash;

/** J26: a push message becomes a notification whose tap goes through Splash to Mapa. */
public class GCMServiceTest extends TesteBase {

    private Mapa mapa;

    // Mapa polls on a java.util.Timer thread, which would go on posting into later tests.
    @After
    public void pararTimer() {
        if (mapa != null && mapa.timer != null) mapa.timer.cancel();
    }

    /** Delivers the push and returns the intent that a tap on its notification opens Mapa with. */
    private Intent tocarNotificacao(String aviso, String id, String mensagem) {
        Intent push = new Intent(app, GCMService.class).putExtra("Aviso", aviso).putExtra("ID", id).putExtra("message", mensagem);
        Robolectric.buildService(GCMService.class, push).create().startCommand(0, 1);
        List<Notification> lista = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, lista.size());
        Notification n = lista.get(0);
        assertEquals(mensagem, shadowOf(n).getContentText().toString());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.notificacao), n.sound);
        Intent toque = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Splash.class.getName(), toque.getComponent().getClassName());
        assertEquals(Integer.parseInt(aviso), toque.getIntExtra("Aviso", 0));
        assertEquals(Integer.parseInt(id), toque.getIntExtra("ID", 0));
        Intent proxima = proxima(abrir(Splash.class, toque));
        assertEquals(Mapa.class.getName(), proxima.getComponent().getClassName());
        return proxima;
    }

    @Test
    public void notificacaoMostraEstadia() throws Exception {
        logar(EMAIL, SENHA);
        int id = UsuarioRepositorio.IniciarEstacionamento("10", "30").getDataObj().getJSONObject("Estacionado").getInt("ID");
        mapa = abrirMapa(tocarNotificacao("1", "" + id, "A garagem respondeu ao seu pedido."), -23.5647, -46.6520);
        esperar(() -> mapa.findViewById(R.id.painel_aguardando).isShown());
        assertEquals("ABC-1D23", ((TextView) mapa.findViewById(R.id.estacionado_placa)).getText().toString());
        assertEquals("Garagem do Gustavo", ((TextView) mapa.findViewById(R.id.estacionamento_nome)).getText().toString());
    }

    @Test
    public void notificacaoDeGaragemAbreHome() throws Exception {
        logar(EMAIL_DONO, SENHA_DONO);
        Intent intent = tocarNotificacao("9", "0", "Novo pedido para a sua garagem.");
        mapa = Robolectric.buildActivity(Mapa.class, intent).setup().get();
        Intent[] i = new Intent[1]; // the owner has no vehicle, so AdicionarVeiculo comes too
        esperar(() -> (i[0] = shadowOf(mapa).getNextStartedActivity()) != null && i[0].getComponent().getClassName().equals(Home.class.getName()));
    }
}
