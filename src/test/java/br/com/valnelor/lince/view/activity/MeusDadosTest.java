/*
 * Drives the MeusDados screen against the stub server after signing in as the test user, whose
 * record is client 20 in servidor.clientes. Both tests start from abrirCarregado, which waits
 * until the screen has filled its fields from the server. The first test runs the happy path in
 * order: saving changes the server record, changing the password makes the new one sign in, and
 * confirming removal deletes the client and returns to Login. The second checks each refusal and
 * that none of them changes the record or the password.
 */
package br.com.valnelor.lince.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.TesteBase;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.util.Utils;
import stubserver.ServidorLince;

/** My data (load, edit, change password, remove the account) and its refusals. */
public class MeusDadosTest extends TesteBase {

    /**
     * Signs in, opens the screen and waits for the name to arrive; the e-mail and phone are only
     * checked after that, so they are read once the fields are filled.
     */
    private MeusDados abrirCarregado() throws Exception {
        logar(EMAIL, SENHA);
        MeusDados tela = abrir(MeusDados.class);
        esperar(() -> texto(tela, R.id.cadastro_nome).equals("Usuário Teste"));
        assertEquals(EMAIL, texto(tela, R.id.cadastro_email));
        assertEquals("(11) 98888-0020", texto(tela, R.id.cadastro_telefone));
        return tela;
    }

    @Test
    public void meusDadosEditaAlteraSenhaERemoveAConta() throws Exception {
        MeusDados tela = abrirCarregado();
        // Keeps the server's own record object, so later asserts see what the app sent to the
        // server, not what the screen shows.
        ServidorLince.Cliente eu = servidor.clientes.get(20);
        escrever(tela, R.id.cadastro_nome, "Usuário Renomeado");
        escrever(tela, R.id.cadastro_telefone, "(11) 3333-4444");
        tocar(tela, "Salvar dados");
        // The test waits for the success toast before checking the record, since the save reaches
        // the server asynchronously.
        esperarToast("Dados salvos com sucesso!");
        assertEquals("Usuário Renomeado", eu.Nome);
        assertEquals("(11) 3333-4444", eu.Telefone);

        escrever(tela, R.id.cadastro_senhaatual, SENHA);
        escrever(tela, R.id.cadastro_senha, "SENHA_NOVA");
        escrever(tela, R.id.cadastro_senha2, "SENHA_NOVA");
        tocar(tela, "Alterar senha");
        esperarToast("Senha alterada com sucesso!");
        // A successful change clears the current-password and confirmation fields; the proof that
        // it worked is that signing in with the new password succeeds.
        assertEquals("", texto(tela, R.id.cadastro_senhaatual));
        assertEquals("", texto(tela, R.id.cadastro_senha2));
        assertTrue(UsuarioRepositorio.Logar(EMAIL, "SENHA_NOVA", Utils.Token).isSuccess());

        tocar(tela, "Remover minha conta");
        assertEquals("Deseja realmente remover sua conta? Esta é uma ação irreversível!", mensagemDoDialogo());
        // Confirming with the dialog's positive button makes the app start Login and finish this
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Login.class.getName(), proxima(tela).getComponent().getClassName());
        esperar(tela::isFinishing);
        // Removal deletes client 20 on the server and leaves no signed-in user stored locally.
        assertFalse(servidor.clientes.containsKey(20));
        assertNull(UsuarioRepositorio.loadUsuarioLogado());
    }

    @Test
    public void meusDadosRecusaCamposSenhasDiferentesEmailUsadoESenhaAtualErrada() throws Exception {
        MeusDados tela = abrirCarregado();
        ServidorLince.Cliente eu = servidor.clientes.get(20);
        // Empty or malformed fields are refused by the screen: "(11) 3333-444" is one digit short
        // of "(11) 3333-4444", which is accepted later.
        escrever(tela, R.id.cadastro_nome, "");
        recusa(tela, "Salvar dados", "Você deve preencher o campo Nome");
        escrever(tela, R.id.cadastro_nome, "Outro Nome");
        escrever(tela, R.id.cadastro_email, "");
        recusa(tela, "Salvar dados", "Você deve preencher o campo Email");
        // Once the fields pass, the server refuses EMAIL_DONO as already registered, so the record
        // keeps EMAIL.
        escrever(tela, R.id.cadastro_email, EMAIL_DONO);
        escrever(tela, R.id.cadastro_telefone, "(11) 3333-444");
        recusa(tela, "Salvar dados", "Você deve preencher o campo Telefone corretamente");
        assertEquals("Usuário Teste", eu.Nome);
        escrever(tela, R.id.cadastro_telefone, "(11) 3333-4444");
        tocar(tela, "Salvar dados");
        esperarToast("Este e-mail já está cadastrado.");
        assertEquals(EMAIL, eu.Email);

        escrever(tela, R.id.cadastro_senhaatual, SENHA);
        escrever(tela, R.id.cadastro_senha, "SENHA_NOVA");
        escrever(tela, R.id.cadastro_senha2, "SENHA_OUTRA");
        tocar(tela, "Alterar senha");
        // The mismatch is caught on the screen, so the toast is read at once rather than awaited.
        assertEquals("As duas senhas informadas não conferem!", ShadowToast.getTextOfLatestToast());
        escrever(tela, R.id.cadastro_senhaatual, "SENHA_ERRADA");
        escrever(tela, R.id.cadastro_senha2, "SENHA_NOVA");
        tocar(tela, "Alterar senha");
        esperarToast("A senha atual não confere.");
        // A wrong current password is refused, the typed field is left as it was, and the old
        // password still signs in.
        assertEquals("SENHA_ERRADA", texto(tela, R.id.cadastro_senhaatual));
        assertTrue(UsuarioRepositorio.Logar(EMAIL, SENHA, Utils.Token).isSuccess());
    }
}
