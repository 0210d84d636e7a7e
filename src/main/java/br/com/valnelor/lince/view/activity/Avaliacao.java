/*
 * Lets the user rate the parking that just ended with a star rating and an optional comment, and
 * sends them through UsuarioRepositorio.avaliar. It reads the parking's name and ID from the
 * shared UsuarioRepositorio.estacionadoObj, which must be set before this screen starts. The send
 * runs on a background thread, and the screen closes on success.
 */
package br.com.valnelor.lince.view.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.util.Utils;

public class Avaliacao extends BaseActivity  {

    protected EditText comentarioCampo;
    protected RatingBar avaliacaoCampo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avaliacao);

        TextView topoTitulo = (TextView) findViewById(R.id.topo_titulo);
        topoTitulo.setText("Avaliação");

        this.comentarioCampo = (EditText) findViewById(R.id.comentario);
        this.avaliacaoCampo = (RatingBar) findViewById(R.id.ratingBar);

        // Shown on entry to announce that the parking has ended.
        Utils.criarDialog("Estacionamento finalizado! Boa Viagem!!",isto);

        ((EditText) findViewById(R.id.nome)).setText(UsuarioRepositorio.estacionadoObj.EstacionamentoNome);
    }

    public void Enviar(View view)
    {
        hideKeyboard();

        // A rating of 0 means no star was given and blocks the send. The comment may be empty.
        final Float rating = avaliacaoCampo.getRating();

        if(rating == 0) {
            Utils.Toast("Você deve informar uma nota ao estacionamento!",this);
        } else {
            final String comentario = comentarioCampo.getText().toString();
            final ProgressDialog progDialog = Utils.Carregando("Enviando...", isto);


            new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        // Uses the same shared estacionadoObj that onCreate read the name from, so
                        // the rating goes to the parking shown.
                        Resposta res = UsuarioRepositorio.avaliar(UsuarioRepositorio.estacionadoObj.ID, rating, comentario);
                        progDialog.dismiss();

                        // Success shows a fixed message and closes the screen. Failure keeps the
                        // screen open with the server's message.
                        if (res.isSuccess()) {
                            Utils.Toast("Avaliação enviada com sucesso!", isto);
                            finish();
                        } else {
                            Utils.Toast( res.getResponseMessage(), isto);
                        }

                    } catch (Exception e) {
                        progDialog.dismiss();
                        e.printStackTrace();
                        Utils.Erro(e.getMessage(), isto);
                    }
                }
            }).start();
        }
    }
}
