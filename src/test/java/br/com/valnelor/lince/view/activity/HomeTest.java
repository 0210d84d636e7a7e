/*
 * Checks the garage owner's side: Home's list of requests for garage 10, its menu, ListaMeusDados
 * with the edit screens it opens, and Cancelando. A request test first logs the client in and asks
 * for the garage through the repository, then logs the owner in, so the owner sees a stay made by
 * the client's own call. Each step is checked both on screen and in the server's records.
 */
package br.com.valnelor.lince.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.TesteBase;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.service.UsuarioRepositorioEstacionamento;
import br.com.valnelor.lince.view.activity.garage.Cancelando;
import br.com.valnelor.lince.view.activity.garage.EditarBanco;
import br.com.valnelor.lince.view.activity.garage.EditarEndereco;
import br.com.valnelor.lince.view.activity.garage.EditarEstacionamento;
import stubserver.ServidorLince;

public class HomeTest extends TesteBase {

    @Before
    public void semCadastro() {
        // Cleared before each test so a cadastro left by an earlier test cannot meet the waits on
        // it; Home or ListaMeusDados must load it again.
        UsuarioRepositorioEstacionamento.UsuarioCadastro = null;
    }

    @Test
    public void homeConversaConfirmaECancelaUmPedido() throws Exception {
        int id = pedirGaragem();
        logar(EMAIL_DONO, SENHA_DONO);
        Home home = abrir(Home.class);
        // A row read before a click is stale, so after each step linha waits for Home to show the
        // new situation and takes a fresh row.
        View linha = linha(home, "Aguardando início de conversas");
        assertEquals("Usuário Teste", texto(linha, R.id.aguardando_cliente));
        assertEquals("Carro - ABC-1D23", texto(linha, R.id.aguardando_placa));
        linha.findViewById(R.id.botao_conversar).performClick();
        linha = linha(home, "Aguardando sua confirmação");
        linha.findViewById(R.id.botao_confirmar).performClick();
        linha = linha(home, "Aguardando confirmação do cliente");
        // Confirming sets AceitoGaragem to 1 on the server.
        assertEquals(1, servidor.estacionados.get(id).AceitoGaragem);
        linha.findViewById(R.id.botao_cancelar).performClick();

        // Home's next started intent opens Cancelando, carrying the client's name.
        Cancelando cancelando = abrir(Cancelando.class, proxima(home));
        assertEquals("Usuário Teste", texto(cancelando.getWindow().getDecorView(), R.id.nome));
        escrever(cancelando, R.id.comentario, "Garagem em obra");
        tocar(cancelando, "Enviar");
        esperar(cancelando::isFinishing);
        assertEquals("Solicitação cancelada!", ShadowToast.getTextOfLatestToast());
        // An owner's cancel with a reason leaves the stay at status 5.
        assertEquals(5, servidor.estacionados.get(id).Status);
    }

    @Test
    public void homeMenuEditaGaragemEBancoECancelaAConta() throws Exception {
        logar(EMAIL_DONO, SENHA_DONO);
        Home home = abrir(Home.class);
        // The cadastro must be loaded first, since EditarEstacionamento shows its CPF.
        esperar(() -> UsuarioRepositorioEstacionamento.UsuarioCadastro != null);
        tocar(home, "Menu");
        tocar(home, "Editar garagem");
        EditarEstacionamento garagem = abrir(EditarEstacionamento.class, proxima(home));
        assertEquals("123.456.789-09", texto(garagem.getWindow().getDecorView(), R.id.cadastro_cpf));
        // The 32000 typed here ends up as a monthly value of 320 on the server.
        escrever(garagem, R.id.cadastro_valor_mensal, "32000");
        tocar(garagem, "Salvar");
        esperar(garagem::isFinishing);
        assertEquals(320, servidor.estacionamentos.get(10).ValorGaragem, 0);

        tocar(home, "Menu");
        tocar(home, "Dados bancários");
        EditarBanco banco = abrir(EditarBanco.class, proxima(home));
        escrever(banco, R.id.cadastro_conta, "11111-1");
        // The real token is kept so it can be put back; while it is replaced the save fails with a
        // dialog and the screen stays open, and the same Salvar then succeeds.
        String token = UsuarioRepositorio.getUsuarioLogado().getTokenLogado();
        UsuarioRepositorio.getUsuarioLogado().setTokenLogado("vencido"); // the server refuses the save
        tocar(banco, "Salvar");
        esperar(() -> "Usuário não logado.".equals(mensagemDoDialogo()));
        assertFalse(banco.isFinishing());
        UsuarioRepositorio.getUsuarioLogado().setTokenLogado(token);
        tocar(banco, "Salvar");
        esperar(banco::isFinishing);
        // Read back from the server rather than the screen.
        assertEquals("11111-1", UsuarioRepositorioEstacionamento.meusDados().getDataObj().getString("Conta"));

        tocar(home, "Menu");
        tocar(home, "Cancelar conta de garagem");
        // Yes closes Home, sets TipoEstacionamento to 0 on the server and for the logged user, and
        // deletes garage 10.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(home::isFinishing);
        assertEquals(0, servidor.clientes.get(10).TipoEstacionamento);
        assertFalse(servidor.estacionamentos.containsKey(10));
        assertEquals(0, UsuarioRepositorio.getUsuarioLogado().getTipoEstacionamento());
    }

    @Test
    public void listaMeusDadosAbreCadaParteEditaEnderecoECancelaAConta() throws Exception {
        logar(EMAIL_DONO, SENHA_DONO);
        Home home = abrir(Home.class);
        tocar(home, "Menu");
        tocar(home, "Meus dados");
        ListaMeusDados lista = abrir(ListaMeusDados.class, proxima(home));
        esperar(() -> UsuarioRepositorioEstacionamento.UsuarioCadastro != null);
        // Each entry paired with the activity it must start; only the started intent is checked,
        // the screens are not opened.
        String[][] partes = {{"Meus dados", MeusDados.class.getName()}, {"Garagem", EditarEstacionamento.class.getName()},
                {"Dados bancários", EditarBanco.class.getName()}};
        for (String[] parte : partes) {
            tocar(lista, parte[0]);
            assertEquals(parte[1], proxima(lista).getComponent().getClassName());
        }
        tocar(lista, "Endereço");
        EditarEndereco endereco = abrir(EditarEndereco.class, proxima(lista));
        View tela = endereco.getWindow().getDecorView();
        assertEquals("Rua Oscar Freire", texto(tela, R.id.cadastro_endereco));
        // The focus moves matter: leaving the CEP field after typing it is what makes the street
        // change to Rua Augusta.
        endereco.findViewById(R.id.cadastro_cep).requestFocus();
        escrever(endereco, R.id.cadastro_cep, "01305-000");
        endereco.findViewById(R.id.cadastro_numero).requestFocus();
        esperar(() -> texto(tela, R.id.cadastro_endereco).equals("Rua Augusta"));
        escrever(endereco, R.id.cadastro_numero, "900");
        tocar(endereco, "Localizar no mapa");
        // Localizar no mapa moves meuLocal to the address's position, -23.554 here.
        esperar(() -> endereco.meuLocal.getPosition().latitude == -23.554);
        tocar(endereco, "Salvar");
        esperar(endereco::isFinishing);
        ServidorLince.Vaga vaga = servidor.estacionamentos.get(10);
        // Street, number and neighbourhood are stored apart and joined here for one comparison.
        assertEquals("Rua Augusta 900 Consolação", vaga.Endereco + " " + vaga.Numero + " " + vaga.Bairro);
        assertEquals(-23.554, vaga.Latitude, 0);

        tocar(lista, "Cancelar conta de garagem");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(lista::isFinishing);
        assertFalse(servidor.estacionamentos.containsKey(10));
    }

    @Test
    public void cancelandoPedeMotivoEMostraARecusa() throws Exception {
        int id = pedirGaragem();
        logar(EMAIL_DONO, SENHA_DONO);
        Intent intent = new Intent(app, Cancelando.class).putExtra("ID", id).putExtra("Cliente", "Usuário Teste");
        Cancelando tela = abrir(Cancelando.class, intent);
        tocar(tela, "Enviar");
        // With no reason nothing is sent and the request stays at status 0.
        assertEquals("Você deve informar o motivo do cancelamento.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, servidor.estacionados.get(id).Status);
        // a rental under way can't be refused by the owner
        servidor.estacionados.get(id).Status = 2;
        escrever(tela, R.id.comentario, "Garagem em obra");
        tocar(tela, "Enviar");
        // The server's refusal shows as a toast and Cancelando stays open.
        esperarToast("Não é possível cancelar esta estadia.");
        assertFalse(tela.isFinishing());
    }

    /** The client asks for garage 10 with his car; returns the stay's ID. */
    private int pedirGaragem() throws Exception {
        logar(EMAIL, SENHA);
        Resposta res = UsuarioRepositorio.IniciarEstacionamento("10", "30");
        assertTrue(res.getResponseMessage(), res.isSuccess());
        return res.getDataObj().getJSONObject("Estacionado").getInt("ID");
    }

    /** Waits for Home's list to hold the one request in this situation, and returns its row. */
    private static View linha(Home home, String situacao) {
        // Each check calls getView with no view to reuse, so it builds a fresh row; the list must
        // hold exactly one request whose situation matches.
        ListView lista = home.findViewById(R.id.lista_aguardando);
        View[] linha = new View[1];
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 1
                && texto(linha[0] = lista.getAdapter().getView(0, null, lista), R.id.aguardando_situacao).equals(situacao));
        return linha[0];
    }
}
