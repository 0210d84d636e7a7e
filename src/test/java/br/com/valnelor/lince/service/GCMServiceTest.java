/*
 * Tests drive GCMService with a push intent carrying Aviso, ID and message extras, then inspect
 * the notification recorded by Robolectric's shadow NotificationManager. The shared helper
 * tocarNotificacao checks the notification's text, sound and tap intent. It then opens Splash with
 * that tap intent and returns the intent Splash starts next, which each test hands on to Mapa.
 * Login, the fake server's state and the screen helpers all come from TesteBase.
 */
package br.com.valnelor.lince.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.TesteBase;
import br.com.valnelor.lince.view.activity.Home;
import br.com.valnelor.lince.view.activity.Mapa;
import br.com.valnelor.lince.view.activity.Splash;

/** A push message becomes a notification whose tap goes through Splash to Mapa. */
public class GCMServiceTest extends TesteBase {

    /** Delivers the push and returns the intent that a tap on its notification opens Mapa with. */
    private Intent tocarNotificacao(String aviso, String id, String mensagem) {
        // Extras go in as strings, but the assertions below read them back as ints from the tap
        // intent, so the service must convert them.
        Intent push = new Intent(app, GCMService.class).putExtra("Aviso", aviso).putExtra("ID", id).putExtra("message", mensagem);
        // startCommand(0, 1) passes flags 0 and start id 1 to a freshly created service.
        Robolectric.buildService(GCMService.class, push).create().startCommand(0, 1);
        List<Notification> lista = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one notification is expected, so this helper only works in a test where no
        // earlier push was delivered.
        assertEquals(1, lista.size());
        Notification n = lista.get(0);
        assertEquals(mensagem, shadowOf(n).getContentText().toString());
        // The sound must be the app's raw notificacao resource, addressed by an android.resource
        // URI built from the package name and resource id.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.notificacao), n.sound);
        Intent toque = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Splash.class.getName(), toque.getComponent().getClassName());
        assertEquals(Integer.parseInt(aviso), toque.getIntExtra("Aviso", 0));
        assertEquals(Integer.parseInt(id), toque.getIntExtra("ID", 0));
        // Splash is opened with the tap intent. The intent it starts next is what Mapa receives,
        // and it must target Mapa.
        Intent proxima = proxima(abrir(Splash.class, toque));
        assertEquals(Mapa.class.getName(), proxima.getComponent().getClassName());
        return proxima;
    }

    @Test
    public void notificacaoMostraEstadia() throws Exception {
        logar(EMAIL, SENHA);
        // The stay is created through the repository while logged in as the client, and its
        // server-side ID becomes the pushed ID.
        int id = UsuarioRepositorio.IniciarEstacionamento("10", "30").getDataObj().getJSONObject("Estacionado").getInt("ID");
        servidor.estacionados.get(id).Status = 4; // the owner cancelled: no poll brings it unless asked for
        Mapa mapa = abrirMapa(tocarNotificacao("4", "" + id, "A garagem cancelou o seu pedido."), -23.5647, -46.6520);
        telas.add(mapa);
        // esperar polls until the data panel is shown, and only then are its texts read.
        esperar(() -> mapa.findViewById(R.id.dadosestacionamento).isShown());
        assertEquals("ABC-1D23", texto(mapa, R.id.estacionado_placa));
        assertEquals("Garagem do Gustavo", texto(mapa, R.id.estacionamento_nome));
    }

    @Test
    public void cadaNotificacaoLevaOSeuAviso() throws Exception {
        // Both pushes share Aviso 1, and each message text equals its ID so the loop below can
        // pair them.
        for (String id : new String[] {"7", "8"}) {
            Intent push = new Intent(app, GCMService.class).putExtra("Aviso", "1").putExtra("ID", id).putExtra("message", id);
            Robolectric.buildService(GCMService.class, push).create().startCommand(0, 1);
            Thread.sleep(2); // a notification's id is the time in ms
        }
        // Both notifications must still be listed, so the second push did not replace the first.
        List<Notification> lista = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, lista.size());
        for (Notification n : lista) // a tap on the older one opens its own stay, not the newer one's
            assertEquals(shadowOf(n).getContentText().toString(), "" + shadowOf(n.contentIntent).getSavedIntent().getIntExtra("ID", 0));
    }

    @Test
    public void notificacaoDeGaragemAbreHome() throws Exception {
        logar(EMAIL_DONO, SENHA_DONO);
        // Aviso 9 with ID 0 under the owner's login still has to pass through Splash to Mapa.
        Intent intent = tocarNotificacao("9", "0", "Novo pedido para a sua garagem.");
        // setup() runs Mapa's creation lifecycle with the forwarded intent, after which Home must
        // have been started.
        Mapa mapa = Robolectric.buildActivity(Mapa.class, intent).setup().get();
        telas.add(mapa);
        iniciada(mapa, Home.class); // the owner has no vehicle, so AdicionarVeiculo comes too
    }
}
