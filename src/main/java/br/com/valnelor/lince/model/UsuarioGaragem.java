/*
 * Holds a parking-garage account as plain public fields: owner and contact data, address and
 * coordinates, opening hours and days, bank details, accepted vehicle kinds and their prices. It
 * is filled in one pass from a server JSON object or set directly. Only the login token sits
 * behind accessors, and getEnderecoCompleto joins the address fields into one display line.
 */
package br.com.valnelor.lince.model;

import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONObject;

public class UsuarioGaragem {

    public int ID = 0;
    public int Tipo = 3;
    public String Nome = "";
    public String Responsavel = "";
    public String Documento = "";
    public String Email = "";
    public String Senha = "";
    public String Senha2 = "";
    public String Telefone = "";
    public String Endereco = "";
    public String Numero = "";
    public String Complemento = "";
    public String Bairro = "";
    public String CEP = "";
    public String Cidade = "";
    public String Estado = "";
    public String Latitude = "";
    public String Longitude = "";
    public String HorarioDe = "";
    public String HorarioAte = "";
    public String DiaDe = "";
    public String DiaAte = "";
    public String Banco = "";
    public String Agencia = "";
    public String Conta = "";
    public int TipoEstacionamento = 0;
    public int Vagas = 0;
    /**
     * Stored as 1 or 0 flags; the JSON constructor converts the server's booleans into these
     * values, so true becomes 1 and false or absent becomes 0.
     */
    public int AceitaMoto = 0;
    public int AceitaCarro = 0;
    public int AceitaGrande = 0;
    public double ValorGaragem = 0;
    public double Avaliacao = 0;
    /**
     * Price tables stay as raw JSON objects and are null when the key is missing or its value is
     * not an object.
     */
    public JSONObject ValorMoto = null;
    public JSONObject ValorCarro = null;
    public JSONObject ValorGrande = null;
    private String TokenLogado = "";
    /**
     * No constructor fills this list, so it stays null until a caller assigns it.
     */
    public ArrayList<Uri> Fotos = null;

    public UsuarioGaragem() {

    }

    /**
     * Missing keys become 0, false or an empty string through the opt methods, while Tipo keeps
     * its default 3 and Fotos stays null because neither is read. The source keys Horario_De and
     * Horario_Ate carry underscores while the fields do not.
     */
    public UsuarioGaragem(JSONObject Obj) throws Exception {
        ID = Obj.optInt("ID");
        TipoEstacionamento = Obj.optInt("TipoEstacionamento");
        Vagas = Obj.optInt("Vagas");
        AceitaMoto = Obj.optBoolean("AceitaMoto") ? 1 : 0;
        AceitaCarro = Obj.optBoolean("AceitaCarro") ? 1 : 0;
        AceitaGrande = Obj.optBoolean("AceitaGrande") ? 1 : 0;
        ValorGaragem = Obj.optDouble("ValorGaragem", 0);
        Avaliacao = Obj.optDouble("Avaliacao", 0);
        ValorMoto = Obj.optJSONObject("ValorMoto");
        ValorCarro = Obj.optJSONObject("ValorCarro");
        ValorGrande = Obj.optJSONObject("ValorGrande");
        Nome = Obj.optString("Nome");
        Documento = Obj.optString("Documento");
        Responsavel = Obj.optString("Responsavel");
        HorarioDe = Obj.optString("Horario_De");
        HorarioAte = Obj.optString("Horario_Ate");
        DiaDe = Obj.optString("DiaDe", "");
        DiaAte = Obj.optString("DiaAte", "");
        Email = Obj.optString("Email");
        Senha = Obj.optString("Senha");
        Senha2 = Obj.optString("Senha2");
        Banco = Obj.optString("Banco");
        Agencia = Obj.optString("Agencia");
        Conta = Obj.optString("Conta");
        Telefone = Obj.optString("Telefone");
        Endereco = Obj.optString("Endereco");
        Numero = Obj.optString("Numero");
        Complemento = Obj.optString("Complemento");
        Bairro = Obj.optString("Bairro");
        CEP = Obj.optString("CEP");
        Cidade = Obj.optString("Cidade");
        Estado = Obj.optString("Estado");
        Latitude = Obj.optString("Latitude");
        Longitude = Obj.optString("Longitude");
        TokenLogado = Obj.optString("TokenLogado");
    }

    public void setTokenLogado(String token) {
        TokenLogado = token;
    }

    public String getTokenLogado() {
        return TokenLogado;
    }

    /**
     * Empty parts are not skipped: with Complemento empty, the fields Rua A, 10, Centro, Cidade
     * and UF give Rua A 10  Centro - Cidade/UF with a double space.
     */
    public String getEnderecoCompleto() {
        return Endereco + " " + Numero + " " + Complemento + " " + Bairro + " - " + Cidade + "/" + Estado;
    }
}
