/*
 * Wraps the backend endpoints used by the garage-owner side; each method builds fields or a path
 * and returns RepositorioBase's Resposta unchanged. Editar reads the logged-in user from
 * UsuarioRepositorio to decide whether to add account-type fields, and uploads the garage photos
 * together with the form. getLatitudeLongitude and getCEPEndereco swallow every error and return
 * null instead of throwing, so callers must test the result.
 */
package br.com.valnelor.lince.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import br.com.valnelor.lince.model.Estacionado;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.model.UsuarioGaragem;

import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Endpoints for the parking or garage side. Geocoding and CEP lookup call external public services
 * directly instead of going through RepositorioBase; their hosts come from the system properties
 * lince.geocoder and lince.cep, the public services being the defaults.
 */
public class UsuarioRepositorioEstacionamento extends RepositorioBase {
	public static Context contextBase = null;


	public static SharedPreferences SharedPref;
	public static UsuarioGaragem UsuarioCadastro = null;
	public static Estacionado estacionadoObj;

	/**
	 * Needs a logged-in user in UsuarioRepositorio. When its TipoEstacionamento is 0, the request
	 * also sends TipoEstacionamento 2 and Status 0; otherwise those two fields are left out.
	 */
	public static Resposta Editar(UsuarioGaragem User) throws Exception {
		List<NameValuePair> Campos = new ArrayList<NameValuePair>(2);
		if (UsuarioRepositorio.getUsuarioLogado().getTipoEstacionamento() == 0) {
			Campos.add(new BasicNameValuePair("TipoEstacionamento", "2"));
			Campos.add(new BasicNameValuePair("Status", "0"));
		}
		Campos.add(new BasicNameValuePair("CEP", User.CEP));
		Campos.add(new BasicNameValuePair("Endereco", User.Endereco));
		Campos.add(new BasicNameValuePair("Numero", User.Numero));
		Campos.add(new BasicNameValuePair("Complemento", User.Complemento));
		Campos.add(new BasicNameValuePair("Bairro", User.Bairro));
		Campos.add(new BasicNameValuePair("Cidade", User.Cidade));
		Campos.add(new BasicNameValuePair("Estado", User.Estado));
		Campos.add(new BasicNameValuePair("Latitude", User.Latitude));
		Campos.add(new BasicNameValuePair("Longitude", User.Longitude));
		Campos.add(new BasicNameValuePair("Documento", User.Documento));
		Campos.add(new BasicNameValuePair("Horario_De", User.HorarioDe));
		Campos.add(new BasicNameValuePair("Horario_Ate", User.HorarioAte));
		Campos.add(new BasicNameValuePair("DiaDe", User.DiaDe));
		Campos.add(new BasicNameValuePair("DiaAte", User.DiaAte));
		Campos.add(new BasicNameValuePair("Banco", User.Banco));
		Campos.add(new BasicNameValuePair("Agencia", User.Agencia));
		Campos.add(new BasicNameValuePair("Conta", User.Conta));
		// ValorGaragem is turned into text by concatenation with an empty string.
		Campos.add(new BasicNameValuePair("ValorGaragem", User.ValorGaragem + ""));

		// An empty array is sent when there are no photos, so Post always receives a non-null
		// photo array.
		Uri[] fotos = new Uri[] {};
		if (User.Fotos != null) {
			// Presizing lets toArray fill this array in place instead of allocating another.
			fotos = new Uri[User.Fotos.size()];
			fotos = User.Fotos.toArray(fotos);
		}

		return Post("estacionamentos/meus-dados", Campos, fotos);
	}

	public static Resposta meusDados() throws Exception {

		return Get("estacionamentos/meus-dados");
	}

	/**
	 * The owner's receipts are the stays filtered by Status=3; aguardando queries the same
	 * endpoint with Status=1.
	 */
	public static Resposta meusRecibos() throws Exception {

		return Get("estacionados?Status=3");
	}

	public static Resposta aguardando() throws Exception {

		return Get("estacionados?Status=1");
	}

	public static Resposta meusRepasses() throws Exception {

		return Get("repasses");
	}

	/**
	 * Sends the same request as UsuarioRepositorio.IniciarEstacionamento.
	 */
	public static Resposta IniciarEstacionamento(String Estacionamento_ID, String Veiculo_ID) throws Exception {
		List<NameValuePair> Campos = new ArrayList<NameValuePair>(2);
		Campos.add(new BasicNameValuePair("Estacionamento_ID", Estacionamento_ID));
		Campos.add(new BasicNameValuePair("Veiculo_ID", Veiculo_ID));
		return Post("estacionados", Campos);
	}

	/**
	 * Both ID and Situacao go in the path, so ID 15 and Situacao 2 give
	 * estacionados/situacao/15/2.
	 */
	public static Resposta situacaoEstacionado(int ID, int Situacao) throws Exception {
		return Get("estacionados/situacao/" + ID + "/" + Situacao);
	}

	public static Resposta status() throws Exception {
		return Get("estacionamentos/status");
	}

	public static Resposta Finalizar(String qrcode) throws Exception {
		return Finalizar(qrcode, false);
	}

	/**
	 * Sends the scanned QR code text with force encoded as 1 or 0. The one-argument overload
	 * always sends 0.
	 */
	public static Resposta Finalizar(String qrcode, boolean force) throws Exception {
		List<NameValuePair> Campos = new ArrayList<NameValuePair>(2);
		Campos.add(new BasicNameValuePair("QRCode", qrcode));
		Campos.add(new BasicNameValuePair("Force", force ? "1" : "0"));
		return Post("estacionados/qrcode", Campos);
	}

	/**
	 * Returns null on any failure. A network error leaves responseString empty, and parsing "" or
	 * a reply without results[0].geometry.location throws, which is caught below.
	 */
	public static LatLng getLatitudeLongitude(String address) {
		String responseString = "";
		try {
			// The parameter is reassigned to its UTF-8 URL-encoded form before it is appended to
			// the query.
			address = URLEncoder.encode(address, "utf-8");
			HttpPost httppost = new HttpPost(System.getProperty("lince.geocoder", "https://maps.google.com/") + "maps/api/geocode/json?address=" + address
					+ "&sensor=false");
			HttpClient client = new DefaultHttpClient();
			HttpResponse response;
			response = client.execute(httppost);
			responseString = EntityUtils.toString(response.getEntity());
		} catch (ClientProtocolException e) {
		} catch (Exception e) {
		}

		LatLng pos = null;
		try {
			JSONObject jsonObject = new JSONObject(responseString);

			// Only the first result is used. An empty results array makes getJSONObject(0) throw,
			// which ends in null.
			double longitude = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry")
					.getJSONObject("location").getDouble("lng");

			double latitude = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry")
					.getJSONObject("location").getDouble("lat");
			pos = new LatLng(latitude, longitude);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return pos;
	}

	/**
	 * Returns the reply as a JSONObject without checking its fields. Returns null when the request
	 * failed or the body is not a JSON object.
	 */
	public static JSONObject getCEPEndereco(String CEP) {
		String responseString = "";

		try {

			// The CEP is URL-encoded and placed in the path segment before /json/.
			HttpGet httpGet = new HttpGet(System.getProperty("lince.cep", "https://viacep.com.br/") + "ws/" + URLEncoder.encode(CEP, "utf-8") + "/json/");
			HttpClient client = new DefaultHttpClient();
			HttpResponse response;
			response = client.execute(httpGet);
			responseString = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
		}

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(responseString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Sends the same request as UsuarioRepositorio.avaliar.
	 */
	public static Resposta avaliar(int EstacionadoID, Float avaliacao, String comentario) throws Exception {
		List<NameValuePair> Campos = new ArrayList<NameValuePair>(2);
		Campos.add(new BasicNameValuePair("Nota", avaliacao + ""));
		Campos.add(new BasicNameValuePair("Comentario", comentario));
		Campos.add(new BasicNameValuePair("Estacionado_ID", EstacionadoID + ""));
		return Post("avaliacoes", Campos);
	}

	public static Resposta iniciarConversa(int ID) throws Exception {
		return Get("estacionados/iniciar-conversa/" + ID);
	}

	/**
	 * liberarGaragem and cancelarGaragem differ only in the path segment; both send the stay ID in
	 * the path with GET.
	 */
	public static Resposta liberarGaragem(int ID) throws Exception {
		return Get("estacionados/liberar-garagem/" + ID);
	}

	public static Resposta cancelarGaragem(int ID) throws Exception {
		return Get("estacionados/cancelar-garagem/" + ID);
	}

	/**
	 * Takes no ID; the path is fixed and ends with a slash.
	 */
	public static Resposta cancelarContaGaragem() throws Exception {
		return Get("estacionamentos/cancelar-conta-garagem/");
	}

}
