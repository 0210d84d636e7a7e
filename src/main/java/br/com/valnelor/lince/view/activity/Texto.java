/*
 * Shows one of the app's legal texts in a TextView, chosen by the integer extra 'Tipo', with a
 * matching title. The HTML string resource is rendered with Html.fromHtml.
 */
package br.com.valnelor.lince.view.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import br.com.valnelor.lince.R;

public class Texto extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_texto);

        Bundle bundle = getIntent().getExtras();
        String titulo = "";
        Spanned texto = null;
        if (bundle != null) {
            // Bundle.getInt returns 0 when 'Tipo' is absent, so a missing value falls through to
            // the default branch.
            int Tipo = bundle.getInt("Tipo");
            switch (Tipo) {
                case 1: //Termos
                    titulo = "Termos de Uso";
                    texto = Html.fromHtml(getResources().getString(R.string.termo));
                    break;
                case 2: //Termos dos Ofertantes
                    titulo = "Termos de Uso";
                    texto = Html.fromHtml(getResources().getString(R.string.termo_ofertantes));
                    break;
                case 3: //Privacidade
                    titulo = "Política de Privacidade";
                    texto = Html.fromHtml(getResources().getString(R.string.politica));
                    break;
                default:
                    // finish() does not return from onCreate; the lines below still run with the
                    // empty title and null text.
                    finish();
                    break;
            }
        } else {
            finish();
        }

        ((TextView) findViewById(R.id.topo_titulo)).setText(titulo);
        ((TextView) findViewById(R.id.texto)).setText(texto);
    }
}
