/*
 * Lets the user add credit to their account by card payment, using either the card already stored
 * by UsuarioRepositorio or a new card typed into the form. onCreate sets up the fields and
 * pickers, then loadCartao either shows the stored card or opens the form. actionSalvar checks the
 * amount and, for a new card, the card fields, then sends the payment on a background thread.
 * Bandeira holds the index of the chosen brand within R.array.bandeira and is shared by the brand
 * picker, loadCartao and actionSalvar. When started with extras the screen works in result mode:
 * it prefills the amount and reports RESULT_OK on success.
 */
package br.com.valnelor.lince.view.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.custom.ValorWatcher;
import br.com.valnelor.lince.model.Cartao;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.model.Usuario;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.util.Utils;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.Arrays;

public class AdicionarSaldo extends BaseActivity  {

    protected EditText campoVencimento;
    protected EditText campoValor;
    protected EditText campoNome;
    protected EditText campoCCV;
    protected TextView cartaoAtualTexto;
    protected TextView termoCartaoTexto;
    protected EditText opcoesBandeira;
    /**
     * Index into R.array.bandeira. -1 means no brand is chosen, which actionSalvar rejects for a
     * new card.
     */
    protected int Bandeira = -1;
    protected LinearLayout formCartao;
    /**
     * Set when the activity was started with extras. It lowers the minimum amount, stops
     * adicionarCartao from overwriting the amount, and makes a successful save return RESULT_OK.
     */
    protected boolean forResult = false;
    /**
     * True once novoCartao has opened the form. Only then are the card fields checked, and only
     * then is a masked copy of the card stored after payment.
     */
    protected boolean novoCartao = false;
    /**
     * Holds either the stored card from UsuarioRepositorio or, after novoCartao, an empty Cartao
     * that actionSalvar fills from the form.
     */
    protected Cartao cartaoAtual = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adicionarsaldo);
        TextView topoTitulo = (TextView) findViewById(R.id.topo_titulo);
        topoTitulo.setText(R.string.title_activity_adicionarsaldo);

        Bundle bundle = getIntent().getExtras();
        // Any extras at all switch on result mode. A missing "Valor" key reads as 0.0, which the
        // field then shows formatted.
        if(  bundle != null ) {
            forResult = true;
            Double Valor = bundle.getDouble("Valor");
            EditText campo = (EditText) findViewById(R.id.pagamento_valor);
            campo.setText(Utils.NumberFormat().format(Valor));
        }

        this.formCartao = (LinearLayout) findViewById(R.id.form_cartao);
        cartaoAtualTexto = (TextView) findViewById(R.id.cartao_atual);
        termoCartaoTexto = (TextView) findViewById(R.id.termo_cartao);
        opcoesBandeira = (EditText) findViewById(R.id.pagamento_bandeira);
        opcoesBandeira.setClickable(true);
        opcoesBandeira.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showOpcoesBandeira();
            }
        });

        this.campoVencimento = (EditText) findViewById(R.id.pagamento_vencimento);
        this.campoValor = (EditText) findViewById(R.id.pagamento_valor);
        this.campoNome = (EditText) findViewById(R.id.pagamento_nome);
        this.campoCCV = (EditText) findViewById(R.id.pagamento_ccv);

        this.campoVencimento.setClickable(true);
        this.campoVencimento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the expiry field opens a month/year picker instead of taking typed text.
                createDialogWithoutDateField().show();
            }
        });

        this.campoValor.addTextChangedListener(new ValorWatcher(this.campoValor));

        // set a listener on the ccv edit text field
        this.campoCCV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the CCV keyboard goes straight to the expiry picker. Returning
                // false lets the default editor action run as well.
                if(actionId==EditorInfo.IME_ACTION_DONE){
                    createDialogWithoutDateField().show();
                }
                return false;
            }
        });

        // The currency format follows the device's default locale, so the symbol and separators
        // depend on it.
        NumberFormat z = NumberFormat.getCurrencyInstance();
        ((TextView) findViewById(R.id.saldo_atual)).setText("Saldo Atual: " + z.format(UsuarioRepositorio.getUsuarioLogado().getSaldo()));

        // Runs after the views are looked up, because it either shows the form or writes into
        // cartaoAtualTexto.
        loadCartao();
    }

    public void loadCartao()
    {
        // A null result means no card is stored.
        cartaoAtual = UsuarioRepositorio.loadCartao();

        if (cartaoAtual == null) //Não tem cartão, carrega o formulário
        {
            novoCartao(null);
        }
        else //Já tem cartão, mostra o cartão atual
        {
            String[] Bandeiras = getResources().getStringArray(R.array.bandeira);
            String cartaoString = cartaoAtual.Bandeira + " - " + cartaoAtual.Numero;

            cartaoAtualTexto.setText("Cartão atual: " + cartaoString);
            // Recovers the brand index from the stored brand name. A name not present in
            // R.array.bandeira gives -1.
            this.Bandeira = Arrays.asList(Bandeiras).indexOf(cartaoAtual.Bandeira);
        }
    }

    public void adicionarCartao(View v)
    {
        // Fills the form with fixed sample card data, and outside result mode also a fixed amount.
        if (!forResult) ((EditText) findViewById(R.id.pagamento_valor)).setText("50,00");

        ((EditText) findViewById(R.id.pagamento_vencimento)).setText("05/18");
        ((EditText) findViewById(R.id.pagamento_bandeira)).setText("Visa");
        // The index is set together with the brand text because actionSalvar reads Bandeira, not
        // the field's text.
        this.Bandeira = 0;
        ((EditText) findViewById(R.id.pagamento_ccv)).setText("123");
        ((EditText) findViewById(R.id.pagamento_numero)).setText("4012001037141112");
    }

    public void novoCartao(View v)
    {
        // Reveals the card form and hides the stored-card texts. It then replaces cartaoAtual with
        // an empty Cartao, so a later save sends the new card.
        formCartao.setVisibility(View.VISIBLE);
        novoCartao = true;
        cartaoAtualTexto.setVisibility(View.GONE);
        termoCartaoTexto.setVisibility(View.GONE);
        cartaoAtual = new Cartao();
    }

    public void actionSalvar(View view)
    {
        hideKeyboard();

        final double valorPagamento = Utils.campoToDouble(((EditText) findViewById(R.id.pagamento_valor)).getText().toString());

        // Outside result mode at least 10 is required. In result mode any value above 0 gets
        // through.
        if(valorPagamento < 10 && !forResult)
        {
            Utils.Toast("Você precisa adicionar o valor mínimo de R$ 10,00!",isto);
        }
        else if(valorPagamento <= 0 && forResult)
        {
            Utils.Toast("Você precisa preencher o campo Valor!",isto);
        }
        else
        {
            if (novoCartao) {
                // Expiry must be "MM/YY" as written by the picker. Splitting "05/18" gives two
                // parts; text with no slash or with two slashes fails the length check below.
                String[] vencimento = ((EditText) findViewById(R.id.pagamento_vencimento)).getText().toString().split("/");

                if (Bandeira == -1) {
                    Utils.Toast("Você precisa selecionar a bandeira do cartão de crédito!", isto);
                    return;
                } else if (vencimento.length != 2) {
                    Utils.Toast("Você precisa preencher o campo vencimento corretamente!", isto);
                    return;
                } else {
                    cartaoAtual.Numero = ((EditText) findViewById(R.id.pagamento_numero)).getText().toString();
                    cartaoAtual.Nome = campoNome.getText().toString();
                    String[] Bandeiras = getResources().getStringArray(R.array.bandeira);
                    // The card keeps the brand name, not its index.
                    cartaoAtual.Bandeira = Bandeiras[Bandeira];
                    cartaoAtual.Mes = vencimento[0];
                    cartaoAtual.Ano = vencimento[1];

                    // The number is checked for emptiness only after the fields are copied, so
                    // cartaoAtual is already partly filled when this returns.
                    if (cartaoAtual.Numero.equals("")) {
                        Utils.Toast("Você precisa preencher o campo número!", isto);
                        return;
                    }
                }
            }

            final ProgressDialog progDialog = Utils.Carregando("Salvando...", isto);

            // The network call runs off the UI thread. The progress dialog stays up until the call
            // returns or throws.
            new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        Resposta res = UsuarioRepositorio.AdicionarPagamento(cartaoAtual, valorPagamento);
                        progDialog.dismiss();
                        Utils.Toast( res.getResponseMessage(), isto);
                        if (res.isSuccess()) {
                            Usuario User = new Usuario(res.getDataObj());
                            // On success, the user built from the response data replaces the
                            // logged-in user.
                            UsuarioRepositorio.setUsuarioLogado(User);
                            if (novoCartao) {
                                Cartao cartao = new Cartao();
                                cartao.Token = res.getDataObj().getString("Token");
                                cartao.Bandeira = cartaoAtual.Bandeira;
                                // Only a masked copy is stored: the response token, the brand and
                                // the last four digits. For example, a number ending 1234 becomes
                                // "XXXXXX1234".
                                cartao.Numero = "XXXXXX" + cartaoAtual.Numero.substring(cartaoAtual.Numero.length() - 4);
                                UsuarioRepositorio.storeCartao(cartao);
                            }

                            if (forResult) {
                                // Tells the calling activity the payment succeeded; finish runs
                                // either way.
                                setResult(RESULT_OK);
                            }

                            finish();
                        }

                    } catch (Exception e) {
                        // Any exception above, including a response without "Token", dismisses the
                        // dialog and reports the exception's message.
                        progDialog.dismiss();
                        e.printStackTrace();
                        Utils.Erro(e.getMessage(), isto);
                    }
                }
            }).start();
        }

    }

    /**
     * Builds a DatePickerDialog whose listener writes the chosen month and year into
     * campoVencimento as "MM/YY".
     */
    private DatePickerDialog createDialogWithoutDateField() {
        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                String ano = selectedYear+"";
                String mes = "";
                String date = "";

                // DatePicker months are zero-based. For example, selectedMonth 4 with selectedYear
                // 2018 gives proxMonth 5, mes "05", and the text "05/18" once substring(2) keeps
                // the last two year digits.
                int proxMonth = selectedMonth+1;
                if(proxMonth < 10){
                    mes = "0"+proxMonth;
                }else{
                    mes = proxMonth+"";
                }
                date = mes+"/"+ ano.substring(2);
                campoVencimento.setText(date);
            }
        };
        // Initial date for the dialog; the month argument is zero-based.
        DatePickerDialog dpd = new DatePickerDialog(this, datePickerListener, 2015, 1, 1);
        // Hide the day spinner via reflection so only month and year can be picked
        try {
            Field[] datePickerDialogFields = dpd.getClass().getDeclaredFields();
            for (Field datePickerDialogField : datePickerDialogFields) {
                // The field is found by name. If the name is absent nothing is hidden and the day
                // spinner stays visible. Any reflection error is swallowed, so the dialog still
                // opens.
                if (datePickerDialogField.getName().equals("mDatePicker")) {
                    datePickerDialogField.setAccessible(true);
                    DatePicker datePicker = (DatePicker) datePickerDialogField.get(dpd);
                    Field datePickerFields[] = datePickerDialogField.getType().getDeclaredFields();
                    for (Field datePickerField : datePickerFields) {
                        if ("mDaySpinner".equals(datePickerField.getName())) {
                            datePickerField.setAccessible(true);
                            Object dayPicker = datePickerField.get(datePicker);
                            ((View) dayPicker).setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        return dpd;
    }

    /**
     * Shows R.array.bandeira in a list dialog. A tap writes the brand name into the field and its
     * position into Bandeira, the index actionSalvar uses.
     */
    public void showOpcoesBandeira(){
        AlertDialog.Builder builder = new AlertDialog.Builder(isto);
        ListView listview = new ListView(isto);
        LinearLayout layout = new LinearLayout(isto);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(listview);

        builder.setView(layout);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.bandeira,
                android.R.layout.simple_list_item_1);

        listview.setAdapter(adapter);
        builder.setTitle("Selecione");
        // The dialog is created before the listener is set so the click handler can dismiss it.
        final AlertDialog alert = builder.create();
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
            {
                String bandeira = adapter.getAdapter().getItem(position).toString();
                opcoesBandeira.setText(bandeira);
                Bandeira = position;
                alert.dismiss();
            }
        });
        alert.show();
    }
}
