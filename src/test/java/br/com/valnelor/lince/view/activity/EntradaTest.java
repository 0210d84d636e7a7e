package br.com.valnelor.lince.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.TesteBase;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.util.Utils;
import stubserver.ServidorLince;

/** J1 to J6: start, login (e-mail and Facebook), sign-up, texts, forgot password; and their refusals. */
public class EntradaTest extends TesteBase {

    @Test
    public void splashVaiAoLoginSemUsuarioEAoMapaComUsuarioGuardado() throws Exception {
        Intent aviso = new Intent().putExtra("Aviso", 3).putExtra("ID", 77);
        assertEquals(Login.class.getName(), proxima(abrir(Splash.class, aviso)).getComponent().getClassName());
        assertEquals(InstanceID.getInstance(app).getToken(app.getPackageName(), "GCM"), Utils.Token);
        assertFalse(Utils.Token.isEmpty());

        logar(EMAIL, SENHA);
        UsuarioRepositorio.setUsuarioLogado2(null); // only the stored copy is left, as after a restart
        Intent mapa = proxima(abrir(Splash.class, aviso));
        assertEquals(Mapa.class.getName(), mapa.getComponent().getClassName());
        assertEquals(3, mapa.getIntExtra("Aviso", 0));
        assertEquals(77, mapa.getIntExtra("ID", 0));
    }

    @Test
    public void loginPorEmailAbreOMapa() {
        Login login = abrir(Login.class);
        clicar(login, "Usar conta de teste");
        clicar(login, "Entrar");
        assertEquals(Mapa.class.getName(), proxima(login).getComponent().getClassName());
        esperar(login::isFinishing); // Back from Mapa does not come here
        assertEquals(20, UsuarioRepositorio.loadUsuarioLogado().getID());
    }

    @Test
    public void loginRecusaCamposVaziosESenhaErrada() {
        Login login = abrir(Login.class);
        clicar(login, "Entrar");
        assertEquals("Você deve informar o seu email!", dialogo());
        escrever(login, R.id.login_email, EMAIL);
        clicar(login, "Entrar");
        assertEquals("Você deve informar a sua senha!", dialogo());

        escrever(login, R.id.login_senha, "SENHA_ERRADA");
        clicar(login, "Entrar");
        esperar(() -> "E-mail ou senha inválidos.".equals(dialogo()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(UsuarioRepositorio.loadUsuarioLogado());
    }

    @Test
    public void loginPeloFacebookCadastraQuemNaoTemContaELogaQuemTem() {
        Login login = abrir(Login.class);
        tocar(login, R.id.login_facebook);
        Intent cadastro = proxima(login);
        assertEquals(Cadastrar.class.getName(), cadastro.getComponent().getClassName());
        Cadastrar tela = abrir(Cadastrar.class, cadastro);
        assertEquals("Maria Facebook", texto(tela, R.id.cadastro_nome));
        assertEquals("maria.facebook@example.com", texto(tela, R.id.cadastro_email));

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
        ActivityController<Login> controle = Robolectric.buildActivity(Login.class).setup();
        Login login = controle.get();
        clicar(login, "Cadastrar");
        Intent pedido = proxima(login);
        Cadastrar tela = abrir(Cadastrar.class, pedido);
        esvaziar(tela);

        clicar(tela, "Termos de Uso");
        Intent termos = proxima(tela);
        assertEquals(Texto.class.getName(), termos.getComponent().getClassName());
        assertEquals(1, termos.getIntExtra("Tipo", 0));
        clicar(tela, "Política de Privacidade");
        assertEquals(3, proxima(tela).getIntExtra("Tipo", 0));

        escrever(tela, R.id.cadastro_nome, "Ana Nova");
        escrever(tela, R.id.cadastro_email, "ana.nova@exemplo.example");
        escrever(tela, R.id.cadastro_telefone, "(11) 3333-4444");
        escrever(tela, R.id.cadastro_senha, "SENHA_NOVA");
        escrever(tela, R.id.cadastro_senha2, "SENHA_NOVA");
        escrever(tela, R.id.veiculo_placa, "ANA-1234");
        escolherTipo(tela, 1);
        assertEquals("Carro", texto(tela, R.id.veiculo_tipo));
        clicar(tela, "Cadastrar");
        esperar(tela::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        ServidorLince.Cliente ana = servidor.clientes.values().stream()
                .filter(c -> c.Email.equals("ana.nova@exemplo.example")).findFirst().get();
        assertTrue(servidor.veiculos.values().stream().anyMatch(v -> v.Placa.equals("ANA-1234") && v.Tipo == 2));

        shadowOf(login).receiveResult(pedido, Activity.RESULT_OK, null);
        assertEquals(Mapa.class.getName(), proxima(login).getComponent().getClassName());
        assertEquals(ana.ID, UsuarioRepositorio.loadUsuarioLogado().getID());
    }

    @Test
    public void cadastroRecusaCadaCampoEEmailUsado() {
        Cadastrar tela = abrir(Cadastrar.class);
        int antes = servidor.clientes.size();
        recusa(tela, "Você deve preencher o campo Nome");
        escrever(tela, R.id.cadastro_nome, "Ana Nova");
        recusa(tela, "Você deve preencher o campo Email");
        escrever(tela, R.id.cadastro_email, EMAIL);
        escrever(tela, R.id.cadastro_telefone, "(11) 3333-444");
        recusa(tela, "Você deve preencher o campo Telefone corretamente");
        escrever(tela, R.id.cadastro_telefone, "(11) 3333-4444");
        recusa(tela, "Você deve preencher o campo Senha");
        escrever(tela, R.id.cadastro_senha, "12345");
        recusa(tela, "O campo senha precisar ter no mínimo 6 caracteres");
        escrever(tela, R.id.cadastro_senha, "123456");
        escrever(tela, R.id.cadastro_senha2, "123465");
        recusa(tela, "As duas senhas informadas não conferem");
        escrever(tela, R.id.cadastro_senha2, "123456");
        recusa(tela, "Você deve preencher o campo Placa");
        escrever(tela, R.id.veiculo_placa, "ANA1234");
        recusa(tela, "Você deve preencher o campo Placa corretamente");
        escrever(tela, R.id.veiculo_placa, "ANA-1234");
        recusa(tela, "Você deve preencher o campo Tipo do veículo");
        assertEquals(antes, servidor.clientes.size());

        escolherTipo(tela, 0);
        clicar(tela, "Cadastrar");
        esperar(() -> "Este e-mail já está cadastrado.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(tela.isFinishing());
        assertEquals(antes, servidor.clientes.size());
    }

    @Test
    public void textosPorTipo() {
        int[] strings = {R.string.termo, R.string.termo_ofertantes, R.string.politica};
        String[] titulos = {"Termos de Uso", "Termos de Uso", "Política de Privacidade"};
        for (int tipo = 1; tipo <= 3; tipo++) {
            Texto tela = abrir(Texto.class, new Intent().putExtra("Tipo", tipo));
            assertEquals(titulos[tipo - 1], texto(tela, R.id.topo_titulo));
            String esperado = Html.fromHtml(app.getString(strings[tipo - 1])).toString();
            assertFalse(esperado.isEmpty());
            assertEquals(esperado, texto(tela, R.id.texto));
        }
        assertTrue(abrir(Texto.class, new Intent().putExtra("Tipo", 0)).isFinishing());
    }

    @Test
    public void esqueciSenhaRecusaEmailDesconhecidoEEnviaAoConhecido() {
        Login login = abrir(Login.class);
        clicar(login, "Esqueci minha senha");
        EsqueciSenha tela = abrir(EsqueciSenha.class, proxima(login));
        escrever(tela, R.id.login_email, "ninguem@exemplo.example");
        clicar(tela, "Enviar");
        esperar(() -> "E-mail não encontrado.".equals(dialogo()));
        assertFalse(tela.isFinishing());

        escrever(tela, R.id.login_email, EMAIL);
        clicar(tela, "Enviar");
        esperar(() -> "Enviamos as instruções para o seu e-mail.".equals(ShadowToast.getTextOfLatestToast()));
        esperar(tela::isFinishing);
    }

    // ---- shared with MeusDadosTest ----

    /** Taps the clickable view showing that text, as the user does: its android:onClick runs. */
    static void clicar(Activity tela, String texto) {
        ArrayList<View> vistas = new ArrayList<>();
        tela.getWindow().getDecorView().findViewsWithText(vistas, texto, View.FIND_VIEWS_WITH_TEXT);
        for (View v : vistas) {
            if (v.hasOnClickListeners() && ((TextView) v).getText().toString().equals(texto)) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no view to tap shows " + texto);
    }

    static void escrever(Activity tela, int id, String texto) {
        ((EditText) tela.findViewById(id)).setText(texto);
    }

    static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog (Utils.Erro, or a confirmation). */
    static String dialogo() {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        return dialogo == null ? null : String.valueOf(shadowOf(dialogo).getMessage());
    }

    /** Drops the screens started so far (Dexter's permission screen, an earlier answer). */
    static void esvaziar(Activity tela) {
        while (shadowOf(tela).getNextStartedActivity() != null) ;
    }

    private static void recusa(Activity tela, String mensagem) {
        clicar(tela, "Cadastrar");
        assertEquals(mensagem, ShadowToast.getTextOfLatestToast());
    }

    /** Opens the type picker from the type field and picks a row. */
    private static void escolherTipo(Cadastrar tela, int posicao) {
        tocar(tela, R.id.veiculo_tipo);
        ListView lista = (ListView) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        lista.performItemClick(null, posicao, posicao);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
