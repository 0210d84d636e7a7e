/*
 * Holds one app user's profile, login token and balance in memory, filled either field by field
 * through setters or in one pass from a server JSON object. The JSON constructor reads only some
 * keys; password fields, photo path, photo bitmap and status keep their defaults until set
 * separately. Every string field starts as an empty string rather than null, so callers can
 * compare without null checks unless a setter stores null.
 */
package br.com.valnelor.lince.model;

import android.graphics.Bitmap;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class Usuario {

    private int ID = 0;
    /**
     * Defaults to 2 for users built with the empty constructor; the JSON constructor overwrites
     * it, and optInt yields 0 when the Tipo key is absent.
     */
    private int Tipo = 2;
    private String Nome = "";
    private String Email = "";
    private String Documento = "";
    private String Senha = "";
    private String Senha2 = "";
    private String Telefone = "";
    private String FacebookToken = "";
    private String FacebookID = "";
    private String TokenLogado = "";
    private String Foto = "";
    private Bitmap FotoSrc = null;

    private int TipoEstacionamento = 0;
    private int Status = 0;

    private double Saldo = 0;

    public Usuario() {
    }

    /**
     * optString turns a missing key into an empty string and optInt turns a missing number into 0,
     * so a sparse object still builds; ID is read only when present, and getInt throws if its
     * value is not numeric, which propagates out of the constructor.
     */
    public Usuario(JSONObject Obj) throws Exception {
        setNome(Obj.optString("Nome"));
        setTokenLogado(Obj.optString("TokenLogado"));
        setEmail(Obj.optString("Email"));
        setTelefone(Obj.optString("Telefone"));
        setDocumento(Obj.optString("Documento"));
        setFacebookID(Obj.optString("FacebookID"));
        setFacebookToken(Obj.optString("FacebookToken"));
        setTipoEstacionamento(Obj.optInt("TipoEstacionamento"));
        setTipo(Obj.optInt("Tipo"));
        // The fallback 0 also covers a Saldo value that cannot be read as a number, for example
        // the string abc.
        setSaldo(Obj.optDouble("Saldo", 0));
        if (Obj.has("ID")) {
            setID(Obj.getInt("ID"));
        }
    }

    public int getID() {
        return ID;
    }

    public void setID(int iD) {
        ID = iD;
    }

    public String getTokenLogado() {
        return TokenLogado;
    }

    public void setTokenLogado(String token) {
        TokenLogado = token;
    }

    public String getFacebookToken() {
        return FacebookToken;
    }

    public void setFacebookID(String facebookID) {
        FacebookID = facebookID;
    }

    public String getFacebookID() {
        return FacebookID;
    }

    public void setFacebookToken(String token) {
        FacebookToken = token;
    }

    public String getNome() {
        return Nome;
    }

    public void setNome(String nome) {
        Nome = nome;
    }

    public String getDocumento() {
        return Documento;
    }

    public void setDocumento(String documento) {
        Documento = documento;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getTelefone() {
        return Telefone;
    }

    public void setTelefone(String telefone) {
        Telefone = telefone;
    }

    public String getSenha() {
        return Senha;
    }

    public void setSenha(String senha) {
        Senha = senha;
    }

    public String getSenha2() {
        return Senha2;
    }

    public void setSenha2(String senha2) {
        Senha2 = senha2;
    }

    public double getSaldo() {
        return Saldo;
    }

    public void setSaldo(double saldo) {
        Saldo = saldo;
    }

    public String getFoto() {
        return Foto;
    }

    /**
     * getBaseName drops the folder and extension, so a Foto such as fotos/sem_foto.png yields
     * sem_foto and returns false; an empty Foto yields an empty name and returns true.
     */
    public boolean temFoto() {
        return !FilenameUtils.getBaseName(Foto).equals("sem_foto");
    }

    public int getTipoEstacionamento() {
        return TipoEstacionamento;
    }

    public void setTipoEstacionamento(int tipo) {
        TipoEstacionamento = tipo;
    }

    public int getTipo() {
        return Tipo;
    }

    public void setTipo(int tipo) {
        Tipo = tipo;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public void setFoto(String foto) {
        Foto = foto;
    }

    public Bitmap getFotoSrc() {
        return FotoSrc;
    }

    public void setFotoSrc(Bitmap foto) {
        FotoSrc = foto;
    }
}
