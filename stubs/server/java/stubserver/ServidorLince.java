// Stand-in for the Lince API, the CEP lookup and the geocoder, which can't be had here: one small HTTP
// server (JDK com.sun.net.httpserver + Gson) with its state in memory, fresh from seed.json at each start.
// Contract: API.md (read off UsuarioRepositorio and UsuarioRepositorioEstacionamento).
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ServidorLince {

    /** Card billing: null approves, otherwise the refusal message. */
    public interface Gateway { String cobrar(double valor, String cartao); }

    // The billing stand-in declines every card; no path or start option changes it, only test code may.
    public volatile Gateway gateway = (valor, cartao) -> "Cartão recusado pela operadora. Tente outro cartão.";
    // Tests shift it (Clock.offset) to see Tempo and Valor grow without waiting.
    public volatile Clock relogio = Clock.systemDefaultZone();

    static final double RAIO_KM = 10, SALDO_MINIMO = 10;

    public static class Cliente {
        public int ID, Tipo = 2, TipoEstacionamento, Status;
        public String Nome = "", Email = "", Telefone = "", Documento = "", FacebookID = "", FacebookToken = "";
        public double Saldo;
        public String Token = "", Bandeira = "", Cartao = ""; // the stored card
        transient String Senha = "", Banco = "", Agencia = "", Conta = "";
        transient Set<String> Dispositivos = new HashSet<>();
        transient List<Double> Notas = new ArrayList<>();
    }

    public static class Vaga {
        public int ID, TipoEstacionamento, Vagas = 1, PossuiFoto;
        public String Nome = "", Endereco = "", Numero = "", Complemento = "", Bairro = "", Cidade = "", Estado = "", CEP = "",
                Horario_De = "", Horario_Ate = "", DiaDe = "", DiaAte = "";
        public double Latitude, Longitude, Avaliacao, ValorGaragem;
        public boolean AceitaMoto, AceitaCarro, AceitaGrande;
        public Map<String, Double> ValorMoto, ValorCarro, ValorGrande;
        transient int Dono;
        transient List<String> Fotos = new ArrayList<>();
        transient List<Double> Notas = new ArrayList<>();
    }

    public static class Veiculo {
        public int ID, Tipo;
        public String Placa = "", Foto = "";
        transient int Dono;
    }

    public static class Estacionado {
        public int ID, Status, AceitoCliente, AceitoGaragem;
        public double ValorPago, ValorMulta;
        public String CodigoPagamento = "", Data = "";
        transient Cliente cliente;
        transient Vaga vaga;
        transient Veiculo veiculo;
        transient long inicio, fim; // ms; inicio 0 until the clock starts, fim 0 while open
    }

    static class Pagamento {
        int ID;
        double Valor;
        String Data;
        transient Cliente cliente;
    }

    static class Lugar { String nome; double lat, lng; }

    static class Semente {
        List<Cliente> clientes; List<Veiculo> veiculos; List<Vaga> estacionamentos; List<Lugar> lugares;
        Map<String, JsonObject> ceps;
    }

    /** A refusal: failure envelope with its code and data. */
    static class Falha extends RuntimeException {
        final int codigo; final JsonObject dados;
        Falha(int codigo, String msg, JsonObject dados) { super(msg); this.codigo = codigo; this.dados = dados; }
    }

    public final Map<Integer, Cliente> clientes = new LinkedHashMap<>();
    public final Map<Integer, Vaga> estacionamentos = new LinkedHashMap<>();
    public final Map<Integer, Veiculo> veiculos = new LinkedHashMap<>();
    public final Map<Integer, Estacionado> estacionados = new LinkedHashMap<>();
    final List<Pagamento> pagamentos = new ArrayList<>();
    final Map<String, Cliente> tokens = new HashMap<>();
    final Map<String, byte[]> fotos = new HashMap<>();
    static final Gson gson = new Gson(); // transient fields stay out of replies
    Semente semente;
    int proximo = 1000; // new IDs (one sequence: a garage's ID is its owner's ID), above the seed's
    HttpServer http;
    String base;

    public static ServidorLince iniciar(int porta) throws IOException {
        ServidorLince s = new ServidorLince();
        s.base = "http://127.0.0.1:" + porta + "/";
        // The seed reader keeps transient fields (passwords, owners, bank data).
        Gson leitor = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create();
        s.semente = leitor.fromJson(new InputStreamReader(ServidorLince.class.getResourceAsStream("/stubserver/seed.json"), UTF_8), Semente.class);
        for (Cliente c : s.semente.clientes) s.clientes.put(c.ID, c);
        for (Veiculo v : s.semente.veiculos) s.veiculos.put(v.ID, v);
        for (Vaga v : s.semente.estacionamentos) {
            s.estacionamentos.put(v.ID, v);
            for (int i = 0, fotos = v.PossuiFoto; i < fotos; i++) s.guardarFoto(v, png(new Color(40 * i + 60, 120, 200 - v.ID)));
        }
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        s.http.createContext("/", s::atender);
        s.http.start();
        return s;
    }

    public void parar() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("lince.porta", 8089);
        iniciar(porta);
        System.out.println("Servidor Lince (stand-in) em http://127.0.0.1:" + porta + "/");
    }

    static byte[] png(Color cor) throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, (x / 8 + y / 8) % 2 == 0 ? cor.getRGB() : -1);
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        ImageIO.write(img, "png", saida);
        return saida.toByteArray();
    }

    void guardarFoto(Vaga v, byte[] bytes) {
        String nome = "foto" + (proximo++) + ".png";
        fotos.put(nome, bytes);
        v.Fotos.add(nome);
        v.PossuiFoto = v.Fotos.size();
    }

    // ---- HTTP ----

    void atender(HttpExchange x) throws IOException {
        String caminho = x.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String tipo = "application/json; charset=utf-8";
        int status = 200;
        byte[] saida;
        try {
            Map<String, String> f = new HashMap<>();
            List<byte[]> arquivos = new ArrayList<>();
            lerForm(x.getRequestURI().getRawQuery(), f);
            byte[] corpo = x.getRequestBody().readAllBytes();
            String conteudo = x.getRequestHeaders().getFirst("Content-Type");
            if (conteudo != null && conteudo.startsWith("multipart/")) multipart(corpo, conteudo, f, arquivos);
            else lerForm(new String(corpo, UTF_8), f);

            String foto = caminho.replace("fotos/", "");
            if (caminho.startsWith("api/")) saida = bytes(chamar(x.getRequestMethod(), caminho.substring(4), f, arquivos, x.getRequestHeaders().getFirst("TokenLogado")));
            else if (caminho.matches("ws/[^/]+/json")) saida = bytes(cep(caminho.split("/")[1]));
            else if (caminho.equals("maps/api/geocode/json")) saida = bytes(geocoder(f.getOrDefault("address", "")));
            else if (fotos.containsKey(foto)) { saida = fotos.get(foto); tipo = "image/png"; }
            else throw new IllegalArgumentException("Não encontrado: " + caminho);
        } catch (Exception e) {
            status = 404;
            saida = bytes(obj("erro", String.valueOf(e.getMessage())));
        }
        x.getResponseHeaders().set("Content-Type", tipo);
        x.sendResponseHeaders(status, saida.length);
        x.getResponseBody().write(saida);
        x.close();
    }

    static byte[] bytes(JsonObject o) { return o.toString().getBytes(UTF_8); }

    static void lerForm(String s, Map<String, String> f) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String par : s.split("&")) {
            int i = par.indexOf('=');
            f.put(URLDecoder.decode(i < 0 ? par : par.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), "UTF-8"));
        }
    }

    /** multipart/form-data: text parts into f, file parts (Fotos[]) into arquivos. */
    static void multipart(byte[] corpo, String conteudo, Map<String, String> f, List<byte[]> arquivos) {
        String limite = "--" + conteudo.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // ISO-8859-1 maps each byte to one char, so file bytes survive the split.
        for (String parte : new String(corpo, ISO_8859_1).split(Pattern.quote(limite))) {
            int i = parte.indexOf("\r\n\r\n");
            Matcher nome = Pattern.compile("name=\"([^\"]*)\"").matcher(parte);
            if (i < 0 || !nome.find() || nome.start() > i) continue;
            byte[] valor = parte.substring(i + 4, parte.length() - 2).getBytes(ISO_8859_1);
            if (parte.substring(0, i).contains("filename=")) arquivos.add(valor);
            else f.put(nome.group(1), new String(valor, UTF_8));
        }
    }

    /** Runs a path of the API and wraps the answer or the refusal in the envelope that Resposta reads. */
    JsonObject chamar(String metodo, String caminho, Map<String, String> f, List<byte[]> arquivos, String token) {
        try {
            return api(metodo, caminho, f, arquivos, token);
        } catch (Falha e) {
            return resposta(false, e.codigo, e.getMessage(), e.dados);
        } catch (Exception e) {
            return resposta(false, 1, "Não foi possível atender o pedido: " + e, null);
        }
    }

    static JsonObject resposta(boolean sucesso, int codigo, String msg, Object dados) {
        return obj("success", sucesso, "responseCode", codigo, "responseMessage", msg, "data", dados == null ? new JsonObject() : dados);
    }

    static JsonObject ok(String msg, Object dados) { return resposta(true, 0, msg, dados); }

    static Falha falha(String msg) { return new Falha(1, msg, null); }

    static JsonObject obj(Object... chavesValores) { return mais(new JsonObject(), chavesValores); }

    static JsonObject mais(JsonObject o, Object... chavesValores) {
        for (int i = 0; i < chavesValores.length; i += 2) o.add((String) chavesValores[i], gson.toJsonTree(chavesValores[i + 1]));
        return o;
    }

    // ---- the API (paths relative to api/) ----

    JsonObject api(String metodo, String caminho, Map<String, String> f, List<byte[]> arquivos, String token) throws Exception {
        String rota = metodo + " " + caminho.replaceAll("/\\d+", "/#");
        List<Integer> n = new ArrayList<>();
        for (Matcher m = Pattern.compile("/(\\d+)").matcher(caminho); m.find(); ) n.add(Integer.valueOf(m.group(1)));
        int id = n.isEmpty() ? 0 : n.get(0);

        switch (rota) {
            case "POST clientes": {
                if (porEmail(f.get("Email")) != null) throw falha("Este e-mail já está cadastrado.");
                if (!f.get("Senha").equals(f.get("Senha2"))) throw falha("As senhas não conferem.");
                Cliente c = new Cliente();
                c.ID = proximo++;
                c.Nome = f.get("Nome"); c.Email = f.get("Email"); c.Telefone = f.get("Telefone"); c.Senha = f.get("Senha");
                clientes.put(c.ID, c);
                novoVeiculo(c, f);
                return ok("Cadastro realizado com sucesso!", usuario(c, ""));
            }
            case "POST clientes/login": {
                Cliente c = porEmail(f.get("Email"));
                if (c == null || !c.Senha.equals(f.get("Senha"))) throw falha("E-mail ou senha inválidos.");
                return ok("Bem-vindo!", entrar(c, f));
            }
            case "POST clientes/login-facebook": {
                Cliente c = porEmail(f.get("Email"));
                for (Cliente o : clientes.values()) if (!o.FacebookID.isEmpty() && o.FacebookID.equals(f.get("FacebookID"))) c = o;
                if (c == null) throw new Falha(10, "Conta do Facebook não cadastrada.", null);
                c.FacebookID = f.get("FacebookID");
                c.FacebookToken = f.get("FacebookToken");
                return ok("Bem-vindo!", entrar(c, f));
            }
            case "POST clientes/esqueci-senha":
                if (porEmail(f.get("Email")) == null) throw falha("E-mail não encontrado.");
                return ok("Enviamos as instruções para o seu e-mail.", null);
        }

        Cliente c = token == null ? null : tokens.get(token);
        if (c == null || !clientes.containsKey(c.ID)) throw new Falha(99, "Usuário não logado.", null);

        switch (rota) {
            case "POST clientes/remover-device":
                c.Dispositivos.remove(f.get("Token"));
                return ok("Dispositivo removido.", null);
            case "GET clientes/meus-dados":
                return ok("", usuario(c, token));
            case "POST clientes/meus-dados": {
                Cliente outro = porEmail(f.get("Email"));
                if (outro != null && outro != c) throw falha("Este e-mail já está cadastrado.");
                c.Nome = f.get("Nome"); c.Email = f.get("Email"); c.Telefone = f.get("Telefone");
                return ok("Dados salvos com sucesso!", usuario(c, token));
            }
            case "POST clientes/alterar-senha":
                if (!c.Senha.equals(f.get("SenhaAtual"))) throw falha("A senha atual não confere.");
                if (!f.get("Senha").equals(f.get("Senha2"))) throw falha("As senhas não conferem.");
                c.Senha = f.get("Senha");
                return ok("Senha alterada com sucesso!", null);
            case "DELETE clientes/#":
                if (id != c.ID) throw falha("Só é possível remover a própria conta.");
                clientes.remove(c.ID);
                estacionamentos.remove(c.ID);
                veiculos.values().removeIf(v -> v.Dono == c.ID);
                tokens.values().removeIf(t -> t == c);
                return ok("Conta removida.", null);
            case "GET clientes/status": {
                // The stays named in ID first (Codigo reads the first one), then the client's open ones.
                List<Estacionado> lista = new ArrayList<>();
                for (String s : f.getOrDefault("ID", "").split(",")) {
                    Estacionado e = s.trim().isEmpty() ? null : estacionados.get(Integer.valueOf(s.trim()));
                    if (e != null && e.cliente == c) lista.add(e);
                }
                for (Estacionado e : estacionados.values()) if (e.cliente == c && e.Status <= 2 && !lista.contains(e)) lista.add(e);
                JsonArray arr = new JsonArray();
                for (Estacionado e : lista) arr.add(json(e));
                long nVeiculos = veiculos.values().stream().filter(v -> v.Dono == c.ID).count();
                return ok("", obj("Veiculos", nVeiculos, "Saldo", c.Saldo, "TipoEstacionamento", c.TipoEstacionamento,
                        "Status", c.Status, "Estacionado", arr));
            }
            case "GET estacionamentos/buscar":
                return ok("", perto(Double.parseDouble(f.get("Latitude")), Double.parseDouble(f.get("Longitude"))));
            case "GET estacionamentos/buscar-endereco": {
                Lugar l = geocodificar(f.getOrDefault("Endereco", ""));
                if (l == null) throw falha("Endereço não encontrado.");
                return ok("", obj("itens", perto(l.lat, l.lng), "lat", l.lat, "lng", l.lng));
            }
            case "GET estacionamentos/#":
                return ok("", json(vaga(id), Double.NaN, 0));
            case "GET estacionamentos/fotos/#": {
                JsonArray arr = new JsonArray();
                for (String nome : vaga(id).Fotos) arr.add(base + "fotos/" + nome);
                return ok("", arr);
            }
            case "GET estacionamentos/distancia/#": {
                Vaga v = vaga(id);
                return ok("", obj("distancia", km(v.Latitude, v.Longitude, Double.parseDouble(f.get("Latitude")), Double.parseDouble(f.get("Longitude")))));
            }
            case "GET veiculos/meus-veiculos": {
                boolean sem = "1".equals(f.get("SemEstacionados"));
                JsonArray arr = new JsonArray();
                for (Veiculo v : veiculos.values()) if (v.Dono == c.ID && !(sem && estacionado(v))) arr.add(gson.toJsonTree(v));
                return ok("", arr);
            }
            case "POST veiculos":
                return ok("Veículo adicionado com sucesso!", novoVeiculo(c, f));
            case "PUT veiculos/#": {
                Veiculo v = meuVeiculo(id, c);
                v.Placa = f.get("Placa");
                v.Tipo = Integer.parseInt(f.get("Tipo"));
                return ok("Veículo salvo com sucesso!", v);
            }
            case "DELETE veiculos/#": {
                Veiculo v = meuVeiculo(id, c);
                if (estacionado(v)) throw falha("Não é possível remover um veículo estacionado.");
                veiculos.remove(v.ID);
                return ok("Veículo removido.", null);
            }
            case "POST estacionados": {
                Vaga v = vaga(Integer.parseInt(f.get("Estacionamento_ID")));
                Veiculo ve = meuVeiculo(Integer.parseInt(f.get("Veiculo_ID")), c);
                if (v.TipoEstacionamento == 3) throw falha("Este estacionamento não aceita estacionar pelo aplicativo.");
                if (ocupadas(v) >= v.Vagas) throw falha("Estacionamento no momento não possui vagas!");
                if (v.TipoEstacionamento == 1 && tabela(v, ve.Tipo) == null) throw falha("Este estacionamento não aceita este tipo de veículo.");
                if (estacionado(ve)) throw falha("Este veículo já está estacionado.");
                if (v.TipoEstacionamento == 1 && c.Saldo <= 0)
                    throw new Falha(1000, "Você não possui saldo. Adicione créditos para estacionar.", obj("Valor", SALDO_MINIMO));
                if (v.TipoEstacionamento == 1 && c.Saldo < SALDO_MINIMO)
                    throw new Falha(1001, "Saldo insuficiente. Adicione créditos para estacionar.", null);
                Estacionado e = new Estacionado();
                e.ID = proximo++;
                e.cliente = c; e.vaga = v; e.veiculo = ve;
                e.Data = data(agora());
                if (v.TipoEstacionamento == 1) { e.Status = 2; e.inicio = agora(); }
                estacionados.put(e.ID, e);
                return ok(v.TipoEstacionamento == 1 ? "Estacionado com sucesso!" : "Pedido enviado à garagem!", obj("Estacionado", json(e)));
            }
            case "GET pagamentos/pagar/#": {
                Estacionado e = doCliente(id, c);
                if (e.vaga.TipoEstacionamento != 1 || e.Status != 2) throw falha("Esta estadia não está em aberto.");
                double devido = r(valor(e) - e.ValorPago);
                if (devido > c.Saldo) throw new Falha(1001, "Saldo insuficiente.", obj("Diferenca", r(devido - c.Saldo)));
                c.Saldo = r(c.Saldo - devido);
                e.ValorPago = r(e.ValorPago + devido);
                if (e.CodigoPagamento.isEmpty()) e.CodigoPagamento = "LNC" + e.ID + UUID.randomUUID().toString().substring(0, 6).toUpperCase();
                return ok("Pagamento realizado com sucesso!", obj("Estacionado", json(e)));
            }
            case "POST estacionados/cancelar/#": {
                Estacionado e = estadia(id);
                if (e.cliente == c && e.Status <= 1) fechar(e, 4);
                else if (e.vaga.Dono == c.ID && e.Status <= 1) fechar(e, 5); // the owner refuses the request (Cancelando sends a Motivo)
                else throw falha("Não é possível cancelar esta estadia.");
                return ok("Cancelado com sucesso!", obj("Estacionado", json(e)));
            }
            case "GET estacionados/confirmar-garagem/#": {
                Estacionado e = doCliente(id, c);
                if (e.vaga.TipoEstacionamento != 2 || e.Status > 1) throw falha("Esta estadia não aguarda confirmação.");
                aceitar(e, true);
                return ok("Confirmado!", json(e));
            }
            case "GET estacionados/cancelar-aluguel/#": {
                Estacionado e = doCliente(id, c);
                if (e.vaga.TipoEstacionamento != 2 || e.Status != 2) throw falha("Esta garagem não está alugada.");
                e.ValorMulta = multa(e);
                c.Saldo = r(c.Saldo - e.ValorMulta);
                fechar(e, 4);
                return ok("Aluguel de garagem cancelado.", obj("Estacionado", json(e)));
            }
            case "GET estacionados": {
                // With Status: the stays at the owner's spots; without: the client's receipts.
                String s = f.get("Status");
                JsonArray arr = new JsonArray();
                for (Estacionado e : estacionados.values())
                    if (s == null ? e.cliente == c && e.Status == 3 : e.vaga.Dono == c.ID && e.Status == Integer.parseInt(s)) arr.add(json(e));
                return ok("", arr);
            }
            case "GET pagamentos": {
                JsonArray arr = new JsonArray();
                for (Pagamento p : pagamentos) if (p.cliente == c) arr.add(gson.toJsonTree(p));
                return ok("", arr);
            }
            case "POST pagamentos": {
                double valor = r(Double.parseDouble(f.get("Valor")));
                boolean cartaoGuardado = !c.Token.isEmpty() && c.Token.equals(f.get("Token"));
                String recusa = gateway.cobrar(valor, cartaoGuardado ? c.Token : f.get("Cartao"));
                if (recusa != null) throw falha(recusa);
                if (!cartaoGuardado) {
                    String numero = f.get("Cartao");
                    c.Token = UUID.randomUUID().toString();
                    c.Bandeira = f.get("Bandeira");
                    c.Cartao = "XXXXXX" + numero.substring(Math.max(0, numero.length() - 4));
                }
                c.Saldo = r(c.Saldo + valor);
                Pagamento p = new Pagamento();
                p.ID = proximo++; p.Valor = valor; p.Data = data(agora()); p.cliente = c;
                pagamentos.add(p);
                return ok("Créditos adicionados com sucesso!", usuario(c, token));
            }
            case "POST avaliacoes": {
                Estacionado e = estadia(Integer.parseInt(f.get("Estacionado_ID")));
                double nota = Double.parseDouble(f.get("Nota"));
                if (e.cliente == c) {
                    e.vaga.Notas.add(nota);
                    e.vaga.Avaliacao = media(e.vaga.Notas);
                } else if (e.vaga.Dono == c.ID) e.cliente.Notas.add(nota);
                else throw falha("Estadia não encontrada.");
                return ok("Avaliação enviada com sucesso!", null);
            }
            // ---- owner side ----
            case "GET estacionamentos/meus-dados":
                return ok("", garagem(c, token));
            case "POST estacionamentos/meus-dados": {
                if (f.containsKey("TipoEstacionamento")) { c.TipoEstacionamento = 2; c.Status = 0; } // waits for approval
                Vaga v = estacionamentos.get(c.ID);
                if (v == null) {
                    v = new Vaga();
                    v.ID = v.Dono = c.ID;
                    v.TipoEstacionamento = 2;
                    v.Nome = c.Nome;
                    estacionamentos.put(v.ID, v);
                }
                // The fields the garage form sends, named as the garage's (or, for the last four, its owner's) fields.
                for (String k : "CEP Endereco Numero Complemento Bairro Cidade Estado Latitude Longitude Horario_De Horario_Ate DiaDe DiaAte ValorGaragem Documento Banco Agencia Conta".split(" ")) {
                    Object alvo = k.matches("Documento|Banco|Agencia|Conta") ? c : v;
                    Field campo = alvo.getClass().getDeclaredField(k);
                    if (f.containsKey(k)) campo.set(alvo, campo.getType() == double.class ? (Object) Double.parseDouble(f.get(k)) : f.get(k));
                }
                for (byte[] foto : arquivos) guardarFoto(v, foto);
                return ok("Dados salvos com sucesso!", garagem(c, token));
            }
            case "GET estacionamentos/status": {
                JsonArray arr = new JsonArray();
                for (Estacionado e : estacionados.values()) if (e.vaga.Dono == c.ID && e.Status <= 2) arr.add(json(e));
                return ok("", obj("Aguardando", arr));
            }
            case "GET repasses": {
                JsonArray arr = new JsonArray();
                for (Estacionado e : estacionados.values())
                    if (e.vaga.Dono == c.ID && e.Status == 3 && e.ValorPago > 0) arr.add(obj("ID", e.ID, "Valor", e.ValorPago, "Data", data(e.fim)));
                return ok("", arr);
            }
            case "GET estacionados/iniciar-conversa/#": {
                Estacionado e = naGaragem(id, c, 0);
                e.Status = 1;
                return ok("Conversa iniciada.", obj("Estacionado", json(e)));
            }
            case "GET estacionados/liberar-garagem/#": {
                Estacionado e = naGaragem(id, c, 1);
                aceitar(e, false);
                return ok("Garagem liberada.", obj("Status", e.Status));
            }
            case "GET estacionados/cancelar-garagem/#": {
                Estacionado e = estadia(id);
                if (e.vaga.Dono != c.ID || e.Status > 1) throw falha("Não é possível cancelar esta estadia.");
                fechar(e, 4);
                return ok("Cancelado com sucesso!", obj("Estacionado", json(e)));
            }
            case "GET estacionados/situacao/#/#": {
                Estacionado e = estadia(id);
                int s = n.get(1);
                if (e.vaga.Dono != c.ID || e.Status > 2 || (s != 2 && s != 4)) throw falha("Situação inválida.");
                if (s == 4) fechar(e, 4);
                else { e.Status = 2; if (e.inicio == 0) e.inicio = agora(); }
                return ok("Situação alterada.", obj("Estacionado", json(e)));
            }
            case "POST estacionados/qrcode": {
                String codigo = f.getOrDefault("QRCode", "");
                Estacionado e = null;
                for (Estacionado o : estacionados.values())
                    if (o.vaga.Dono == c.ID && o.Status == 2 && !codigo.isEmpty() && codigo.equals(o.CodigoPagamento)) e = o;
                if (e == null) throw falha("Código de pagamento inválido.");
                if (valor(e) > e.ValorPago && !"1".equals(f.get("Force"))) throw falha("Esta estadia tem pagamento pendente.");
                fechar(e, 3);
                return ok("Estadia finalizada!", obj("Estacionado", json(e)));
            }
            case "GET estacionamentos/cancelar-conta-garagem":
                c.TipoEstacionamento = 0;
                c.Status = 0;
                estacionamentos.remove(c.ID);
                return ok("Conta de garagem cancelada.", null);
        }
        throw falha("Caminho desconhecido: " + rota);
    }

    // ---- helpers of the API ----

    long agora() { return relogio.millis(); }

    String data(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms)); }

    static double r(double v) { return Math.round(v * 100) / 100.0; }

    static double media(List<Double> notas) { return r(notas.stream().mapToDouble(d -> d).average().orElse(0)); }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    Cliente porEmail(String email) {
        for (Cliente c : clientes.values()) if (c.Email.equalsIgnoreCase(email)) return c;
        return null;
    }

    JsonObject entrar(Cliente c, Map<String, String> f) {
        if (!f.getOrDefault("Token", "").isEmpty()) c.Dispositivos.add(f.get("Token"));
        String token = UUID.randomUUID().toString();
        tokens.put(token, c);
        return usuario(c, token);
    }

    JsonObject usuario(Cliente c, String token) { return mais(gson.toJsonTree(c).getAsJsonObject(), "TokenLogado", token); }

    /** The owner's data as UsuarioGaragem reads it: his garage (if any) and his account. */
    JsonObject garagem(Cliente c, String token) {
        Vaga v = estacionamentos.get(c.ID);
        return mais(v == null ? new JsonObject() : json(v, Double.NaN, 0), "ID", c.ID, "TipoEstacionamento", c.TipoEstacionamento,
                "Status", c.Status, "Nome", v == null ? c.Nome : v.Nome, "Responsavel", c.Nome, "Documento", c.Documento, "Email", c.Email, "Telefone", c.Telefone,
                "Banco", c.Banco, "Agencia", c.Agencia, "Conta", c.Conta, "TokenLogado", token);
    }

    Veiculo novoVeiculo(Cliente c, Map<String, String> f) {
        Veiculo v = new Veiculo();
        v.ID = proximo++;
        v.Dono = c.ID;
        v.Placa = f.get("Placa");
        v.Tipo = Integer.parseInt(f.get("Tipo"));
        veiculos.put(v.ID, v);
        return v;
    }

    Veiculo meuVeiculo(int id, Cliente c) {
        Veiculo v = veiculos.get(id);
        if (v == null || v.Dono != c.ID) throw falha("Veículo não encontrado.");
        return v;
    }

    boolean estacionado(Veiculo v) {
        for (Estacionado e : estacionados.values()) if (e.veiculo == v && e.Status <= 2) return true;
        return false;
    }

    Vaga vaga(int id) {
        Vaga v = estacionamentos.get(id);
        if (v == null) throw falha("Estacionamento não encontrado.");
        return v;
    }

    Estacionado estadia(int id) {
        Estacionado e = estacionados.get(id);
        if (e == null) throw falha("Estadia não encontrada.");
        return e;
    }

    Estacionado doCliente(int id, Cliente c) {
        Estacionado e = estadia(id);
        if (e.cliente != c) throw falha("Estadia não encontrada.");
        return e;
    }

    Estacionado naGaragem(int id, Cliente c, int status) {
        Estacionado e = estadia(id);
        if (e.vaga.Dono != c.ID || e.Status != status) throw falha("Esta estadia não está nesta etapa.");
        return e;
    }

    void fechar(Estacionado e, int status) {
        e.Status = status;
        e.fim = agora();
    }

    /** A yes to a garage request; with both yeses the rental starts and its month is paid from the balance. */
    void aceitar(Estacionado e, boolean doCliente) {
        if (doCliente ? e.AceitoGaragem == 1 : e.AceitoCliente == 1) {
            double falta = r(e.vaga.ValorGaragem - e.cliente.Saldo);
            if (falta > 0) throw new Falha(1001, "Saldo insuficiente para o primeiro mês da garagem.", obj("Diferenca", falta));
            e.cliente.Saldo = r(e.cliente.Saldo - e.vaga.ValorGaragem);
            e.ValorPago = e.vaga.ValorGaragem;
            e.Status = 2;
            e.inicio = agora();
        }
        if (doCliente) e.AceitoCliente = 1; else e.AceitoGaragem = 1;
    }

    long ocupadas(Vaga v) {
        return estacionados.values().stream().filter(e -> e.vaga == v && e.Status == 2).count();
    }

    /** The price table for a vehicle type, null when the spot does not take it. */
    static Map<String, Double> tabela(Vaga v, int tipo) {
        return tipo == 1 ? (v.AceitaMoto ? v.ValorMoto : null) : tipo == 2 ? (v.AceitaCarro ? v.ValorCarro : null) : (v.AceitaGrande ? v.ValorGrande : null);
    }

    long duracao(Estacionado e) { return e.inicio == 0 ? 0 : (e.fim > 0 ? e.fim : agora()) - e.inicio; }

    /** Due so far: up to 15, 30, 60 minutes, then each started hour at the "60" price, at most "D" a day. */
    double valor(Estacionado e) {
        if (e.vaga.TipoEstacionamento == 2) return e.vaga.ValorGaragem;
        Map<String, Double> t = tabela(e.vaga, e.veiculo.Tipo);
        if (t == null || e.inicio == 0) return 0;
        long minutos = Math.max(1, (duracao(e) + 59999) / 60000), resto = minutos % 1440;
        double dia = resto == 0 ? 0 : resto <= 15 ? t.get("15") : resto <= 30 ? t.get("30")
                : Math.min(t.get("D"), Math.ceil(resto / 60.0) * t.get("60"));
        return r(minutos / 1440 * t.get("D") + dia);
    }

    /** Cancelling a rental: half of what was paid for the days left of its 30. */
    double multa(Estacionado e) {
        long diasRestantes = Math.max(0, 30 - duracao(e) / 86400000L);
        return r(e.ValorPago / 30 * diasRestantes / 2);
    }

    JsonObject json(Estacionado e) {
        long minutos = duracao(e) / 60000;
        JsonObject o = mais(gson.toJsonTree(e).getAsJsonObject(), "Estacionamento_ID", e.vaga.ID, "Estacionamento", json(e.vaga, Double.NaN, 0),
                "EstacionamentoNome", e.vaga.Nome, "Veiculo", e.veiculo, "VeiculoPlaca", e.veiculo.Placa,
                "VeiculoTipo", new String[]{"", "Moto", "Carro", "Veículo Grande"}[e.veiculo.Tipo], "ClienteNome", e.cliente.Nome,
                "ClienteEmail", e.cliente.Email, "ClienteTelefone", e.cliente.Telefone, "AvaliacaoCliente", media(e.cliente.Notas),
                "Tempo", String.format("%02d:%02d", minutos / 60, minutos % 60), "Valor", valor(e));
        return e.vaga.TipoEstacionamento == 2 && e.Status == 2 ? mais(o, "ValorMulta", multa(e)) : o;
    }

    /** A spot with Disponivel, and Distancia (km) from lat/lng unless lat is NaN. */
    JsonObject json(Vaga v, double lat, double lng) {
        JsonObject o = gson.toJsonTree(v).getAsJsonObject();
        o.addProperty("Disponivel", ocupadas(v) < v.Vagas ? 1 : 0);
        if (!Double.isNaN(lat)) o.addProperty("Distancia", r(km(lat, lng, v.Latitude, v.Longitude)));
        return o;
    }

    /** Spots within RAIO_KM; a garage shows only once its owner is approved. */
    JsonArray perto(double lat, double lng) {
        JsonArray arr = new JsonArray();
        for (Vaga v : estacionamentos.values()) {
            Cliente dono = clientes.get(v.Dono);
            boolean visivel = v.TipoEstacionamento != 2 || dono != null && dono.TipoEstacionamento == 2 && dono.Status == 1;
            if (visivel && km(lat, lng, v.Latitude, v.Longitude) <= RAIO_KM) arr.add(json(v, lat, lng));
        }
        return arr;
    }

    // ---- CEP lookup and geocoder ----

    JsonObject cep(String cep) {
        // Only CEPs listed in seed.json are answered, after non-digits are stripped (so
        // "01310-100" and "01310100" find the same entry); any other CEP gets {"erro": true},
        // whereas the public CEP lookup at this same ws/<cep>/json path answers any existing
        // Brazilian CEP.
        JsonObject o = semente.ceps.get(cep.replaceAll("\\D", ""));
        return o != null ? o : obj("erro", true);
    }

    static String normal(String s) { return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(); }

    /** The first street or city of the table named in the address (streets come first). */
    Lugar geocodificar(String endereco) {
        for (Lugar l : semente.lugares) if (normal(endereco).contains(normal(l.nome))) return l;
        return null;
    }

    JsonObject geocoder(String endereco) {
        // Unlike Google's Geocoding API, which resolves arbitrary addresses and may return several
        // results with address_components and place_id, this gives at most one result: the first
        // place in the seed's lugares whose name occurs in the address, ignoring accents and case.
        // The result holds only formatted_address and geometry.location, and status is
        // ZERO_RESULTS when nothing matches.
        Lugar l = geocodificar(endereco);
        JsonArray resultados = new JsonArray();
        if (l != null) resultados.add(obj("formatted_address", l.nome, "geometry", obj("location", obj("lat", l.lat, "lng", l.lng))));
        return obj("status", l != null ? "OK" : "ZERO_RESULTS", "results", resultados);
    }
}
