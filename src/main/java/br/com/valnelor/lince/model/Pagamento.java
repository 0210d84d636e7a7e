package br.com.valnelor.lince.model;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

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

    /**
     * The server sends "yyyy-MM-dd HH:mm:ss"; the row shows "dd/MM/yyyy HH:mm". Text in any other
     * form is shown as it came.
     */
    public String getData() {
        try {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(Data));
        } catch (Exception e) {
            return Data;
        }
    }
}
