package br.com.valnelor.lince.model;

import org.json.JSONObject;

/**
 * A parking spot as the map shows it. TipoEstacionamento: 1 paid by time, 2 garage, 3 simple.
 */
public class Estacionamento {

    public int ID = 0;
    public String Nome = "";
    public String Endereco = "";
    public String Numero = "";
    public String Complemento = "";
    public String Bairro = "";
    public String Cidade = "";
    public double Latitude = 0;
    public double Longitude = 0;
    public int TipoEstacionamento = 0;
    public String HorarioDe = "";
    public String HorarioAte = "";
    public String DiaDe = "";
    public String DiaAte = "";
    public double Avaliacao = 0;
    public int PossuiFoto = 0;
    public int Disponivel = 0;
    public double Distancia = 0;
    public boolean AceitaMoto = false;
    public boolean AceitaCarro = false;
    public boolean AceitaGrande = false;
    public JSONObject ValorMoto = null;
    public JSONObject ValorCarro = null;
    public JSONObject ValorGrande = null;
    public double ValorGaragem = 0;

    /**
     * A missing key gives "" for strings, 0 for numbers and false for the flags. The Valor objects
     * (keyed "15", "30", "60", "D") stay null when missing; Mapa.getValor catches that.
     */
    public Estacionamento(JSONObject Obj) throws Exception {
        ID = Obj.optInt("ID");
        Nome = Obj.optString("Nome");
        Endereco = Obj.optString("Endereco");
        Numero = Obj.optString("Numero");
        Complemento = Obj.optString("Complemento");
        Bairro = Obj.optString("Bairro");
        Cidade = Obj.optString("Cidade");
        Latitude = Obj.optDouble("Latitude", 0);
        Longitude = Obj.optDouble("Longitude", 0);
        TipoEstacionamento = Obj.optInt("TipoEstacionamento");
        // The JSON keys for the opening hours contain an underscore, as in UsuarioGaragem.
        HorarioDe = Obj.optString("Horario_De");
        HorarioAte = Obj.optString("Horario_Ate");
        DiaDe = Obj.optString("DiaDe");
        DiaAte = Obj.optString("DiaAte");
        Avaliacao = Obj.optDouble("Avaliacao", 0);
        PossuiFoto = Obj.optInt("PossuiFoto");
        Disponivel = Obj.optInt("Disponivel");
        Distancia = Obj.optDouble("Distancia", 0);
        AceitaMoto = Obj.optBoolean("AceitaMoto");
        AceitaCarro = Obj.optBoolean("AceitaCarro");
        AceitaGrande = Obj.optBoolean("AceitaGrande");
        ValorMoto = Obj.optJSONObject("ValorMoto");
        ValorCarro = Obj.optJSONObject("ValorCarro");
        ValorGrande = Obj.optJSONObject("ValorGrande");
        ValorGaragem = Obj.optDouble("ValorGaragem", 0);
    }
}
