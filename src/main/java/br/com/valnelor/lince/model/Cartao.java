package br.com.valnelor.lince.model;

import org.json.JSONObject;

/**
 * A credit card. Gson stores it in the prefs (UsuarioRepositorio.storeCartao), so the fields are
 * plain. A stored card keeps only Token, Bandeira and the masked Numero; Nome, Mes and Ano are
 * filled by the form of a new card.
 */
public class Cartao {

    public String Token = "";
    public String Bandeira = "";
    public String Numero = "";
    public String Nome = "";
    public String Mes = "";
    public String Ano = "";

    public Cartao() {
    }

    /**
     * Reads the stored card that the login and payment replies carry with the user. The masked
     * number comes under the key "Cartao". A user with no card gives Token "", which Login checks;
     * a JSON null Token gives "" too, not the text "null".
     */
    public Cartao(JSONObject Obj) {
        Token = Obj.isNull("Token") ? "" : Obj.optString("Token");
        Bandeira = Obj.optString("Bandeira");
        Numero = Obj.optString("Cartao");
    }
}
