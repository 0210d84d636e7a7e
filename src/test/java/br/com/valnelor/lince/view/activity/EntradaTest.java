/*
 * Robolectric tests for the entry path: Splash routing, Login by e-mail and Facebook, Cadastrar,
 * the Texto screen and EsqueciSenha, each checked against the fake server and the repository's
 * stored login. Each screen is opened through TesteBase helpers, and the intent it starts next is
 * read to follow the flow. Refusals are read from dialogs, toasts or recusa. esvaziar drains
 * started intents so a later check sees the screen it expects, and escolherTipo picks from the
 * vehicle type dialog.
 */
package br.com.valnelor.lince.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.TesteBase;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.util.Utils;
import stubserver.ServidorLince;

/** Start, login (e-mail and Facebook), sign-up, texts, forgot password; and their refusals. */
public class EntradaTest extends TesteBase {

    @Test
    public void splashVaiAoLoginSemUsuarioEAoMapaComUsuarioGuardado() throws Exception {
        // Aviso and ID are put as ints, as in the tap intent that GCMServiceTest checks.
        Intent aviso = new Intent().putExtra("Aviso", 3).putExtra("ID", 77);
        // With no stored login Splash goes to Login. The token left in Utils.Token must equal the
        // InstanceID token for GCM and must not be empty.
        assertEquals(Login.class.getName(), proxima(abrir(Splash.class, aviso)).getComponent().getClassName());
        assertEquals(InstanceID.getInstance(app).getToken(app.getPackageName(), "GCM"), Utils.Token);
        assertFalse(Utils.Token.isEmpty());

        logar(EMAIL, SENHA);
        UsuarioRepositorio.setUsuarioLogado2(null); // only the stored copy is left, as after a restart
        // From the stored login alone, Splash goes to Mapa and forwards Aviso 3 and ID 77.
        Intent mapa = proxima(abrir(Splash.class, aviso));
        assertEquals(Mapa.class.getName(), mapa.getComponent().getClassName());
        assertEquals(3, mapa.getIntExtra("Aviso", 0));
        assertEquals(77, mapa.getIntExtra("ID", 0));
    }

    @Test
    public void loginPorEmailAbreOMapa() {
        Login login = abrir(Login.class);
        // The test account fills the form and logs in as user 20.
        tocar(login, "Usar conta de teste");
        tocar(login, "Entrar");
        assertEquals(Mapa.class.getName(), proxima(login).getComponent().getClassName());
        esperar(login::isFinishing); // Back from Mapa does not come here
        assertEquals(20, UsuarioRepositorio.loadUsuarioLogado().getID());
    }

    @Test
    public void loginRecusaCamposVaziosESenhaErrada() {
        Login login = abrir(Login.class);
        tocar(login, "Entrar");
        // The e-mail is checked before the password, so each tap shows only one message.
        assertEquals("Você deve informar o seu email!", mensagemDoDialogo());
        escrever(login, R.id.login_email, EMAIL);
        tocar(login, "Entrar");
        assertEquals("Você deve informar a sua senha!", mensagemDoDialogo());

        escrever(login, R.id.login_senha, "SENHA_ERRADA");
        tocar(login, "Entrar");
        // The wrong password is refused only once the server answers, hence esperar; afterwards no
        // screen has started and no login is stored.
        esperar(() -> "E-mail ou senha inválidos.".equals(mensagemDoDialogo()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(UsuarioRepositorio.loadUsuarioLogado());
    }

    @Test
    public void loginPeloFacebookCadastraQuemNaoTemContaELogaQuemTem() {
        Login login = abrir(Login.class);
        // With no account for the Facebook e-mail, Login starts Cadastrar prefilled with the
        // profile's name and e-mail.
        tocar(login, R.id.login_facebook);
        Intent cadastro = proxima(login);
        assertEquals(Cadastrar.class.getName(), cadastro.getComponent().getClassName());
        Cadastrar tela = abrir(Cadastrar.class, cadastro);
        assertEquals("Maria Facebook", texto(tela, R.id.cadastro_nome));
        assertEquals("maria.facebook@example.com", texto(tela, R.id.cadastro_email));

        // A client with the same e-mail is added, so the second Facebook login enters that account
        // and the server records the profile's ID on it.
        ServidorLince.Cliente maria = new ServidorLince.Cliente();
        maria.ID = 500;
        maria.Email = "maria.facebook@example.com";
        servidor.clientes.put(maria.ID, maria);
        esvaziar(login);
        tocar(login, R.id.login_facebook);
        assertEquals(Mapa.class.getName(), proxima(login).getComponent().getClassName());
        assertEquals(500, UsuarioRepositorio.loadUsuarioLogado().getID());
        assertEquals("1000000001", maria.FacebookID);
    }

    @Test
    public void cadastroDeUsuarioEVeiculoVoltaAoLoginQueEntra() {
        // The controller-built Login is kept so it can receive Cadastrar's result later.
        ActivityController<Login> controle = Robolectric.buildActivity(Login.class).setup();
        Login login = controle.get();
        tocar(login, "Cadastrar");
        Intent pedido = proxima(login);
        Cadastrar tela = abrir(Cadastrar.class, pedido);
        // Cadastrar's earlier started screens are dropped, so the Texto intents are the next ones
        // read.
        esvaziar(tela);

        tocar(tela, "Termos de Uso");
        Intent termos = proxima(tela);
        assertEquals(Texto.class.getName(), termos.getComponent().getClassName());
        // Tipo 1 is the terms of use and 3 is the privacy policy; textosPorTipo covers 2 as well.
        assertEquals(1, termos.getIntExtra("Tipo", 0));
        tocar(tela, "Política de Privacidade");
        assertEquals(3, proxima(tela).getIntExtra("Tipo", 0));

        escrever(tela, R.id.cadastro_nome, "Ana Nova");
        escrever(tela, R.id.cadastro_email, "ana.nova@exemplo.example");
        escrever(tela, R.id.cadastro_telefone, "(11) 3333-4444");
        escrever(tela, R.id.cadastro_senha, "SENHA_NOVA");
        escrever(tela, R.id.cadastro_senha2, "SENHA_NOVA");
        escrever(tela, R.id.veiculo_placa, "ANA-1234");
        // Row 1 is Carro, which the server stores as type 2.
        escolherTipo(tela, 1);
        assertEquals("Carro", texto(tela, R.id.veiculo_tipo));
        tocar(tela, "Cadastrar");
        esperar(tela::isFinishing);
        // Cadastrar finishes with RESULT_OK only after the server has both the new client and the
        // vehicle.
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        ServidorLince.Cliente ana = servidor.clientes.values().stream()
                .filter(c -> c.Email.equals("ana.nova@exemplo.example")).findFirst().get();
        assertTrue(servidor.veiculos.values().stream().anyMatch(v -> v.Placa.equals("ANA-1234") && v.Tipo == 2));

        // Feeding that result back to Login makes it log the new user in and start Mapa.
        shadowOf(login).receiveResult(pedido, Activity.RESULT_OK, null);
        assertEquals(Mapa.class.getName(), proxima(login).getComponent().getClassName());
        assertEquals(ana.ID, UsuarioRepositorio.loadUsuarioLogado().getID());
    }

    @Test
    public void cadastroRecusaCadaCampoEEmailUsado() {
        Cadastrar tela = abrir(Cadastrar.class);
        int antes = servidor.clientes.size();
        // Each refusal names the first failing field in form order, and filling it exposes the
        // next one; for example, 12345 is one character short of six.
        recusa(tela, "Cadastrar", "Você deve preencher o campo Nome");
        escrever(tela, R.id.cadastro_nome, "Ana Nova");
        recusa(tela, "Cadastrar", "Você deve preencher o campo Email");
        escrever(tela, R.id.cadastro_email, EMAIL);
        escrever(tela, R.id.cadastro_telefone, "(11) 3333-444");
        recusa(tela, "Cadastrar", "Você deve preencher o campo Telefone corretamente");
        escrever(tela, R.id.cadastro_telefone, "(11) 3333-4444");
        recusa(tela, "Cadastrar", "Você deve preencher o campo Senha");
        escrever(tela, R.id.cadastro_senha, "12345");
        recusa(tela, "Cadastrar", "O campo senha precisar ter no mínimo 6 caracteres");
        escrever(tela, R.id.cadastro_senha, "123456");
        // 123465 holds the same digits in a different order and still fails the match.
        escrever(tela, R.id.cadastro_senha2, "123465");
        recusa(tela, "Cadastrar", "As duas senhas informadas não conferem");
        escrever(tela, R.id.cadastro_senha2, "123456");
        recusa(tela, "Cadastrar", "Você deve preencher o campo Placa");
        // ANA1234 lacks the hyphen and fails the format, while ANA-1234 passes.
        escrever(tela, R.id.veiculo_placa, "ANA1234");
        recusa(tela, "Cadastrar", "Você deve preencher o campo Placa corretamente");
        escrever(tela, R.id.veiculo_placa, "ANA-1234");
        recusa(tela, "Cadastrar", "Você deve preencher o campo Tipo do veículo");
        // None of the refusals created a client on the server.
        assertEquals(antes, servidor.clientes.size());

        // All fields now pass, but EMAIL already belongs to a client, so the server refuses and
        // nothing is added.
        escolherTipo(tela, 0);
        tocar(tela, "Cadastrar");
        esperarToast("Este e-mail já está cadastrado.");
        assertFalse(tela.isFinishing());
        assertEquals(antes, servidor.clientes.size());
    }

    @Test
    public void textosPorTipo() {
        int[] strings = {R.string.termo, R.string.termo_ofertantes, R.string.politica};
        String[] titulos = {"Termos de Uso", "Termos de Uso", "Política de Privacidade"};
        // Types 1 to 3 index both arrays at tipo - 1, and each screen must show its title and its
        // HTML string as plain text.
        for (int tipo = 1; tipo <= 3; tipo++) {
            Texto tela = abrir(Texto.class, new Intent().putExtra("Tipo", tipo));
            assertEquals(titulos[tipo - 1], texto(tela, R.id.topo_titulo));
            String esperado = Html.fromHtml(app.getString(strings[tipo - 1])).toString();
            assertFalse(esperado.isEmpty());
            assertEquals(esperado, texto(tela, R.id.texto));
        }
        // Any other Tipo, 0 here, makes the screen finish at once.
        assertTrue(abrir(Texto.class, new Intent().putExtra("Tipo", 0)).isFinishing());
    }

    @Test
    public void esqueciSenhaRecusaEmailDesconhecidoEEnviaAoConhecido() {
        Login login = abrir(Login.class);
        tocar(login, "Esqueci minha senha");
        EsqueciSenha tela = abrir(EsqueciSenha.class, proxima(login));
        escrever(tela, R.id.login_email, "ninguem@exemplo.example");
        tocar(tela, "Enviar");
        // An unknown e-mail is refused in a dialog after the server answers, and the screen stays
        // open.
        esperar(() -> "E-mail não encontrado.".equals(mensagemDoDialogo()));
        assertFalse(tela.isFinishing());

        escrever(tela, R.id.login_email, EMAIL);
        tocar(tela, "Enviar");
        // A known e-mail gets a confirmation toast, and then the screen closes.
        esperarToast("Enviamos as instruções para o seu e-mail.");
        esperar(tela::isFinishing);
    }

    /** Drops the screens started so far (Dexter's permission screen, an earlier answer). */
    private static void esvaziar(Activity tela) {
        while (shadowOf(tela).getNextStartedActivity() != null) ;
    }

    /** Opens the type picker from the type field and picks a row. */
    private static void escolherTipo(Cadastrar tela, int posicao) {
        tocar(tela, R.id.veiculo_tipo);
        // The picker is an AlertDialog whose view's first child is the ListView.
        ListView lista = (ListView) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        // The click passes a null view, with the position and id both set to the row index.
        lista.performItemClick(null, posicao, posicao);
        // idle runs what the click posted before the caller reads the type field.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
