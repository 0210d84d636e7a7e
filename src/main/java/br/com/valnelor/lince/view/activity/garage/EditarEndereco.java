/*
 * Edits the stored address of the current garage user on a form backed by a map. onCreate fills
 * the form from the repository's shared user object and asks for the map asynchronously;
 * onMapReady then places a marker at the stored coordinates. Leaving the CEP field starts a lookup
 * that fills street, district, city and state, while LocalizarEndereco geocodes the whole address
 * and moves the marker. Continuar validates, writes the latest coordinates into the user and sends
 * the edit, closing the screen only on success. Each lookup and the save run on their own thread,
 * and view updates are posted back with runOnUiThread.
 */
package br.com.valnelor.lince.view.activity.garage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.custom.CustomScrollView;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.model.UsuarioGaragem;
import br.com.valnelor.lince.service.UsuarioRepositorioEstacionamento;
import br.com.valnelor.lince.util.Utils;
import br.com.valnelor.lince.view.activity.BaseActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

public class EditarEndereco extends BaseActivity  implements OnMapReadyCallback {
	
	public GoogleMap gmap;
	public MapFragment mapFragment;
	public Marker meuLocal;
	private EditText opcoesEstado;
	private UsuarioGaragem user;
	/**
	 * State code, set upper-cased from the CEP lookup or as picked in the state dialog.
	 */
	private String Estado = "";
	/**
	 * Coordinates that Continuar saves: loaded from the user in populateDados and replaced after
	 * each successful geocode in LocalizarEndereco.
	 */
	double Latitude = 0, Longitude = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cadastroendereco);
		((TextView)findViewById(R.id.topo_titulo)).setText("Editar endereço");
		((Button)findViewById(R.id.botaoSalvar)).setText("Salvar");
		
		// Clicking the state field opens the pick list built from R.array.estados.
		opcoesEstado = (EditText) findViewById(R.id.cadastro_estado);
		opcoesEstado.setClickable(true);
		opcoesEstado.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showOpcoesEstado();
			}
		});
		
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
		final CustomScrollView c = (CustomScrollView) findViewById(R.id.customscroll);
		c.addInterceptScrollView(findViewById(R.id.map));
		
		EditText cep = ((EditText) findViewById(R.id.cadastro_cep));
		cep.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
					// The lookup runs only when the CEP field loses focus, so it uses the text as
					// finally typed.
					if (!hasFocus) {
						LocalizarCEP(((EditText) findViewById(R.id.cadastro_cep)).getText().toString());
					}
			}
		});
		
		populateDados();
	}
	
	public void populateDados(){
		// user is the same object as the repository's static UsuarioCadastro, not a copy, so
		// verificarCampos writes form values into it before any save succeeds.
		user = UsuarioRepositorioEstacionamento.UsuarioCadastro;
		
		((EditText) findViewById(R.id.cadastro_endereco)).setText(user.Endereco);
		((EditText) findViewById(R.id.cadastro_numero)).setText(user.Numero);
		((EditText) findViewById(R.id.cadastro_complemento)).setText(user.Complemento);
		((EditText) findViewById(R.id.cadastro_bairro)).setText(user.Bairro);
		((EditText) findViewById(R.id.cadastro_cidade)).setText(user.Cidade);
		((EditText) findViewById(R.id.cadastro_estado)).setText(user.Estado);
		((EditText) findViewById(R.id.cadastro_cep)).setText(user.CEP);
		// Double.parseDouble throws if the stored coordinates are null or not numeric, which would
		// end onCreate with an exception.
		Latitude = Double.parseDouble(user.Latitude);
		Longitude = Double.parseDouble(user.Longitude);
	}
	
	/**
	 * Copies every form field into user, then checks the required ones in the order CEP, street,
	 * district, city, state and toasts only the first empty one; number and complement may stay
	 * empty. Only an exact empty string fails, so a field of spaces passes.
	 */
	public boolean verificarCampos(){
		hideKeyboard();

		boolean ret;
		user.Endereco = ((EditText) findViewById(R.id.cadastro_endereco)).getText().toString();
		user.Numero = ((EditText) findViewById(R.id.cadastro_numero)).getText().toString();
		user.Complemento = ((EditText) findViewById(R.id.cadastro_complemento)).getText().toString();
		user.Bairro = ((EditText) findViewById(R.id.cadastro_bairro)).getText().toString();
		user.Cidade = ((EditText) findViewById(R.id.cadastro_cidade)).getText().toString();
		user.Estado = ((EditText) findViewById(R.id.cadastro_estado)).getText().toString();
		user.CEP = ((EditText) findViewById(R.id.cadastro_cep)).getText().toString();
		
		if(user.CEP.equals("")){
			Utils.Toast("Você deve preencher o campo CEP", this);
			ret = false;
		}else if(user.Endereco.equals("")){
			Utils.Toast("Você deve preencher o campo Logradouro", this);
			ret = false;
		}else if(user.Bairro.equals("")){
			Utils.Toast("Você deve preencher o campo Bairro", this);
			ret = false;
		}else if(user.Cidade.equals("")){
			Utils.Toast("Você deve preencher o campo Cidade", this);
			ret = false;
		}else if(user.Estado.equals("")){
			Utils.Toast("Você deve preencher o campo Estado", this);
			ret = false;
		}else{
			ret = true;
		} 
		return ret;
	}
	
	public void LocalizarCEP(final String CEP){
		// Searches only when eight characters remain after trimming and dropping hyphens:
		// "12345-678" becomes "12345678" and is looked up, while "1234-567" has seven and is
		// ignored without a message.
		if(CEP.trim().replace("-", "").length() == 8){

			final ProgressDialog progDialog = Utils.Carregando("Pesquisando CEP...", isto);
			new Thread(new Runnable() {

				@Override
				public void run() {
					final JSONObject end = UsuarioRepositorioEstacionamento.getCEPEndereco(CEP);
					// The dialog is dismissed before the result is checked, so it closes on both
					// outcomes.
					progDialog.dismiss();
					// A response carrying an "erro" key means the CEP was not found; the form
					// fields are then left as they were.
					if(end.has("erro")){
						isto.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast toast = Toast.makeText(isto, "CEP não encontrado! Por favor confira o CEP informado ou verifique no site dos correios.", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
								toast.show();								
							}
						});						
					}else{
						// optString yields an empty string for a missing key, so an absent part
						// clears the matching field.
						isto.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								((EditText)findViewById(R.id.cadastro_endereco)).setText(end.optString("logradouro"));
								((EditText)findViewById(R.id.cadastro_bairro)).setText(end.optString("bairro"));
								((EditText)findViewById(R.id.cadastro_cidade)).setText(end.optString("localidade"));
								((EditText)findViewById(R.id.cadastro_estado)).setText(end.optString("uf"));
								Estado = end.optString("uf").toUpperCase();
								// Focus moves to the number field, which the lookup cannot fill;
								// the keyboard is forced open only if the focus request succeeds.
								if (findViewById(R.id.cadastro_numero).requestFocus())
		                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		                        
							}
						});
					}
				}
			}).start();
		}
	}
	
	public void LocalizarEndereco(View view){

		// Validation comes first because the geocoder gets the address built from the fields that
		// verificarCampos has just copied into user.
		if(verificarCampos()){
			final ProgressDialog progDialog = Utils.Carregando("Pesquisando endereço...", isto);
			new Thread(new Runnable() {

				@Override
				public void run() {
					final LatLng pos = UsuarioRepositorioEstacionamento.getLatitudeLongitude(user.getEnderecoCompleto());
					progDialog.dismiss();
					// When no position is found, the coordinates and marker keep their previous
					// values.
					if(pos == null){
						Utils.Toast("Endereço inválido!", isto);
					}else{
						isto.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Latitude = pos.latitude;
								Longitude = pos.longitude;
								// meuLocal and gmap are assigned only in onMapReady; before the
								// map has loaded only the coordinates are kept.
								if (gmap != null) {
									meuLocal.setPosition(pos);
									CameraUpdate cam = CameraUpdateFactory.newLatLngZoom(meuLocal.getPosition(), 13);
									gmap.animateCamera(cam);
								}
								
								// The scroll is posted rather than run at once so it happens after
								// the current UI work; it moves the form down to the bottom edge
								// of the Salvar button.
								Handler handler = new Handler();
			                    handler.post(new Runnable() {

			                        @Override
			                        public void run()
			                        {
			                            findViewById(R.id.customscroll).scrollTo(0, findViewById(R.id.botaoSalvar).getBottom());
			                        }
			                    }); 
							}
						});
					}
				}}).start();
		}
	}	

	public void Continuar(View view){
		
		if(verificarCampos()){
			// Saved as strings: either the coordinates loaded in populateDados or those of the
			// last successful geocode.
			user.Latitude = String.valueOf(Latitude);
			user.Longitude = String.valueOf(Longitude);
			final ProgressDialog progDialog = Utils.Carregando("Salvando...", isto);
			new Thread(new Runnable() {

				@Override
				public void run() {

					try{
						Resposta res = UsuarioRepositorioEstacionamento.Editar(user);
						progDialog.dismiss();
						// A refusal is shown like an error, and the screen stays.
						if (!res.isSuccess()) throw new Exception(res.getResponseMessage());
						Utils.Toast("Dados editados com sucesso!", isto);
						// Reached only when the server accepts the edit. The activity then
						// closes.
						UsuarioRepositorioEstacionamento.UsuarioCadastro = user;
						finish();
					}catch(Exception ex){
						// Dismissed here as well so the dialog closes when Editar throws or the
						// edit is refused; the exception message is then shown through Utils.Erro.
						progDialog.dismiss();
						ex.printStackTrace();
						Utils.Erro(ex.getMessage(), isto);						
					}
				}
				
			}).start();			
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// The marker starts at the stored coordinates loaded in populateDados.
		LatLng posicao = new LatLng(Latitude, Longitude);
		gmap = map;		
		
		// The device-location layer stays off, so the address marker is the only position shown;
		// zoom 13 matches the level LocalizarEndereco uses.
		map.setMyLocationEnabled(false);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(posicao, 13));
		meuLocal = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.image_marker_eu)).title("Meu Local").position(posicao));	
	}
	
	public void showOpcoesEstado() {

		AlertDialog.Builder builder = new AlertDialog.Builder(isto);

		final ListView listview = new ListView(isto);
		LinearLayout layout = new LinearLayout(isto);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(listview);
		builder.setView(layout);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.estados, android.R.layout.simple_list_item_1);
		listview.setAdapter(adapter);

		builder.setTitle("Selecione");

		final AlertDialog alert = builder.create();

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position,
					long arg3) {

				// The chosen label is written both into the form field, which verificarCampos
				// reads, and into Estado.
				String estado = adapter.getAdapter().getItem(position).toString();

				opcoesEstado.setText(estado);

				Estado = estado;
				// One choice closes the dialog; closing it without a choice leaves the field
				// unchanged.
				alert.dismiss();
			}
		});
		alert.show();
	}
}
