/*
 * Robolectric tests for the account screens, each logging in as the test client and then driving
 * screens through TesteBase helpers while reading and editing the fake server's clients, vehicles
 * and stays directly. A list's adapter may be set after its screen opens, so lista waits for one
 * before any row is read. Pickers are list dialogs, which escolher clicks by position. Refusals
 * are checked with recusa and esperarToast. The tests rest on fixture data: the client starts with
 * two vehicles, one of them ID 30 with plate ABC-1D23.
 */
package br.com.valnelor.lince.view.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.text.NumberFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.TesteBase;
import br.com.valnelor.lince.model.Cartao;
import br.com.valnelor.lince.model.Veiculo;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.view.activity.garage.CadastroEndereco;
import stubserver.ServidorLince;

/** The account screens reached from Mapa's menu: the menu, vehicles, receipts, payments, adding balance. */
public class ContaTest extends TesteBase {

    /** Picks a row of the list dialog the screens build for their pickers. */
    private static void escolher(int posicao) {
        // The latest AlertDialog's view holds the ListView as its first child; clicking a position
        // through its shadow fires the screen's item listener.
        ViewGroup layout = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        shadowOf((ListView) layout.getChildAt(0)).performItemClick(posicao);
    }

    private static ListView lista(Activity tela, int id) {
        ListView lista = tela.findViewById(id);
        // Reading the adapter before it is set would throw a NullPointerException.
        esperar(() -> lista.getAdapter() != null);
        return lista;
    }

    private static void proximaE(Activity tela, Class<?> esperada) {
        assertEquals(esperada.getName(), proxima(tela).getComponent().getClassName());
    }

    /** Parks the vehicle at spot 1 through the app's repository (with balance for it) and gives the stay's ID. */
    private int estacionar(int veiculo) throws Exception {
        servidor.clientes.get(20).Saldo = 50;
        return UsuarioRepositorio.IniciarEstacionamento("1", veiculo + "").getDataObj().getJSONObject("Estacionado").getInt("ID");
    }

    @Test
    public void menu() throws Exception {
        logar(EMAIL, SENHA);
        Mapa mapa = abrirMapa(null, -23.5647, -46.6520);
        // Each pair is a menu label and the screen it must start. The menu is reopened every round
        // because choosing one of these entries closes it.
        Object[][] itens = {{"Meus dados", MeusDados.class}, {"Meus veículos", MeusVeiculos.class},
                {"Meus recibos", MeusRecibos.class}, {"Meus pagamentos", MeusPagamentos.class}};
        for (Object[] item : itens) {
            tocar(mapa, "Menu");
            tocar(mapa, (String) item[0]);
            proximaE(mapa, (Class<?>) item[1]);
        }
        // The menu's garage entry, whose label and target depend on the client's status on the
        // server.
        TextView garagem = mapa.findViewById(R.id.texto_alugue);
        tocar(mapa, "Menu");
        // The entry is kept as a view and clicked directly, so the same entry can be clicked again
        // after its label changes.
        garagem.performClick();
        proximaE(mapa, CadastroEndereco.class);
        // once the server reports an approved garage owner, the same entry manages the garage
        servidor.clientes.get(20).TipoEstacionamento = 2;
        servidor.clientes.get(20).Status = 1;
        // checkStatus asks the server again, and the label changes only after the answer arrives,
        // hence the wait.
        mapa.checkStatus();
        esperar(() -> garagem.getText().toString().equals("GESTÃO DE GARAGEM"));
        tocar(mapa, "Menu");
        garagem.performClick();
        proximaE(mapa, Home.class);
        // Adicionar saldo leaves the menu open: Back closes it first, and only then asks to close the app
        tocar(mapa, "Menu");
        tocar(mapa, "Adicionar saldo");
        proximaE(mapa, AdicionarSaldo.class);
        // This is the last dialog before Back; the first Back must not open a new one, which
        // assertSame checks.
        Dialog antes = ShadowDialog.getLatestDialog();
        mapa.onBackPressed();
        assertSame(antes, ShadowDialog.getLatestDialog());
        mapa.onBackPressed();
        MaterialDialog fechar = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Deseja fechar o aplicativo?", fechar.getContentView().getText().toString());
        // Declining the close prompt must leave Mapa running.
        fechar.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(mapa.isFinishing());
        // Sair, confirmed with the positive button, must start Login, finish Mapa and clear
        // UsuarioLogado in the Lince preferences.
        tocar(mapa, "Sair");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        proximaE(mapa, Login.class);
        assertTrue(mapa.isFinishing());
        // An absent key also reads as empty through the default given here.
        esperar(() -> app.getSharedPreferences("Lince", 0).getString("UsuarioLogado", "").isEmpty());
    }

    @Test
    public void veiculos() throws Exception {
        logar(EMAIL, SENHA);
        // The controller is kept so the list screen can be paused and resumed later.
        ActivityController<MeusVeiculos> controle = Robolectric.buildActivity(MeusVeiculos.class).setup();
        MeusVeiculos meus = controle.get();
        ListView lista = lista(meus, R.id.lista_veiculos);
        assertEquals(2, lista.getAdapter().getCount());
        tocar(meus, "Adicionar veículo");
        AdicionarVeiculo novo = abrir(AdicionarVeiculo.class, proxima(meus));
        escrever(novo, R.id.veiculo_placa, "XYZ-9K87");
        novo.findViewById(R.id.veiculo_tipo).performClick();
        // Picker row 2 shows Veículo Grande and is stored on the server as type 3; rows map to
        // types offset by one.
        escolher(2);
        assertEquals("Veículo Grande", texto(novo.getWindow().getDecorView(), R.id.veiculo_tipo));
        tocar(novo, "Salvar");
        esperar(novo::isFinishing);
        // back on the list, which reloads on resume; its new row opens the editor
        controle.pause().resume();
        esperar(() -> lista.getAdapter().getCount() == 3);
        // getView builds the row for position 2, and clicking it starts EditarVeiculo.
        lista.getAdapter().getView(2, null, lista).performClick();
        EditarVeiculo editar = abrir(EditarVeiculo.class, proxima(meus));
        // EditarVeiculo works on the repository's static VeiculoEditando, so its ID names the
        // server record being edited.
        int id = UsuarioRepositorio.VeiculoEditando.ID;
        EditText placa = editar.findViewById(R.id.veiculo_placa);
        assertEquals("XYZ-9K87", placa.getText().toString());
        placa.setText("XYZ-1A11");
        tocar(editar, "Salvar");
        esperar(editar::isFinishing);
        assertEquals("XYZ-1A11", servidor.veiculos.get(id).Placa);
        assertEquals(3, servidor.veiculos.get(id).Tipo);
        // Opened without an intent, it edits the same VeiculoEditando again.
        EditarVeiculo remover = abrir(EditarVeiculo.class);
        tocar(remover, "Remover veículo");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(remover::isFinishing);
        assertFalse(servidor.veiculos.containsKey(id));
    }

    @Test
    public void veiculoCamposERecusa() throws Exception {
        logar(EMAIL, SENHA);
        // A vehicle placed in VeiculoEditando by hand lets EditarVeiculo open without going
        // through the list.
        Veiculo carro = new Veiculo();
        carro.ID = 30;
        carro.Placa = "ABC-1D23";
        carro.Tipo = 2;
        UsuarioRepositorio.VeiculoEditando = carro;
        AdicionarVeiculo novo = abrir(AdicionarVeiculo.class);
        EditarVeiculo editar = abrir(EditarVeiculo.class);
        // Both screens apply the same plate rules: a blank is treated as missing, and ABC-123
        // fails the format.
        for (Activity tela : new Activity[]{novo, editar}) {
            EditText placa = tela.findViewById(R.id.veiculo_placa);
            placa.setText(" ");
            recusa(tela, "Salvar", "Você deve preencher o campo Placa");
            placa.setText("ABC-123");
            recusa(tela, "Salvar", "Você deve preencher o campo Placa corretamente");
        }
        // A valid plate moves the refusal on to the missing type.
        escrever(novo, R.id.veiculo_placa, "ABC-1234");
        recusa(novo, "Salvar", "Você deve preencher o campo Tipo do veículo");
        // None of the refusals reached the server: there are still two vehicles, and vehicle 30
        // keeps its original plate.
        assertEquals(2, servidor.veiculos.size());
        assertEquals("ABC-1D23", servidor.veiculos.get(30).Placa);
        // the server keeps a parked vehicle, and the editor stays open with its message
        estacionar(30);
        tocar(editar, "Remover veículo");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperarToast("Não é possível remover um veículo estacionado.");
        assertFalse(editar.isFinishing());
        assertTrue(servidor.veiculos.containsKey(30));
    }

    @Test
    public void recibos() throws Exception {
        logar(EMAIL, SENHA);
        // The stay is paid at once, and status 3 is then set directly on the server.
        int id = estacionar(30);
        assertTrue(UsuarioRepositorio.pagar(id).isSuccess());
        servidor.estacionados.get(id).Status = 3; // the owner has read its code: a receipt
        MeusRecibos recibos = abrir(MeusRecibos.class);
        ListView lista = lista(recibos, R.id.lista_recibos);
        assertEquals(1, lista.getAdapter().getCount());
        View linha = lista.getAdapter().getView(0, null, lista);
        assertEquals("Estacionamento Paulista", texto(linha, R.id.recibo_estacionamento));
        assertEquals("ABC-1D23", texto(linha, R.id.recibo_placa));
        linha.performClick();
        Intent codigo = proxima(recibos);
        // Tapping a receipt starts a screen whose Codigo extra is the stay's payment code.
        assertEquals(servidor.estacionados.get(id).CodigoPagamento, codigo.getStringExtra("Codigo"));
    }

    @Test
    public void pagamentos() throws Exception {
        logar(EMAIL, SENHA);
        // With this gateway the card charges succeed; adicionarSaldoCamposERecusa leaves it unset
        // and gets a decline.
        servidor.gateway = (v, c) -> null;
        Cartao cartao = new Cartao();
        cartao.Bandeira = "Visa";
        cartao.Numero = "4012001037141112";
        // The payment is made through the repository rather than the screen, so only the list's
        // rendering is tested.
        assertTrue(UsuarioRepositorio.AdicionarPagamento(cartao, 25).isSuccess());
        ListView lista = lista(abrir(MeusPagamentos.class), R.id.lista_pagamentos);
        assertEquals(1, lista.getAdapter().getCount());
        View linha = lista.getAdapter().getView(0, null, lista);
        // The value uses the default locale's currency format, and the date must have the
        // dd/MM/yyyy HH:mm shape.
        assertEquals(NumberFormat.getCurrencyInstance().format(25), texto(linha, R.id.pagamento_valor));
        assertTrue(texto(linha, R.id.pagamento_data).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
    }

    @Test
    public void adicionarSaldo() throws Exception {
        logar(EMAIL, SENHA);
        servidor.gateway = (v, c) -> null;
        AdicionarSaldo tela = abrir(AdicionarSaldo.class);
        View raiz = tela.getWindow().getDecorView();
        // no stored card: the new card form
        assertEquals(View.VISIBLE, tela.findViewById(R.id.form_cartao).getVisibility());
        // Typing 2500 shows 25,00, so the field reads digits as cents.
        escrever(tela, R.id.pagamento_valor, "2500");
        assertEquals("25,00", texto(raiz, R.id.pagamento_valor));
        tela.findViewById(R.id.pagamento_bandeira).performClick();
        // Brand row 1 ends up stored as Mastercard, as checked below.
        escolher(1);
        escrever(tela, R.id.pagamento_numero, "5500005555555559");
        tela.findViewById(R.id.pagamento_vencimento).performClick();
        DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 4 is May and the field shows 05/30.
        data.updateDate(2030, 4, 1);
        data.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the main looper's pending tasks before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05/30", texto(raiz, R.id.pagamento_vencimento));
        tocar(tela, "Adicionar saldo");
        esperar(tela::isFinishing);
        ServidorLince.Cliente cliente = servidor.clientes.get(20);
        assertEquals(25, cliente.Saldo, 0);
        assertEquals("Mastercard", cliente.Bandeira);
        // The stored card keeps a masked number: six X followed by the last four digits.
        assertEquals("XXXXXX5559", UsuarioRepositorio.loadCartao().Numero);
        // opened for a result (as Mapa does on codes 1000, 1001): the stored card, under R$ 10, answers RESULT_OK
        AdicionarSaldo outra = abrir(AdicionarSaldo.class, new Intent(app, AdicionarSaldo.class).putExtra("Valor", 5.0));
        assertEquals("Cartão atual: Mastercard - XXXXXX5559", texto(outra.getWindow().getDecorView(), R.id.cartao_atual));
        tocar(outra, "Adicionar saldo");
        esperar(outra::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(outra).getResultCode());
        // The 5 charged to the stored card brings the balance from 25 to 30, even though it is
        // below the minimum asked of the form.
        assertEquals(30, cliente.Saldo, 0);
    }

    @Test
    public void adicionarSaldoCamposERecusa() throws Exception {
        logar(EMAIL, SENHA);
        AdicionarSaldo tela = abrir(AdicionarSaldo.class);
        EditText valor = tela.findViewById(R.id.pagamento_valor);
        // 999 reads as 9,99, under the minimum of 10; 1000 is exactly 10,00 and passes this check.
        valor.setText("999");
        recusa(tela, "Adicionar saldo", "Você precisa adicionar o valor mínimo de R$ 10,00!");
        valor.setText("1000");
        recusa(tela, "Adicionar saldo", "Você precisa selecionar a bandeira do cartão de crédito!");
        tela.findViewById(R.id.pagamento_bandeira).performClick();
        escolher(0);
        recusa(tela, "Adicionar saldo", "Você precisa preencher o campo vencimento corretamente!");
        escrever(tela, R.id.pagamento_vencimento, "05/30");
        recusa(tela, "Adicionar saldo", "Você precisa preencher o campo número!");
        // the test card is filled in, and the card gateway (not set to paid) declines it
        tocar(tela, "Usar cartão de teste");
        tocar(tela, "Adicionar saldo");
        esperarToast("Cartão recusado pela operadora. Tente outro cartão.");
        assertFalse(tela.isFinishing());
        // After the decline the balance stays at 0 and no card is stored.
        assertEquals(0, servidor.clientes.get(20).Saldo, 0);
        assertNull(UsuarioRepositorio.loadCartao());
    }
}
