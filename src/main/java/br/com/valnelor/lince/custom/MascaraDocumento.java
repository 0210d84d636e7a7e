package br.com.valnelor.lince.custom;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Applies a mask such as "###.###.###-##" to a field as it is typed: each '#' takes the next digit,
 * and any other mask character is written in between.
 */
public class MascaraDocumento {

    public static TextWatcher insert(final String mask, final EditText campo) {
        return new TextWatcher() {
            /**
             * setText below calls this watcher again; the flag stops that second pass.
             */
            private boolean editando = false;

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
                StringBuilder texto = new StringBuilder();
                int i = 0;
                // A mask character is written only when a digit follows it, so Backspace after
                // "123.456.789-" removes a digit instead of being undone at once.
                for (int m = 0; m < mask.length() && i < digitos.length(); m++) {
                    if (mask.charAt(m) == '#')
                        texto.append(digitos.charAt(i++));
                    else
                        texto.append(mask.charAt(m));
                }
                campo.setText(texto);
                campo.setSelection(texto.length());

                editando = false;
            }
        };
    }
}
