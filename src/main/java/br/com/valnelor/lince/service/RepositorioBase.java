/*
 * Sends the app's HTTP requests to the server API and turns each JSON reply into a Resposta. Every
 * request method builds a fresh client from getNewHttpClient, prefixes the path with URL_BASE,
 * asks for JSON and adds the TokenLogado header when UsuarioRepositorio reports a logged-in user.
 * Any failure while sending or parsing is rethrown as a plain Exception carrying a Portuguese
 * message for the user, one for connect timeouts and one for everything else.
 */
package br.com.valnelor.lince.service;

import android.net.Uri;

import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.util.Utils;

import java.io.File;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RepositorioBase {

    protected static final boolean DEBUG = false;

    /**
     * Request paths are appended directly to URL_BASE, so callers pass a relative path with no
     * leading slash. The host comes from the system property lince.servidor, so the app can be
     * pointed at another server; the fixed host stays the default.
     */
    public final static String URL_BASE = System.getProperty("lince.servidor", "https://app.lince.example/") + "api/";
    /**
     * Same host as URL_BASE without the api/ suffix; both are read once when the class loads, so
     * changing the property afterwards has no effect.
     */
    public final static String URL_SERVIDOR = System.getProperty("lince.servidor", "https://app.lince.example/");

    /**
     * A server that accepts no connection within 10 seconds, or sends no data for 10 seconds while
     * a reply is read, makes the request fail with a timeout.
     */
    public static HttpParams getDefaultHTTPParams() {
        HttpParams httpParameters = new BasicHttpParams();

        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);

        HttpConnectionParams.setConnectionTimeout(httpParameters, 10 * 1000);

        HttpConnectionParams.setSoTimeout(httpParameters, 10 * 1000);

        httpParameters.setParameter("http.useragent", "Android Lince 1.0");

        return (httpParameters);
    }

    /**
     * Builds a client whose connection manager can be shared across threads, with plain sockets on
     * port 80 and TLS on 443, using the default parameters. If any of that setup throws, a bare
     * DefaultHttpClient is returned instead, built without getDefaultHTTPParams and so without the
     * 10 second timeouts.
     */
    protected static HttpClient getNewHttpClient() {
        DefaultHttpClient client;

        try {

            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            SchemeRegistry registry = new SchemeRegistry();

            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            registry.register(new Scheme("https", sf, 443));

            HttpParams params = getDefaultHTTPParams();

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            client = new DefaultHttpClient(ccm, params);

        } catch (Exception e) {
            client = new DefaultHttpClient();
        }

        return client;
    }

    public static Resposta Post(String URL, List<NameValuePair> Campos) throws Exception {

        HttpClient httpclient = getNewHttpClient();
        HttpPost httppost = new HttpPost(URL_BASE + URL);

        httppost.addHeader("Accept", "application/json");

        // The token is read outside the try block, so an exception from UsuarioRepositorio escapes
        // with its own message instead of the connection messages below.
        if (UsuarioRepositorio.isLogado()) {
            httppost.addHeader("TokenLogado", UsuarioRepositorio.getUsuarioLogado().getTokenLogado());
        }

        try {
            httppost.setEntity(new UrlEncodedFormEntity(Campos, HTTP.UTF_8));

            HttpResponse response = httpclient.execute(httppost);

            // The status code is not checked: any reply whose body parses as a JSON object, even
            // with an error status, becomes a Resposta.
            String responseString = EntityUtils.toString(response.getEntity());

            // Every reply body is passed to Utils.logBigMessage before parsing, in all five
            // request methods.
            Utils.logBigMessage(responseString);

            // A body that is not a JSON object, such as an HTML error page, makes the JSONObject
            // constructor throw, which lands in the generic catch.
            return new Resposta(new JSONObject(responseString));

        } catch (ConnectTimeoutException e) {

            // Only a connect that fails within 10 seconds maps to the no-connection text; a read
            // timeout is a different exception and gets the generic message.
            throw new Exception("Dispositivo não possui conexão com a internet!");

        } catch (Exception e) {

            throw new Exception("Erro ao fazer a conexão, verifique o seu acesso a internet!");
        }
    }

    /**
     * Same flow as the form Post, sending the fields as a URL-encoded body with the PUT method.
     */
    public static Resposta Put(String URL, List<NameValuePair> Campos) throws Exception {

        HttpClient httpclient = getNewHttpClient();
        HttpPut httpput = new HttpPut(URL_BASE + URL);

        httpput.addHeader("Accept", "application/json");

        if (UsuarioRepositorio.isLogado()) {
            httpput.addHeader("TokenLogado", UsuarioRepositorio.getUsuarioLogado().getTokenLogado());
        }

        try {
            httpput.setEntity(new UrlEncodedFormEntity(Campos, HTTP.UTF_8));

            HttpResponse response = httpclient.execute(httpput);

            String responseString = EntityUtils.toString(response.getEntity());

            Utils.logBigMessage(responseString);

            return new Resposta(new JSONObject(responseString));

        } catch (ConnectTimeoutException e) {

            throw new Exception("Dispositivo não possui conexão com a internet!");

        } catch (Exception e) {

            throw new Exception("Erro ao fazer a conexão, verifique o seu acesso a internet!");
        }
    }

    /**
     * Same flow as Post but with no body, so any parameters have to travel in the URL path.
     */
    public static Resposta Delete(String URL) throws Exception {

        HttpClient httpclient = getNewHttpClient();
        HttpDelete httpdelete = new HttpDelete(URL_BASE + URL);

        httpdelete.addHeader("Accept", "application/json");

        if (UsuarioRepositorio.isLogado()) {
            httpdelete.addHeader("TokenLogado", UsuarioRepositorio.getUsuarioLogado().getTokenLogado());
        }

        try {
            HttpResponse response = httpclient.execute(httpdelete);

            String responseString = EntityUtils.toString(response.getEntity());

            Utils.logBigMessage(responseString);

            return new Resposta(new JSONObject(responseString));

        } catch (ConnectTimeoutException e) {

            throw new Exception("Dispositivo não possui conexão com a internet!");

        } catch (Exception e) {

            throw new Exception("Erro ao fazer a conexão, verifique o seu acesso a internet!");
        }
    }

    /**
     * Same flow as Delete, using the GET method.
     */
    public static Resposta Get(String URL) throws Exception {

        HttpClient httpclient = getNewHttpClient();
        HttpGet httpget = new HttpGet(URL_BASE + URL);

        httpget.addHeader("Accept", "application/json");

        if (UsuarioRepositorio.isLogado()) {
            httpget.addHeader("TokenLogado", UsuarioRepositorio.getUsuarioLogado().getTokenLogado());
        }

        try {

            HttpResponse response = httpclient.execute(httpget);

            String responseString = EntityUtils.toString(response.getEntity());

            Utils.logBigMessage(responseString);

            return new Resposta(new JSONObject(responseString));

        } catch (ConnectTimeoutException e) {

            throw new Exception("Dispositivo não possui conexão com a internet!");

        } catch (Exception e) {

            throw new Exception("Erro ao fazer a conexão, verifique o seu acesso a internet!");
        }
    }

    /**
     * Sends a multipart POST in which each field becomes a UTF-8 text/plain part and each URI a
     * file part, all file parts under the name Fotos[]; two URIs give two Fotos[] parts, and an
     * empty array sends the fields only.
     */
    public static Resposta Post(String URL, List<NameValuePair> Campos, Uri[] uris) throws Exception {

        HttpClient httpclient = getNewHttpClient();
        HttpPost httppost = new HttpPost(URL_BASE + URL);

        httppost.addHeader("Accept", "application/json");

        if (UsuarioRepositorio.isLogado()) {
            httppost.addHeader("TokenLogado", UsuarioRepositorio.getUsuarioLogado().getTokenLogado());
        }

        try {

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();

            builder.setCharset(MIME.UTF8_CHARSET);

            for (int i = 0; i < Campos.size(); i++) {
                builder.addTextBody(Campos.get(i).getName(), Campos.get(i).getValue(), ContentType.create(HTTP.PLAIN_TEXT_TYPE, MIME.UTF8_CHARSET));
            }

            for (int i = 0; i < uris.length; i++) {
                // Only the URI's path is used, as a local file path, so it must name a readable
                // file; a file that cannot be read makes the send fail with the generic connection
                // message.
                File file = new File(uris[i].getPath());
                builder.addBinaryBody("Fotos[]", file, ContentType.MULTIPART_FORM_DATA, file.getName());
            }

            httppost.setEntity(builder.build());

            HttpResponse response = httpclient.execute(httppost);

            String responseString = EntityUtils.toString(response.getEntity());

            Utils.logBigMessage(responseString);

            return new Resposta(new JSONObject(responseString));

        } catch (ConnectTimeoutException e) {

            throw new Exception("Dispositivo não possui conexão com a internet!");

        } catch (Exception e) {

            throw new Exception("Erro ao fazer a conexão, verifique o seu acesso a internet!");
        }
    }

}
