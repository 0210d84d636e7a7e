package br.com.valnelor.lince.model;

import org.json.JSONObject;

import br.com.valnelor.lince.util.Utils;

/**
 * A stay of a vehicle at a spot. Status: 0 garage request waiting for a talk, 1 waiting, 2 parked
 * or rented, 3 finished, 4 cancelled, 5 refused. The client's screens read the nested
 * Estacionamento and Veiculo; the owner's list reads the Cliente and Veiculo texts.
 */
public class Estacionado {

    public int ID = 0;
    public int Status = 0;
    public int Estacionamento_ID = 0;
    public Estacionamento Estacionamento = null;
    public String EstacionamentoNome = "";
    public Veiculo Veiculo = null;
    public String VeiculoPlaca = "";
    public String VeiculoTipo = "";
    public String ClienteNome = "";
    public String ClienteEmail = "";
    public String ClienteTelefone = "";
    public double AvaliacaoCliente = 0;
    public String Tempo = "";
    public double Valor = 0;
    public double ValorPago = 0;
    public double ValorMulta = 0;
    public String CodigoPagamento = "";
    public int AceitoCliente = 0;
    public int AceitoGaragem = 0;
    private String Data = "";

    /**
     * A missing key gives "" or 0. The nested objects are read only when present, so a reply
     * without them leaves them null.
     */
    public Estacionado(JSONObject Obj) throws Exception {
        ID = Obj.optInt("ID");
        Status = Obj.optInt("Status");
        Estacionamento_ID = Obj.optInt("Estacionamento_ID");
        if (Obj.has("Estacionamento")) {
            Estacionamento = new Estacionamento(Obj.getJSONObject("Estacionamento"));
        }
        EstacionamentoNome = Obj.optString("EstacionamentoNome");
        if (Obj.has("Veiculo")) {
            Veiculo = new Veiculo(Obj.getJSONObject("Veiculo"));
        }
        VeiculoPlaca = Obj.optString("VeiculoPlaca");
        VeiculoTipo = Obj.optString("VeiculoTipo");
        ClienteNome = Obj.optString("ClienteNome");
        ClienteEmail = Obj.optString("ClienteEmail");
        ClienteTelefone = Obj.optString("ClienteTelefone");
        AvaliacaoCliente = Obj.optDouble("AvaliacaoCliente", 0);
        Tempo = Obj.optString("Tempo");
        Valor = Obj.optDouble("Valor", 0);
        ValorPago = Obj.optDouble("ValorPago", 0);
        ValorMulta = Obj.optDouble("ValorMulta", 0);
        CodigoPagamento = Obj.optString("CodigoPagamento");
        AceitoCliente = Obj.optInt("AceitoCliente");
        AceitoGaragem = Obj.optInt("AceitoGaragem");
        Data = Obj.optString("Data");
    }

    /**
     * Copies the other stay's state into this one, so the object that Mapa holds as the shown stay
     * (and in its map of stays) takes a reply's new state without being replaced.
     */
    public void update(Estacionado outro) {
        ID = outro.ID;
        Status = outro.Status;
        Estacionamento_ID = outro.Estacionamento_ID;
        Estacionamento = outro.Estacionamento;
        EstacionamentoNome = outro.EstacionamentoNome;
        Veiculo = outro.Veiculo;
        VeiculoPlaca = outro.VeiculoPlaca;
        VeiculoTipo = outro.VeiculoTipo;
        ClienteNome = outro.ClienteNome;
        ClienteEmail = outro.ClienteEmail;
        ClienteTelefone = outro.ClienteTelefone;
        AvaliacaoCliente = outro.AvaliacaoCliente;
        Tempo = outro.Tempo;
        Valor = outro.Valor;
        ValorPago = outro.ValorPago;
        ValorMulta = outro.ValorMulta;
        CodigoPagamento = outro.CodigoPagamento;
        AceitoCliente = outro.AceitoCliente;
        AceitoGaragem = outro.AceitoGaragem;
        Data = outro.Data;
    }

    /** The date as the lists show it. */
    public String getData() {
        return Utils.dataHora(Data);
    }
}
