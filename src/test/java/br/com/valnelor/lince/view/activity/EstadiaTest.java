/*
 * Drives Mapa, AdicionarSaldo, Codigo and Avaliacao against the ServidorLince server to check a
 * client's stays: starting one at spot 1 or 2, the server's refusals, which panels show for each
 * status, paying what is due, showing the payment code, cancelling a request, renting garage 10
 * and rating. Some helpers set the server up directly (saldo, estacionar); others read the screen
 * (placa, paineis, dialogo). The screen readers wait on a condition instead of reading once,
 * because Mapa fills its list and panels from a poll. Tests move a stay by writing fields on the
 * server's live records and then calling checkStatus, so Mapa reads the new status.
 */
package br.com.valnelor.lince.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.text.NumberFormat;
import java.time.Clock;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.TesteBase;
import br.com.valnelor.lince.model.Cartao;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import stubserver.ServidorLince;

/** Parking, the stays on the map, paying, the payment code, cancelling, garage rental, rating. */
public class EstadiaTest extends TesteBase {

    private static final double LAT = -23.5647, LNG = -46.6520; // spot 1
    /**
     * Every view paineis checks, in the order their resource names are joined; an expected string
     * in a test must list names in this same order.
     */
    private static final int[] PAINEIS = {R.id.painel_aguardando, R.id.botao_confirmargaragem, R.id.painel_estacionado,
            R.id.estacionado_botaopagar, R.id.estacionado_botaogerarcodigo, R.id.estacionado_cancelar};

    /**
     * A step run after the confirm dialog is shown and before yes, so the server changes under an
     * open dialog; it may throw, as estacionar does.
     */
    interface Passo { void fazer() throws Exception; }

    /**
     * Opens Mapa at LAT, LNG and keeps it in telas without choosing a spot; the tests then pick a
     * stay through its plate row.
     */
    private Mapa mapa() {
        Mapa m = abrirMapa(null, LAT, LNG);
        telas.add(m);
        return m;
    }

    /** Opens Mapa at the spot and shows that spot through "park at the nearest". */
    private Mapa noEstacionamento(double lat, double lng) {
        Mapa m = abrirMapa(null, lat, lng);
        telas.add(m);
        ViewGroup vista = (ViewGroup) m.getSupportFragmentManager().findFragmentById(R.id.map_fragment).getView();
        // Tapping the nearest-spot button before the spots are drawn would find none, so this
        // waits for the map view to gain its markers and window first.
        esperar(() -> vista.getChildCount() >= 3); // own marker, its window, the spot's marker
        tocar(m, R.id.botao_estacionar_proximo);
        // The park button turning visible is the sign that the chosen spot's details have been
        // loaded.
        esperar(() -> m.findViewById(R.id.botao_estacionar).isShown());
        return m;
    }

    private void saldo(double valor) throws Exception {
        // Every gateway call returns null here, and the card add must still succeed; valor then
        // becomes the balance, e.g. saldo(10) before a charge of 30 leaves 20 to be asked for.
        servidor.gateway = (v, c) -> null;
        Cartao c = new Cartao();
        c.Numero = "4012001037141112";
        c.Bandeira = "Visa";
        c.Mes = "05";
        c.Ano = "30";
        assertTrue(UsuarioRepositorio.AdicionarPagamento(c, valor).isSuccess());
    }

    private int estacionar(int vaga, int veiculo) throws Exception {
        // Starts a stay on the server with no screen involved: vaga is the spot ID and veiculo the
        // vehicle ID, both sent as strings; the new stay's ID comes from the Estacionado object in
        // the reply.
        Resposta r = UsuarioRepositorio.IniciarEstacionamento("" + vaga, "" + veiculo);
        assertTrue(r.getResponseMessage(), r.isSuccess());
        return r.getDataObj().getJSONObject("Estacionado").getInt("ID");
    }

    /** Taps the plate row once the poll has brought it. */
    private static void placa(Mapa m, String placa) {
        LinearLayout lista = (LinearLayout) m.findViewById(R.id.lista_estacionados);
        // A one-element array, because the lambda can't reassign a captured local; if several rows
        // carry the plate, the last one found wins.
        TextView[] achada = new TextView[1];
        esperar(() -> {
            for (int i = 0; i < lista.getChildCount(); i++) {
                TextView t = (TextView) lista.getChildAt(i).findViewById(R.id.placa);
                if (placa.equals(t.getText().toString())) achada[0] = t;
            }
            return achada[0] != null;
        });
        achada[0].performClick();
    }

    private static void paineis(Activity m, String esperado) {
        esperar(() -> {
            StringBuilder s = new StringBuilder();
            // Joins the entry names of the shown views, e.g. the parked panel and pay button give
            // "painel_estacionado estacionado_botaopagar"; with none shown the trimmed string is
            // empty, which paineis(m, "") waits for.
            for (int id : PAINEIS) if (m.findViewById(id).isShown()) s.append(' ').append(m.getResources().getResourceEntryName(id));
            return s.toString().trim().equals(esperado);
        });
    }

    private static MaterialDialog dialogo(Dialog anterior) {
        Dialog[] d = new Dialog[1];
        // The assignment keeps the latest dialog seen; comparing with anterior stops a dialog that
        // was already open from being returned again, as when dialogo(dentro) waits for the plate
        // list after the confirm dialog.
        esperar(() -> (d[0] = ShadowDialog.getLatestDialog()) instanceof MaterialDialog && d[0] != anterior && d[0].isShowing());
        return (MaterialDialog) d[0];
    }

    /** Adds the balance asked for through AdicionarSaldo's own new-card form and hands its result back. */
    private void pagarNoAdicionarSaldo(Mapa m, Intent pedido) {
        // The intent is the one Mapa started, so AdicionarSaldo sees Mapa's requested Valor; a new
        // card is filled and saved with null views, and the screen must finish with RESULT_OK.
        AdicionarSaldo tela = abrir(AdicionarSaldo.class, pedido);
        tela.adicionarCartao(null);
        tela.actionSalvar(null);
        esperar(tela::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        // Mapa does not receive the result by itself because the test opened AdicionarSaldo, so it
        // is delivered here; the park or payment only goes on after this, as the following
        // assertions check.
        shadowOf(m).receiveResult(pedido, Activity.RESULT_OK, null);
    }

    @Test
    public void estacionarComSaldoAdicionado() throws Exception { // code 1000
        logar(EMAIL, SENHA);
        // Lets the card added later in AdicionarSaldo go through.
        servidor.gateway = (v, c) -> null;
        Mapa mapa = noEstacionamento(LAT, LNG);
        // Kept so dialogo waits for the dialog that the tap opens and not one already shown.
        Dialog anterior = ShadowDialog.getLatestDialog();
        tocar(mapa, R.id.botao_estacionar);
        MaterialDialog dentro = dialogo(anterior);
        dentro.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog placas = dialogo(dentro); // spot 1 takes both vehicles
        // The first row of the plate list is the car ABC-1D23, as the panel check below confirms.
        placas.getListView().performItemClick(null, 0, 0);

        // With no balance, Mapa opens AdicionarSaldo asking for 10 and the server still holds no
        // stay.
        Intent pedido = iniciada(mapa, AdicionarSaldo.class);
        assertTrue(ShadowToast.showedToast("Você não possui saldo. Adicione créditos para estacionar."));
        assertEquals(10.0, pedido.getDoubleExtra("Valor", 0), 0);
        assertTrue(servidor.estacionados.isEmpty());
        pagarNoAdicionarSaldo(mapa, pedido);

        paineis(mapa, "painel_estacionado estacionado_botaopagar");
        assertEquals("ABC-1D23", texto(mapa, R.id.estacionado_placa));
        assertEquals(1, ((ViewGroup) mapa.findViewById(R.id.lista_estacionados)).getChildCount());
        // The stay is at status 2 and the balance is still the 10 just added, so starting this
        // stay takes nothing from the balance.
        assertEquals(2, servidor.estacionados.values().iterator().next().Status);
        assertEquals(10.0, servidor.clientes.get(20).Saldo, 0);
    }

    /** Taps park, lets the server change meanwhile, says yes, and waits for the refusal. */
    private void recusado(Mapa m, Passo meioTempo, String mensagem) throws Exception {
        Dialog anterior = ShadowDialog.getLatestDialog();
        tocar(m, R.id.botao_estacionar);
        MaterialDialog dentro = dialogo(anterior);
        // The change lands after the dialog opened, so only the server's answer to the yes can
        // refuse.
        meioTempo.fazer();
        dentro.getActionButton(DialogAction.POSITIVE).performClick();
        esperar(() -> ShadowToast.showedToast(mensagem));
    }

    @Test
    public void estacionarRecusado() throws Exception { // the server's refusals and code 1001
        logar(EMAIL, SENHA);
        Mapa mapa = noEstacionamento(-23.5535, -46.6535); // spot 2: one place, cars only, so one vehicle
        // The server's live record: writes in the steps below affect its next answers.
        ServidorLince.Vaga vaga = servidor.estacionamentos.get(2);
        recusado(mapa, () -> vaga.AceitaCarro = false, "Este estacionamento não aceita este tipo de veículo.");
        // Restores AceitaCarro so the balance of 5 is what this attempt changes.
        recusado(mapa, () -> { vaga.AceitaCarro = true; servidor.clientes.get(20).Saldo = 5; }, "Saldo insuficiente. Adicione créditos para estacionar.");
        // The low-balance refusal also opens AdicionarSaldo, asking for 10 while the balance is 5.
        assertEquals(10.0, iniciada(mapa, AdicionarSaldo.class).getDoubleExtra("Valor", 0), 0);
        assertTrue(servidor.estacionados.isEmpty());
        recusado(mapa, () -> estacionar(10, 30), "Este veículo já está estacionado."); // the car asked for a garage meanwhile
        // The only stay on the server is the garage request made in the step; the park at spot 2
        // was not created.
        assertEquals(1, servidor.estacionados.size());
    }

    @Test
    public void estadiasNoMapa() throws Exception { // rows, panels by status and type, statuses 3 and 5
        logar(EMAIL, SENHA);
        saldo(20);
        ServidorLince.Estacionado a = servidor.estacionados.get(estacionar(1, 30)); // type 1, status 2
        ServidorLince.Estacionado b = servidor.estacionados.get(estacionar(10, 31)); // garage request, status 0
        Mapa mapa = mapa();
        placa(mapa, "ABC-1D23");
        paineis(mapa, "painel_estacionado estacionado_botaopagar");
        // Status 1 on the spot-1 stay leaves only the waiting panel after checkStatus makes Mapa
        // redraw.
        a.Status = 1;
        mapa.checkStatus();
        paineis(mapa, "painel_aguardando");
        a.Status = 0;
        mapa.checkStatus();
        paineis(mapa, ""); // only a garage waits at status 0
        // Selecting the second stay by its plate switches the panels to it; a garage request at
        // status 0 shows the waiting panel.
        placa(mapa, "MOT-0A12");
        paineis(mapa, "painel_aguardando");
        b.Status = 1;
        // Status 1 with AceitoGaragem 1 adds the garage confirm button; a running rental at status
        // 2 shows cancel instead of pay.
        b.AceitoGaragem = 1;
        mapa.checkStatus();
        paineis(mapa, "painel_aguardando botao_confirmargaragem");
        b.Status = 2;
        mapa.checkStatus();
        paineis(mapa, "painel_estacionado estacionado_cancelar");

        // Status 3 closes stay a: Mapa starts Avaliacao, keeps a in estacionadoObj and drops it
        // from the list, leaving b.
        a.Status = 3;
        mapa.checkStatus();
        iniciada(mapa, Avaliacao.class);
        assertEquals(a.ID, UsuarioRepositorio.estacionadoObj.ID);
        LinearLayout lista = (LinearLayout) mapa.findViewById(R.id.lista_estacionados);
        esperar(() -> lista.getChildCount() == 1);
        // Status 5 removes b as well and hides the details.
        b.Status = 5;
        mapa.checkStatus();
        esperar(() -> lista.getChildCount() == 0 && !mapa.findViewById(R.id.dadosestacionamento).isShown());
        assertEquals(a.ID, UsuarioRepositorio.estacionadoObj.ID); // 5 asks for no rating
    }

    @Test
    public void statusSemVeiculoESessaoVencida() throws Exception { // no vehicle, code 99
        logar(EMAIL, SENHA);
        // With no vehicle on the server, Mapa sends the user to AdicionarVeiculo with a toast.
        servidor.veiculos.clear();
        Mapa mapa = mapa();
        iniciada(mapa, AdicionarVeiculo.class);
        assertTrue(ShadowToast.showedToast("Para usar o app você precisar cadastrar pelo menos um veículo."));
        // A token the server does not accept makes the next status check end the session: Login
        // starts, Mapa finishes and the saved user is cleared.
        UsuarioRepositorio.getUsuarioLogado().setTokenLogado("vencido");
        mapa.checkStatus();
        iniciada(mapa, Login.class);
        assertTrue(mapa.isFinishing());
        esperar(() -> UsuarioRepositorio.loadUsuarioLogado() == null);
    }

    @Test
    public void pagarEstadia() throws Exception { // code 1001 with Diferenca
        logar(EMAIL, SENHA);
        saldo(10);
        int id = estacionar(1, 30);
        // Spot 1 charges 10 an hour for a car, so 150 minutes is 3 started hours, 30 due; with a
        // balance of 10 Mapa asks AdicionarSaldo for 30 - 10 = 20.
        servidor.relogio = Clock.offset(Clock.systemDefaultZone(), Duration.ofMinutes(150)); // 3 started hours: 30 due
        Mapa mapa = mapa();
        placa(mapa, "ABC-1D23");
        paineis(mapa, "painel_estacionado estacionado_botaopagar");
        tocar(mapa, R.id.estacionado_botaopagar);
        Intent pedido = iniciada(mapa, AdicionarSaldo.class);
        assertEquals(20.0, pedido.getDoubleExtra("Valor", 0), 0);
        // Nothing is paid before the balance is added.
        assertEquals(0.0, servidor.estacionados.get(id).ValorPago, 0);
        pagarNoAdicionarSaldo(mapa, pedido);

        esperar(() -> ShadowToast.showedToast("Pagamento realizado com sucesso!"));
        // The whole 30 is paid and the balance is 10 + 20 - 30 = 0; the pay button gives way to
        // the code button.
        assertEquals(30.0, servidor.estacionados.get(id).ValorPago, 0);
        assertEquals(0.0, servidor.clientes.get(20).Saldo, 0);
        paineis(mapa, "painel_estacionado estacionado_botaogerarcodigo");
    }

    @Test
    public void codigoDePagamento() throws Exception {
        logar(EMAIL, SENHA);
        saldo(10);
        int id = estacionar(1, 30);
        // Paying through the repository first makes the code button show as soon as the stay is
        // selected.
        assertTrue(UsuarioRepositorio.pagar(id).isSuccess());
        Mapa mapa = mapa();
        placa(mapa, "ABC-1D23");
        paineis(mapa, "painel_estacionado estacionado_botaogerarcodigo");
        tocar(mapa, R.id.estacionado_botaogerarcodigo);
        Intent i = iniciada(mapa, Codigo.class);
        // Mapa hands Codigo the server's payment code and the stay ID as extras.
        assertEquals(servidor.estacionados.get(id).CodigoPagamento, i.getStringExtra("Codigo"));
        assertEquals(id, i.getIntExtra("ID", 0));

        Codigo codigo = abrir(Codigo.class, i);
        telas.add(codigo);
        // The code is drawn into a bitmap with a width above zero.
        assertTrue(((BitmapDrawable) ((ImageView) codigo.findViewById(R.id.image_codigo)).getDrawable()).getBitmap().getWidth() > 0);
        assertFalse(codigo.isFinishing()); // the first poll saw status 2
        servidor.estacionados.get(id).Status = 3; // the spot read the code
        // Codigo keeps polling and finishes once it sees status 3.
        esperar(codigo::isFinishing);
    }

    @Test
    public void cancelarPedido() throws Exception { // status 4
        logar(EMAIL, SENHA);
        // Spot 10 is a garage, so this request waits and shows the waiting panel with its cancel
        // button.
        int id = estacionar(10, 30);
        Mapa mapa = mapa();
        placa(mapa, "ABC-1D23");
        paineis(mapa, "painel_aguardando");
        ((ViewGroup) mapa.findViewById(R.id.painel_aguardando)).getChildAt(2).performClick(); // "Cancelar"
        esperar(() -> ShadowToast.showedToast("Cancelado com sucesso!"));
        // The server records status 4, and the stay then leaves both the list and the details.
        assertEquals(4, servidor.estacionados.get(id).Status);
        esperar(() -> ((ViewGroup) mapa.findViewById(R.id.lista_estacionados)).getChildCount() == 0
                && !mapa.findViewById(R.id.dadosestacionamento).isShown());
    }

    @Test
    public void alugarGaragem() throws Exception {
        logar(EMAIL, SENHA);
        // A balance of 300 for the rental; status 1 with AceitoGaragem 1 puts the request where
        // the client can confirm.
        saldo(300);
        ServidorLince.Estacionado e = servidor.estacionados.get(estacionar(10, 30));
        e.Status = 1; // the owner talked and freed the garage
        e.AceitoGaragem = 1;
        Mapa mapa = mapa();
        placa(mapa, "ABC-1D23");
        paineis(mapa, "painel_aguardando botao_confirmargaragem");
        tocar(mapa, R.id.botao_confirmargaragem);
        esperar(() -> ShadowToast.showedToast("Parabéns, você já pode utilizar a garagem!"));
        assertEquals(2, e.Status);
        // Confirming takes 300, leaving 0.
        assertEquals(0.0, servidor.clientes.get(20).Saldo, 0);
        paineis(mapa, "painel_estacionado estacionado_cancelar");

        tocar(mapa, R.id.estacionado_cancelar);
        // Cancelling a running rental first shows an AlertDialog whose message names 150 in the
        // default locale's currency.
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        String texto = ((TextView) aviso.findViewById(android.R.id.message)).getText().toString();
        assertTrue(texto, texto.contains(NumberFormat.getCurrencyInstance().format(150)));
        assertEquals(2, e.Status); // nothing is sent before the yes
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> ShadowToast.showedToast("Aluguel de garagem cancelado com sucesso!"));
        // After yes the stay goes to status 4 and 150 more is taken, so the balance goes from 0 to
        // -150.
        assertEquals(4, e.Status);
        assertEquals(-150.0, servidor.clientes.get(20).Saldo, 0);
    }

    @Test
    public void avaliarEstadia() throws Exception { // no stars refused
        logar(EMAIL, SENHA);
        saldo(10);
        ServidorLince.Estacionado e = servidor.estacionados.get(estacionar(1, 30));
        Mapa mapa = mapa();
        placa(mapa, "ABC-1D23");
        e.Status = 3; // the spot closed the stay
        mapa.checkStatus();
        // Avaliacao is opened with the intent Mapa started, so it gets Mapa's own extras.
        Avaliacao tela = abrir(Avaliacao.class, iniciada(mapa, Avaliacao.class));
        assertEquals("Estacionamento Paulista", texto(tela, R.id.nome));

        // Sending with no stars shows a toast, keeps the screen open and leaves spot 1's rating at
        // 0.
        tela.Enviar(null);
        assertTrue(ShadowToast.showedToast("Você deve informar uma nota ao estacionamento!"));
        assertFalse(tela.isFinishing());
        assertEquals(0.0, servidor.estacionamentos.get(1).Avaliacao, 0);

        ((RatingBar) tela.findViewById(R.id.ratingBar)).setRating(4);
        escrever(tela, R.id.comentario, "Bom atendimento");
        tela.Enviar(null);
        esperar(tela::isFinishing);
        // The server's rating for spot 1 becomes the 4 stars sent.
        assertEquals(4.0, servidor.estacionamentos.get(1).Avaliacao, 0);
    }
}
