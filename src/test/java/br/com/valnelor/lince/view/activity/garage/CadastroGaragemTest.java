/*
 * Exercises the garage registration, which passes through four screens: address, parking details,
 * photos and bank. The first test carries one registration from CEP to bank, opening each screen
 * with the intent the previous one started (proxima), then checks the garage and owner record that
 * the stub server stored. Each of the other tests opens a single screen and checks its refusals;
 * two of them first seed UsuarioRepositorioEstacionamento.UsuarioCadastro with a new registration.
 * The helpers drive pickers and dialogs through Robolectric shadows and idle the main looper so
 * that callbacks have run before the next assert, and foto answers the gallery or camera request
 * with a real PNG file.
 */
package br.com.valnelor.lince.view.activity.garage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.TesteBase;
import br.com.valnelor.lince.model.UsuarioGaragem;
import br.com.valnelor.lince.service.UsuarioRepositorioEstacionamento;
import br.com.valnelor.lince.view.activity.Mapa;
import br.com.valnelor.lince.view.activity.Texto;
import stubserver.ServidorLince;

public class CadastroGaragemTest extends TesteBase {

    /** FileProvider keeps each authority's roots in a static cache, and each test has its own files dir. */
    @Before
    public void semRaizesGuardadas() throws Exception {
        // setAccessible is needed to reach the static cache; clearing it keeps roots cached in an
        // earlier test from resolving paths against that test's files dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void cadastroDoCepAoBancoCriaAGaragemComAsFotos() throws Exception {
        // The test signs in because the stored garage and the CPF end up under the signed-in
        // user's ID, 20.
        logar(EMAIL, SENHA);
        CadastroEndereco endereco = abrir(CadastroEndereco.class);
        tocar(endereco, R.id.cadastro_estado);
        escolher("SP");
        assertEquals("SP", texto(endereco, R.id.cadastro_estado));
        // The lookup fills street, district and city asynchronously, so the test waits on the
        // street before reading the others.
        cep(endereco, "01310-100");
        esperar(() -> texto(endereco, R.id.cadastro_endereco).equals("Avenida Paulista"));
        assertEquals("Bela Vista", texto(endereco, R.id.cadastro_bairro));
        assertEquals("São Paulo", texto(endereco, R.id.cadastro_cidade));
        escrever(endereco, R.id.cadastro_numero, "1000");
        tocar(endereco, "Localizar no mapa");
        // The geocoder places this address at latitude -23.5614, which reappears in the stored
        // garage.
        esperar(() -> endereco.meuLocal.getPosition().latitude == -23.5614);
        tocar(endereco, "Continuar");

        CadastroEstacionamento vaga = abrir(CadastroEstacionamento.class, proxima(endereco));
        // Fields are masked as they are typed: eleven digits become "123.456.789-09", and "35000"
        // becomes "350,00", so the value is entered in cents.
        escrever(vaga, R.id.cadastro_cpf, "12345678909");
        assertEquals("123.456.789-09", texto(vaga, R.id.cadastro_cpf));
        escrever(vaga, R.id.cadastro_valor_mensal, "35000");
        assertEquals("350,00", texto(vaga, R.id.cadastro_valor_mensal));
        hora(vaga, R.id.cadastro_horario_de, 7, 5);
        hora(vaga, R.id.cadastro_horario_ate, 19, 0);
        assertEquals("07:05", texto(vaga, R.id.cadastro_horario_de));
        // Picker indices 0 and 4 are stored as Segunda-feira and Sexta-feira, as the final assert
        // shows.
        dia(vaga, R.id.cadastro_dias_de, 0);
        dia(vaga, R.id.cadastro_dias_ate, 4);
        tocar(vaga, "Continuar");

        CadastroFotos fotos = abrir(CadastroFotos.class, proxima(vaga));
        // Four pictures alternate gallery (even i) and camera (odd i); removing the first
        // thumbnail leaves three, the fewest the photo screen accepts.
        for (int i = 0; i < 4; i++) foto(fotos, i % 2 == 1);
        ViewGroup miniaturas = fotos.findViewById(R.id.selected_photos_container);
        assertEquals(4, miniaturas.getChildCount());
        miniaturas.getChildAt(0).findViewById(R.id.botao_excluir_imagem).performClick();
        assertEquals(3, miniaturas.getChildCount());
        tocar(fotos, "Continuar");

        CadastroBanco banco = abrir(CadastroBanco.class, proxima(fotos));
        // Both links open Texto, told apart by the Tipo extra: 2 for link_termo and 3 for
        // link_politica.
        tocar(banco, R.id.link_termo);
        Intent termos = proxima(banco);
        assertEquals(Texto.class.getName(), termos.getComponent().getClassName());
        assertEquals(2, termos.getIntExtra("Tipo", 0));
        tocar(banco, R.id.link_politica);
        assertEquals(3, proxima(banco).getIntExtra("Tipo", 0));
        tocar(banco, R.id.cadastro_banco);
        escolher("237 - Bradesco");
        escrever(banco, R.id.cadastro_agencia, "0001");
        escrever(banco, R.id.cadastro_conta, "12345-6");
        tocar(banco, "Concluir cadastro");
        // Finishing goes to Mapa; the stored garage counts the 3 photos left after the removal.
        assertEquals(Mapa.class.getName(), proxima(banco).getComponent().getClassName());

        // a garage's ID is its owner's
        ServidorLince.Vaga g = servidor.estacionamentos.get(20);
        // Joins the stored fields into one line so a single assert covers them: the latitude comes
        // from the map step and 350.0 from the masked "350,00".
        assertEquals("Avenida Paulista 1000 SP -23.5614 350.0 07:05 19:00 Segunda-feira Sexta-feira 3 fotos",
                String.join(" ", g.Endereco, g.Numero, g.Estado, "" + g.Latitude, "" + g.ValorGaragem, g.Horario_De,
                        g.Horario_Ate, g.DiaDe, g.DiaAte, g.PossuiFoto + " fotos"));
        assertEquals("123.456.789-09", servidor.clientes.get(20).Documento);
        // The CPF typed on the parking screen also reaches the owner's client record, which gets
        // TipoEstacionamento 2.
        assertEquals(2, servidor.clientes.get(20).TipoEstacionamento);
    }

    @Test
    public void enderecoRecusaCampoVazioCepEEnderecoDesconhecidos() {
        CadastroEndereco tela = abrir(CadastroEndereco.class);
        int[] campos = {R.id.cadastro_cep, R.id.cadastro_endereco, R.id.cadastro_bairro, R.id.cadastro_cidade, R.id.cadastro_estado};
        String[] nomes = {"CEP", "Logradouro", "Bairro", "Cidade", "Estado"};
        // Every field is filled with "X" first and then blanked one at a time, so each refusal
        // names exactly that field.
        for (int campo : campos) escrever(tela, campo, "X");
        for (int i = 0; i < campos.length; i++) {
            escrever(tela, campos[i], "");
            recusa(tela, "Você deve preencher o campo " + nomes[i]);
            escrever(tela, campos[i], "X");
        }
        // the geocoder finds nothing in "X 10  X - X/X": the marker stays where it was
        escrever(tela, R.id.cadastro_numero, "10");
        tocar(tela, "Localizar no mapa");
        esperarToast("Endereço inválido!");
        // A failed geocode leaves the marker at its starting latitude, -17.056785.
        assertEquals(-17.056785, tela.meuLocal.getPosition().latitude, 0);
        // An unknown CEP shows the toast and keeps the street already typed; the toast is matched
        // by prefix, so text may follow it.
        cep(tela, "99999-999");
        esperar(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("CEP não encontrado!"));
        assertEquals("X", texto(tela, R.id.cadastro_endereco));
        // No refusal may start the next screen.
        assertNull(shadowOf(tela).getNextStartedActivity());
    }

    @Test
    public void estacionamentoRecusaCpfValorHorarioEDias() {
        // The screen writes into the registration in progress, so a fresh UsuarioGaragem is
        // seeded; at the end its Documento holds the masked CPF.
        UsuarioRepositorioEstacionamento.UsuarioCadastro = new UsuarioGaragem();
        CadastroEstacionamento tela = abrir(CadastroEstacionamento.class);
        recusa(tela, "Você deve preencher o campo CPF corretamente");
        escrever(tela, R.id.cadastro_cpf, "12345678900");
        // "12345678900" has eleven digits and is still refused, while "12345678909" passes.
        recusa(tela, "Você deve preencher o campo CPF corretamente");
        escrever(tela, R.id.cadastro_cpf, "12345678909");
        escrever(tela, R.id.cadastro_valor_mensal, "0");
        recusa(tela, "Você deve informar o valor para o aluguel de sua garagem!");
        escrever(tela, R.id.cadastro_valor_mensal, "25000");
        // Times and days are typed straight into the fields here rather than through the pickers;
        // filling only the start of each pair is still refused.
        escrever(tela, R.id.cadastro_horario_de, "08:00");
        recusa(tela, "Você deve informar o horário em que a garagem está liberada!");
        escrever(tela, R.id.cadastro_horario_ate, "18:00");
        escrever(tela, R.id.cadastro_dias_de, "Segunda-feira");
        recusa(tela, "Você deve informar os dias em que a garagem está liberada!");
        escrever(tela, R.id.cadastro_dias_ate, "Sexta-feira");
        tocar(tela, "Continuar");
        assertEquals(CadastroFotos.class.getName(), proxima(tela).getComponent().getClassName());
        assertEquals("123.456.789-09", UsuarioRepositorioEstacionamento.UsuarioCadastro.Documento);
    }

    @Test
    public void fotosPedemDeTresACinco() throws Exception {
        UsuarioRepositorioEstacionamento.UsuarioCadastro = new UsuarioGaragem();
        CadastroFotos tela = abrir(CadastroFotos.class);
        foto(tela, false);
        foto(tela, true);
        // Two photos are refused; three more bring the total to five, and both add buttons are
        // hidden.
        recusa(tela, "Você deve enviar no mínimo 3 fotos do local!");
        for (int i = 0; i < 3; i++) foto(tela, false);
        assertEquals(View.GONE, tela.findViewById(R.id.botao_galeria).getVisibility());
        assertEquals(View.GONE, tela.findViewById(R.id.botao_camera).getVisibility());
        // Even while hidden, a tap on the camera button is refused with a toast and starts no
        // request.
        tocar(tela, R.id.botao_camera);
        assertEquals("Você já selecionou 5 fotos!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tela).getNextStartedActivityForResult());
        ViewGroup miniaturas = tela.findViewById(R.id.selected_photos_container);
        // Removing one of the five thumbnails shows the camera button again.
        miniaturas.getChildAt(4).findViewById(R.id.botao_excluir_imagem).performClick();
        assertEquals(View.VISIBLE, tela.findViewById(R.id.botao_camera).getVisibility());
    }

    /** The field checks here also assert that no next screen was started. */
    private static void recusa(Activity tela, String mensagem) {
        // Taps Continuar through the base helper and, in addition, asserts that no next screen was
        // started.
        recusa(tela, "Continuar", mensagem);
        assertNull(shadowOf(tela).getNextStartedActivity());
    }

    /** Picks an entry of the list in the latest dialog (the state and bank pickers). */
    private static void escolher(String item) {
        // Finds the dialog's ListView by walking its view tree and clicks each entry whose text
        // equals item; a missing item clicks nothing. Idling the looper lets the click's handler
        // run.
        ListView lista = (ListView) achar(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), v -> v instanceof ListView);
        for (int i = 0; i < lista.getCount(); i++) {
            if (lista.getItemAtPosition(i).toString().equals(item)) lista.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the CEP and leaves the field, which starts the lookup. */
    private static void cep(Activity tela, String cep) {
        // The lookup starts when focus leaves the CEP field, so the field gets focus before typing
        // and the number field takes it afterward.
        tela.findViewById(R.id.cadastro_cep).requestFocus();
        escrever(tela, R.id.cadastro_cep, cep);
        tela.findViewById(R.id.cadastro_numero).requestFocus();
    }

    private static void hora(Activity tela, int campo, int hora, int minuto) {
        tocar(tela, campo);
        // Sets the time on the latest TimePickerDialog and confirms; idling lets the dialog's
        // callback fill the field before the test reads it.
        TimePickerDialog dialogo = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialogo.updateTime(hora, minuto);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void dia(Activity tela, int campo, int indice) {
        tocar(tela, campo);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialogo.findViewById(R.id.numberPicker1)).setValue(indice);
        dialogo.findViewById(R.id.button1).performClick();
    }

    /** Answers the chooser's request: as the gallery with a picture in the app's files dir, or as the camera
     * writing it to the file that the request's Uri names. */
    private void foto(CadastroFotos tela, boolean camera) throws Exception {
        tocar(tela, camera ? R.id.botao_camera : R.id.botao_galeria);
        shadowOf(tela).getNextStartedActivity(); // in the started list as well: taken off so that proxima sees the next screen
        ShadowActivity.IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
        // The camera request must use code 294 and the gallery request 291.
        assertEquals(camera ? 294 : 291, pedido.requestCode);
        Uri saida = pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to the file the output Uri names, in imagechooser under the files dir
        // with the Uri's last segment as its name; the gallery gets a new temp PNG whose Uri is
        // returned as data.
        File arquivo = camera ? new File(new File(app.getFilesDir(), "imagechooser"), saida.getLastPathSegment())
                : File.createTempFile("galeria", ".png", app.getFilesDir());
        // An 80x60 RGB PNG gives the screen a real image to decode.
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", arquivo);
        // The camera's result carries no data, because the picture is already in the output file.
        shadowOf(tela).receiveResult(pedido.intent, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(arquivo)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
