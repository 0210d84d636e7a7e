package br.com.valnelor.lince.model;

import org.json.JSONObject;

import br.com.valnelor.lince.util.Utils;

/**
 * A card payment that added balance, as listed by MeusPagamentos.
 */
public class Pagamento {

    public double Valor = 0;
    private String Data = "";

    public Pagamento(JSONObject Obj) throws Exception {
        Valor = Obj.optDouble("Valor", 0);
        Data = Obj.optString("Data");
    }

    /** The date as the lists show it. */
    public String getData() {
        return Utils.dataHora(Data);
    }
}
