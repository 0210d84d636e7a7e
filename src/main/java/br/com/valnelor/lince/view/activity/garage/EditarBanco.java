/*
 * Reuses the bank-registration layout to edit the bank, agency and account of the shared
 * registration object. The fields are prefilled from
 * UsuarioRepositorioEstacionamento.UsuarioCadastro, and the bank field opens a list dialog instead
 * of free typing. Continuar checks the three fields in order, sends the edit on a background
 * thread behind a progress dialog, and closes the screen only when the server accepts it.
 */
package br.com.valnelor.lince.view.activity.garage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.model.UsuarioGaragem;
import br.com.valnelor.lince.service.UsuarioRepositorioEstacionamento;
import br.com.valnelor.lince.util.Utils;
import br.com.valnelor.lince.view.activity.BaseActivity;

public class EditarBanco extends BaseActivity{

	private EditText opcoesBanco;
	/**
	 * The same object as UsuarioRepositorioEstacionamento.UsuarioCadastro, not a copy, so edits
	 * made in Continuar reach the shared object at once.
	 */
	private UsuarioGaragem user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cadastrobanco);
		((TextView) findViewById(R.id.topo_titulo)).setText("Editar dados bancários");
		((Button) findViewById(R.id.botaoSalvar)).setText("Salvar");

		opcoesBanco = (EditText) findViewById(R.id.cadastro_banco);
		opcoesBanco.setClickable(true);
		opcoesBanco.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showOpcoesBanco();
			}
		});
		// The terms and policy links belong to the registration flow and are hidden when editing.
		findViewById(R.id.link_termo).setVisibility(View.GONE);
		findViewById(R.id.link_politica).setVisibility(View.GONE);
		populateDados();

	}

	public void populateDados() {
		user = UsuarioRepositorioEstacionamento.UsuarioCadastro;
		((EditText) findViewById(R.id.cadastro_banco)).setText(user.Banco);
		((EditText) findViewById(R.id.cadastro_agencia)).setText(user.Agencia);
		((EditText) findViewById(R.id.cadastro_conta)).setText(user.Conta);
		
	}

	public void Continuar(View view) {
		hideKeyboard();
		// The new values are written into the shared object before validation, so they stay there
		// even if validation fails or the server refuses.
		user.Banco = ((EditText) findViewById(R.id.cadastro_banco)).getText()
				.toString();
		user.Agencia = ((EditText) findViewById(R.id.cadastro_agencia))
				.getText().toString();
		user.Conta = ((EditText) findViewById(R.id.cadastro_conta)).getText()
				.toString();

		// Only the first empty field is reported, in the order bank, agency, account; a field with
		// only spaces passes.
		if (user.Banco.equals("")) {
			Utils.Toast("Você deve preencher o campo Banco", this);
		} else if (user.Agencia.equals("")) {
			Utils.Toast("Você deve preencher o campo Agência", this);
		} else if (user.Conta.equals("")) {
			Utils.Toast("Você deve preencher o campo Conta", this);
		} else {

			UsuarioRepositorioEstacionamento.UsuarioCadastro = user;

			final ProgressDialog progDialog = Utils.Carregando("Cadastrando...", isto);
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Resposta res = UsuarioRepositorioEstacionamento.Editar(user);
						progDialog.dismiss();
						// A refusal is shown like an error, and the screen stays.
						if (!res.isSuccess()) throw new Exception(res.getResponseMessage());
						Utils.Toast("Dados editados com sucesso!", isto);
						UsuarioRepositorioEstacionamento.UsuarioCadastro = user;
						finish();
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
	
	public void showOpcoesBanco() {
		AlertDialog.Builder builder = new AlertDialog.Builder(isto);
		final ListView listview = new ListView(isto);
		LinearLayout layout = new LinearLayout(isto);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(listview);
		builder.setView(layout);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.bancos, android.R.layout.simple_list_item_1);
		listview.setAdapter(adapter);

		builder.setTitle("Selecione");

		// The dialog is created before the click listener is attached, so the listener can dismiss
		// it after putting the picked bank name into the field.
		final AlertDialog alert = builder.create();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View column, int position,
					long id) {
				String banco = parent.getAdapter().getItem(position).toString();
				opcoesBanco.setText(banco);
				alert.dismiss();
			}
		});
		alert.show();
	}

	
}
