package br.com.valnelor.lince.custom;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Keeps a money field in the "1.234,56" form, which campoToDouble reads back. The digits typed
 * are taken as cents, so typing 1, 2, 3 shows 0,01, 0,12 and then 1,23.
 */
public class ValorWatcher implements TextWatcher {
    private final EditText campo;
    private final DecimalFormat formato = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
    /**
     * setText below calls this watcher again; the flag stops that second pass.
     */
    private boolean editando = false;

    public ValorWatcher(EditText campo) {
        this.campo = campo;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editando)
            return;
        editando = true;

        String digitos = s.toString().replaceAll("[^0-9]", "");
        // An emptied field stays empty, so the screens' checks see no value rather than 0,00.
        String texto = digitos.equals("") ? "" : formato.format(new BigDecimal(digitos).movePointLeft(2));
        campo.setText(texto);
        campo.setSelection(texto.length());

        editando = false;
    }
}
