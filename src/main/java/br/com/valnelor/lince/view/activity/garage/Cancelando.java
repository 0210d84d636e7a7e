/*
 * Asks for a reason and cancels the request whose ID arrives in the intent extras; the client name
 * from the extras is shown in the name field. Enviar refuses an empty reason, then calls the
 * repository on a background thread behind a progress dialog. The dialog is dismissed on every
 * outcome, and the screen finishes only when the response reports success.
 */
package br.com.valnelor.lince.view.activity.garage;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.util.Utils;
import br.com.valnelor.lince.view.activity.BaseActivity;

public class Cancelando extends BaseActivity {

	protected EditText comentarioCampo;
	protected int ID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancelando);
		((TextView) findViewById(R.id.topo_titulo)).setText("Cancelando");
		comentarioCampo = (EditText) findViewById(R.id.comentario);
		Bundle bundle = getIntent().getExtras();

		// The extras must contain the ID; getExtras returns null when none were passed.
		this.ID = bundle.getInt("ID");
		((EditText) findViewById(R.id.nome))
				.setText(bundle.getString("Cliente"));

	}

	public void Enviar(View view) {
		hideKeyboard();
		final String comentario = comentarioCampo.getText().toString();
		if (comentario.length() == 0) {
			Utils.Toast("Você deve informar o motivo do cancelamento.", isto);
		} else {
			final ProgressDialog progDialog = Utils.Carregando("Enviando...", isto);
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// The network call runs off the main thread; the failure message comes
						// from the response, or from the exception if the call throws.
						Resposta res = UsuarioRepositorio.cancelarEstacionamento(
								ID, comentario);
						progDialog.dismiss();
						if (res.isSuccess()) {
							Utils.Toast("Solicitação cancelada!", isto);
							finish();
						} else {
							Utils.Toast(res.getResponseMessage(), isto);
						}
					} catch (Exception e) {
						progDialog.dismiss();
						e.printStackTrace();
						Utils.Erro(e.getMessage(), isto);
					}
				}
			});
			t.start();

		}
	}

}
