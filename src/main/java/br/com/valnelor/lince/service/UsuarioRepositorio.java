/*
 * Keeps the client session in static state and wraps the client-side backend endpoints as short
 * static calls. The logged-in Usuario lives in UsuarioLogado and is mirrored to SharedPreferences
 * as Gson JSON under the key UsuarioLogado, with a saved card under Cartao. setUsuarioLogado
 * writes through to preferences, setUsuarioLogado2 sets memory only, loadUsuarioLogado reads the
 * stored user back, and clearUsuarioLogado blanks both keys. SharedPref has to be assigned before
 * the store, load and clear methods run. The other methods build form fields or query strings,
 * pass them to Get, Post, Put or Delete from RepositorioBase, and return its Resposta unchanged.
 */
package br.com.valnelor.lince.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import br.com.valnelor.lince.model.Cartao;
import br.com.valnelor.lince.model.Estacionado;
import br.com.valnelor.lince.model.Estacionamento;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.model.Usuario;
import br.com.valnelor.lince.model.UsuarioGaragem;
import br.com.valnelor.lince.model.Veiculo;
import br.com.valnelor.lince.util.Utils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UsuarioRepositorio extends RepositorioBase
{

	public static Context contextBase = null;

	public static String LoginEmail = "";
	public static String LoginSenha = "";
	
	protected static Usuario UsuarioLogado = null;
	/**
	 * Backing store for the persisted session. storeUsuarioLogado calls Utils.loadPrefs when this
	 * is null, but storeCartao, clearUsuarioLogado, loadUsuarioLogado and loadCartao use it
	 * directly.
	 */
	public static SharedPreferences SharedPref;
	public static UsuarioGaragem UsuarioCadastroGaragem = null;
	// Estacionamento
	public static Estacionamento EstacionamentoSelecionado;
	public static Estacionado EstacionadoRealizado;
	public static Veiculo VeiculoEditando;
	public static String[] FotosEstacionamento;
	public static Estacionado estacionadoObj;
	
	
	/**
	 * Sets the session user and persists it at once through storeUsuarioLogado. Passing null
	 * clears memory only, because storeUsuarioLogado skips a null user and leaves the earlier JSON
	 * in place.
	 */
	public static void setUsuarioLogado(Usuario User) {
		UsuarioLogado = User;
		storeUsuarioLogado();
	}
	/**
	 * Memory-only variant of setUsuarioLogado: preferences keep whatever JSON was stored before.
	 */
	public static void setUsuarioLogado2(Usuario User) {
		UsuarioLogado = User;
	}
	/**
	 * When no user is in memory, a synthetic exception is built and handed to ACRA's error
	 * reporter so the missing session gets reported, and then Utils.loadPrefs is called. The
	 * method returns whatever UsuarioLogado holds afterwards, so callers still have to check for
	 * null.
	 */
	public static Usuario getUsuarioLogado() {
		if(UsuarioLogado == null) {
			try {
				throw new Exception("UsuarioLogado == null");
			} catch (Exception e) {
				ACRA.getErrorReporter().handleException(e);
				Utils.loadPrefs();
			}

		}

		return UsuarioLogado;
	}
	/**
	 * Goes through getUsuarioLogado, so a false result has already produced the ACRA report and
	 * the reload attempt.
	 */
	public static boolean isLogado() {

		return getUsuarioLogado() != null;
	}
	
	/**
	 * Serializes the whole Usuario with Gson and writes it synchronously with commit. Does nothing
	 * when no user is set.
	 */
	public static void storeUsuarioLogado()
	{
		if(UsuarioLogado != null) {
			// Utils.loadPrefs is relied on to assign SharedPref before edit is called on it.
			if(SharedPref == null){
				Utils.loadPrefs();
			}
			SharedPreferences.Editor prefsEditor = SharedPref.edit();
			Gson gson = new Gson();
			String json = gson.toJson(UsuarioLogado);
			prefsEditor.putString("UsuarioLogado", json);
			prefsEditor.commit();		
		}
	}
	/**
	 * Saves the card as JSON under the key Cartao; SharedPref must already be set.
	 */
	public static void storeCartao(Cartao cartao)
	{
		SharedPreferences.Editor prefsEditor = SharedPref.edit();
		Gson gson = new Gson();
		String json = gson.toJson(cartao);
		prefsEditor.putString("Cartao", json);
		prefsEditor.commit();
	}
	
	/**
	 * Logout overwrites both keys with empty strings instead of removing them. Gson reads an empty
	 * string as null, so loadUsuarioLogado and loadCartao then return null.
	 */
	public static void clearUsuarioLogado()
	{
		// Preference failures, such as SharedPref not yet being assigned, are only printed, so the
		// in-memory user is still cleared below.
		try {
			SharedPreferences.Editor prefsEditor = SharedPref.edit();
			prefsEditor.putString("UsuarioLogado", "");
			prefsEditor.putString("Cartao", "");
			prefsEditor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		UsuarioLogado = null;
	}
	/**
	 * Replaces the in-memory user with the stored one, even when that is null because the key is
	 * missing or blank.
	 */
	public static Usuario loadUsuarioLogado()
	{
		Gson gson = new Gson();
		String json = SharedPref.getString("UsuarioLogado", "");
		Usuario obj = gson.fromJson(json, Usuario.class);
		UsuarioLogado = obj;
		return obj;
	}
	/**
	 * Unlike loadUsuarioLogado, this only returns the card and keeps no static copy.
	 */
	public static Cartao loadCartao()
	{
		Gson gson = new Gson();
		String json = SharedPref.getString("Cartao", "");
		return gson.fromJson(json, Cartao.class);
	}
	
	/**
	 * Password login. TipoToken is always sent as 1 alongside the device Token.
	 */
	public static Resposta Logar(String Email, String Senha, String Token) throws Exception
    {
        // The 2 is only an initial capacity; the list grows to hold all four fields.
        List<NameValuePair> Campos = new ArrayList<NameValuePair>(2);
        Campos.add(new BasicNameValuePair("Email", Email));
        Campos.add(new BasicNameValuePair("Senha", Senha));
        Campos.add(new BasicNameValuePair("Token", Token));
        Campos.add(new BasicNameValuePair("TipoToken", "1"));
        return Post("clientes/login", Campos);
    }
	
	/**
	 * Sends the profile fields from user plus the same device Token and TipoToken pair that Logar
	 * sends.
	 */
	public static Resposta LogarFacebook(Usuario user, String Token) throws Exception
    {
        List<NameValuePair> Campos = new ArrayList<NameValuePair>(2);
        Campos.add(new BasicNameValuePair("Email", user.getEmail()));
        Campos.add(new BasicNameValuePair("Nome", user.getNome()));
        Campos.add(new BasicNameValuePair("FacebookID", user.getFacebookID()));
        Campos.add(new BasicNameValuePair("FacebookToken", user.getFacebookToken()));
        Campos.add(new BasicNameValuePair("Token", Token));
        Campos.add(new BasicNameValuePair("TipoToken", "1"));
        return Post("clientes/login-facebook", Campos);
    }

	/**
	 * The Resposta is discarded, so only a thrown exception signals failure.
	 */
	public static void RemoverDevice(String Token) throws Exception
    {
        List<NameValuePair> Campos = new ArrayList<NameValuePair>(2);
        Campos.add(new BasicNameValuePair("Token", Token));
        Post("clientes/remover-device",  Campos);
    }
	
	public static Resposta EsqueciSenha(String Email) throws Exception
    {
        List<NameValuePair> Campos = new ArrayList<NameValuePair>(2);
        Campos.add(new BasicNameValuePair("Email", Email));
        return Post("clientes/esqueci-senha", Campos);
    }
	
	/**
	 * Registration sends the account fields and the first vehicle in one request. Tipo is
	 * concatenated with an empty string to produce its text value.
	 */
	public static Resposta Cadastrar(Usuario User, Veiculo vei) throws Exception
    {
        List<NameValuePair> Campos = new ArrayList<NameValuePair>(2);
        Campos.add(new BasicNameValuePair("Nome", User.getNome()));
        Campos.add(new BasicNameValuePair("Email", User.getEmail()));
        Campos.add(new BasicNameValuePair("Telefone", User.getTelefone()));
        Campos.add(new BasicNameValuePair("Senha", User.getSenha()));
        Campos.add(new BasicNameValuePair("Senha2", User.getSenha2()));
        
        Campos.add(new BasicNameValuePair("Placa", vei.Placa));
        Campos.add(new BasicNameValuePair("Tipo", vei.Tipo + ""));

        return Post("clientes",  Campos);
    }
	
	/**
	 * Sends only name, email and phone; password changes go through AlterarSenha.
	 */
	public static Resposta Editar(Usuario User) throws Exception
    {
        List<NameValuePair> Campos = new ArrayList<NameValuePair>(2);
        Campos.add(new BasicNameValuePair("Nome", User.getNome()));
        Campos.add(new BasicNameValuePair("Email", User.getEmail()));
        Campos.add(new BasicNameValuePair("Telefone", User.getTelefone()));

        return Post("clientes/meus-dados",  Campos);
    }
	
	public static Resposta AlterarSenha(String SenhaAtual, String Senha, String Senha2) throws Exception
    {
        List<NameValuePair> Campos = new ArrayList<NameValuePair>(2);
        Campos.add(new BasicNameValuePair("SenhaAtual", SenhaAtual));
        Campos.add(new BasicNameValuePair("Senha", Senha));
        Campos.add(new BasicNameValuePair("Senha2", Senha2));
        return Post("clientes/alterar-senha",  Campos);
    }
	
	public static Resposta meusDados() throws Exception {

		return Get("clientes/meus-dados");
	}
	
	/**
	 * Coordinates use Java's default double formatting, so -23.55 and -46.63 give
	 * ?Latitude=-23.55&Longitude=-46.63.
	 */
	public static Resposta buscarEstacionamentos(Location location) throws Exception {
		return Get("estacionamentos/buscar" 
				+ "?Latitude=" + location.getLatitude()
				+ "&Longitude=" + location.getLongitude()
				);
	}
	/**
	 * The address is URL-encoded as UTF-8, so "Rua A, 10" becomes Rua+A%2C+10.
	 */
	public static Resposta buscarEnderecoEstacionamentos(String endereco) throws Exception {
		return Get("estacionamentos/buscar-endereco" 
				+ "?Endereco=" + java.net.URLEncoder.encode(endereco, "utf-8")
				);
	}
	public static Resposta getEstacionamento(int ID) throws Exception {
		return Get("estacionamentos/" + ID);
	}
	
	public static Resposta meusVeiculos() throws Exception {
		return meusVeiculos(false);
	}
	
	/**
	 * With true, SemEstacionados=1 is added to the query. With false, which is what the
	 * no-argument overload passes, the URL has no query.
	 */
	public static Resposta meusVeiculos(boolean semEstacionados) throws Exception {
		String append = "";
		if(semEstacionados) {
			append  = "?SemEstacionados=1";
		}
		return Get("veiculos/meus-veiculos" + append);
	}
	
	public static Resposta meusRecibos() throws Exception {
		return Get("estacionados");
	}
	
	/**
	 * ID goes in the path and the reason goes in the form body.
	 */
	public static Resposta cancelarEstacionamento(int ID, String motivo) throws Exception {
		List<NameValuePair> Campos = new ArrayList<NameValuePair>(2);
        Campos.add(new BasicNameValuePair("Motivo", motivo));
		return Post("estacionados/cancelar/"+ ID, Campos);
	}
	
	public static Resposta meusPagamentos() throws Exception {
		return Get("pagamentos");
	}
	
	public static Resposta AdicionarVeiculo(Veiculo veiculo) throws Exception {
		List<NameValuePair> Campos = new ArrayList<NameValuePair>(2);
        Campos.add(new BasicNameValuePair("Placa", veiculo.Placa));
        Campos.add(new BasicNameValuePair("Tipo", veiculo.Tipo + ""));
		return Post("veiculos", Campos);
	}
	
	/**
	 * Sends the same fields as AdicionarVeiculo, but with PUT to the vehicle's own path.
	 */
	public static Resposta EditarVeiculo(int ID, Veiculo veiculo) throws Exception {
		List<NameValuePair> Campos = new ArrayList<NameValuePair>(2);
        Campos.add(new BasicNameValuePair("Placa", veiculo.Placa));
        Campos.add(new BasicNameValuePair("Tipo", veiculo.Tipo + ""));
		return Put("veiculos/" + ID, Campos);
	}
	
	public static Resposta RemoverVeiculo(int ID) throws Exception {
		return Delete("veiculos/" + ID);
	}
	
	/**
	 * Needs a logged-in user. With none, getUsuarioLogado returns null and getID throws a
	 * NullPointerException before any request is made.
	 */
	public static Resposta Remover() throws Exception {
		return Delete("clientes/" + getUsuarioLogado().getID());
	}
	
	public static Resposta AdicionarPagamento(Cartao cartao, double valor) throws Exception
    {
        List<NameValuePair> Campos = new ArrayList<NameValuePair>(2);
        // %.2f follows the default locale, so 12.5 may format as 12,50; replacing commas gives
        // 12.50 in either case.
        Campos.add(new BasicNameValuePair("Valor", String.format("%.2f", valor).replaceAll(",", ".")));
        Campos.add(new BasicNameValuePair("Bandeira", cartao.Bandeira));
        Campos.add(new BasicNameValuePair("Token", cartao.Token));
        Campos.add(new BasicNameValuePair("Cartao", cartao.Numero));
        Campos.add(new BasicNameValuePair("Nome", cartao.Nome));
        // Validade is plain concatenation after "20", so Ano "27" and Mes "03" give 202703.
        Campos.add(new BasicNameValuePair("Validade", "20" + cartao.Ano + cartao.Mes));
        return Post("pagamentos",  Campos);
    }
	
	public static Resposta IniciarEstacionamento(String Estacionamento_ID, String Veiculo_ID) throws Exception {
		List<NameValuePair> Campos = new ArrayList<NameValuePair>(2);
		Campos.add(new BasicNameValuePair("Estacionamento_ID", Estacionamento_ID));
		Campos.add(new BasicNameValuePair("Veiculo_ID", Veiculo_ID));
        return Post("estacionados",  Campos);
	}
	
	/**
	 * IDEstacionados goes into the query exactly as passed.
	 */
	public static Resposta status(String IDEstacionados) throws Exception {
		return Get("clientes/status" 
				+ "?ID=" + IDEstacionados
				);
	}
	
	public static Resposta pagar(int ID) throws Exception {
		return Get("pagamentos/pagar/" + ID);
	}
	
	/**
	 * avaliacao becomes text by concatenation, so 4.5f gives "4.5" and a null Float gives "null".
	 */
	public static Resposta avaliar(int EstacionadoID, Float avaliacao, String comentario) throws Exception {
		List<NameValuePair> Campos = new ArrayList<NameValuePair>(2);
		Campos.add(new BasicNameValuePair("Nota", avaliacao + ""));
		Campos.add(new BasicNameValuePair("Comentario", comentario));
		Campos.add(new BasicNameValuePair("Estacionado_ID", EstacionadoID + ""));
        return Post("avaliacoes",  Campos);
	}
	
	public static Resposta getFotos(int ID) throws Exception {
		return Get("estacionamentos/fotos/" + ID);
	}
	
	public static Resposta confirmarGaragem(int ID) throws Exception {
		return Get("estacionados/confirmar-garagem/" + ID);
	}
	public static Resposta cancelarAluguel(int ID) throws Exception {
		return Get("estacionados/cancelar-aluguel/" + ID);
	}
	/**
	 * The boxed Doubles are concatenated directly, with the same formatting as
	 * buscarEstacionamentos.
	 */
	public static Resposta getDistancia(int ID, Double lat, Double lng) throws Exception {
		return Get("estacionamentos/distancia/" + ID + "?Latitude=" + lat + "&Longitude=" + lng);
	}
}
