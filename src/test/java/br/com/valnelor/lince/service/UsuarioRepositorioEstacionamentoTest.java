/*
 * One scenario runs the owner-side calls of UsuarioRepositorioEstacionamento, statically imported,
 * against the fake server, switching logins between the client and the garage owner. The client's
 * stays are created first, and the later owner calls act on their IDs, so the steps must keep this
 * order. The server clock is then moved forward so the paid stay owes more than was paid.
 * estacionado and recusa unwrap a Resposta, either failing with the server's message or checking a
 * refusal text.
 */
package br.com.valnelor.lince.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Clock;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

import br.com.valnelor.lince.TesteBase;
import br.com.valnelor.lince.model.Resposta;

import static br.com.valnelor.lince.service.UsuarioRepositorioEstacionamento.*;

public class UsuarioRepositorioEstacionamentoTest extends TesteBase {

    @Test
    public void chamadasDoDonoDevolvemARespostaDoServidor() throws Exception {
        // the client parks his moto at the owner's spot 1 and pays its first minutes, and asks for garage 10
        logar(EMAIL, SENHA);
        // Client 20 is given a balance before parking, so the immediate pagar can succeed.
        servidor.clientes.get(20).Saldo = 50;
        int estadia = estacionado(IniciarEstacionamento("1", "31")).getInt("ID");
        String codigo = estacionado(UsuarioRepositorio.pagar(estadia)).getString("CodigoPagamento");
        int pedido = estacionado(IniciarEstacionamento("10", "30")).getInt("ID");

        logar(EMAIL_DONO, SENHA_DONO);
        // Nothing waits for the owner until iniciarConversa is called on the request; after that,
        // it is the first waiting entry.
        assertEquals(0, aguardando().getDataArr().length());
        iniciarConversa(pedido);
        assertEquals(pedido, aguardando().getDataArr().getJSONObject(0).getInt("ID"));
        assertEquals(4, estacionado(cancelarGaragem(pedido)).getInt("Status"));

        // two hours later the stay owes more than was paid: only a forced end closes it
        servidor.relogio = Clock.offset(Clock.systemDefaultZone(), Duration.ofHours(2));
        // Without the second argument the end is refused with the pending-payment message; with
        // true, the stay ends with status 3.
        recusa("Esta estadia tem pagamento pendente.", Finalizar(codigo));
        assertEquals(3, estacionado(Finalizar(codigo, true)).getInt("Status"));
        assertEquals(estadia, meusRecibos().getDataArr().getJSONObject(0).getInt("ID"));
        JSONObject repasse = meusRepasses().getDataArr().getJSONObject(0);
        assertEquals(estadia, repasse.getInt("ID"));
        // The transfer for the stay must be exactly 2, with zero tolerance.
        assertEquals(2, repasse.getDouble("Valor"), 0);
        assertTrue(avaliar(estadia, 4f, "Cliente pontual").isSuccess());
        assertEquals(4, meusRecibos().getDataArr().getJSONObject(0).getDouble("AvaliacaoCliente"), 0);

        logar(EMAIL, SENHA);
        int outro = estacionado(IniciarEstacionamento("10", "30")).getInt("ID");
        logar(EMAIL_DONO, SENHA_DONO);
        // situacaoEstacionado sets the new stay's status to the given value, 2 here, and the
        // answer echoes it.
        assertEquals(2, estacionado(situacaoEstacionado(outro, 2)).getInt("Status"));
    }

    private static JSONObject estacionado(Resposta res) throws Exception {
        // The server's message becomes the assertion text, so a refused call reports why it
        // failed.
        assertTrue(res.getResponseMessage(), res.isSuccess());
        return res.getDataObj().getJSONObject("Estacionado");
    }

    private static void recusa(String mensagem, Resposta res) {
        assertFalse(res.isSuccess());
        assertEquals(mensagem, res.getResponseMessage());
    }
}
