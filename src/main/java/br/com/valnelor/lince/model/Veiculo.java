/*
 * Holds one registered vehicle, with its plate, photo path and numeric type, built empty or from a
 * server JSON object.
 */
package br.com.valnelor.lince.model;

import org.json.JSONObject;

public class Veiculo {

    public int ID = 0;
    public String Placa = "";
    public String Foto = "";
    public int Tipo = 0;

    public Veiculo() {
    }

    /**
     * Maps Tipo 1, 2 and 3 to Moto, Carro and Veículo Grande; 0, the value when the JSON lacks
     * Tipo, and any other value give an empty string.
     */
    public String getTipoTexto() {

        String texto;

        switch (Tipo) {
            case 1:
                texto = "Moto";
                break;
            case 2:
                texto = "Carro";
                break;
            case 3:
                texto = "Veículo Grande";
                break;
            default:
                texto = "";
                break;
        }

        return texto;
    }

    public Veiculo(JSONObject Obj) throws Exception {
        ID = Obj.optInt("ID");
        Placa = Obj.optString("Placa");
        Foto = Obj.optString("Foto");
        Tipo = Obj.optInt("Tipo");
    }
}
