/*
 * Collects the parking details of the shared UsuarioRepositorioEstacionamento.UsuarioCadastro
 * record: owner CPF, monthly price, the free time window and the first and last free day. Time
 * fields open a 24-hour TimePickerDialog, and day fields open a NumberPicker dialog over
 * R.array.dias. Each picker writes its choice back into the tapped field. Continuar runs
 * verificarCampos, which copies the form into the record and checks it, and only then opens
 * CadastroFotos.
 */
package br.com.valnelor.lince.view.activity.garage;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.custom.MascaraDocumento;
import br.com.valnelor.lince.custom.ValorWatcher;
import br.com.valnelor.lince.model.UsuarioGaragem;
import br.com.valnelor.lince.service.UsuarioRepositorioEstacionamento;
import br.com.valnelor.lince.util.Utils;
import br.com.valnelor.lince.view.activity.BaseActivity;

public class CadastroEstacionamento extends BaseActivity  {

    /**
     * Copied into the record by verificarCampos; with its initial value 2, the CPF, price, hour
     * and day checks there apply.
     */
    int TipoEstacionamento = 2;

    LinearLayout camposGaragem = null;
    EditText campoValorMensal = null;
    EditText campoCPF = null;
    EditText campoHorarioDe = null;
    EditText campoHorarioAte = null;
    EditText campoDiaDe = null;
    EditText campoDiaAte = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastroestacionamento);

        TextView titulo = (TextView) findViewById(R.id.topo_titulo);
        titulo.setText(R.string.title_activity_cadastrar);

        camposGaragem = (LinearLayout) findViewById(R.id.campos_garagem);



        //Inicializa campos
        campoValorMensal = (EditText) findViewById(R.id.cadastro_valor_mensal);
        campoCPF = (EditText) findViewById(R.id.cadastro_cpf);
        // The CPF field gets the ###.###.###-## mask and the price field a ValorWatcher, both
        // acting as the user types.
        campoCPF.addTextChangedListener(MascaraDocumento.insert("###.###.###-##", campoCPF));
        campoValorMensal.addTextChangedListener(new ValorWatcher(campoValorMensal));

        campoHorarioDe = (EditText) findViewById(R.id.cadastro_horario_de);
        campoHorarioAte = (EditText) findViewById(R.id.cadastro_horario_ate);
        campoHorarioDe.setClickable(true);
        campoHorarioDe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogTime(campoHorarioDe);
            }
        });
        campoHorarioAte.setClickable(true);
        campoHorarioAte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogTime(campoHorarioAte);
            }
        });

        campoDiaDe = (EditText) findViewById(R.id.cadastro_dias_de);
        campoDiaAte = (EditText) findViewById(R.id.cadastro_dias_ate);
        campoDiaDe.setClickable(true);
        campoDiaDe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showFiltroDias(campoDiaDe);
            }
        });
        campoDiaAte.setClickable(true);
        campoDiaAte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFiltroDias(campoDiaAte);
            }
        });
    }

    /**
     * Converts money text with dot thousands separators and a decimal comma into a number. For
     * example, R$1.234,56 loses its dots to give R$1234,56, the comma becomes a point, and with R$
     * removed 1234.56 is parsed. Text that still fails to parse, such as an empty string, yields
     * 0.0.
     */
    public Double campoToDouble(String str){
        String s = str.replaceAll("\\.", "").replaceAll(",",".").replace("R$","");
        Double val = 0.0;
        try{
           val = Double.parseDouble(s);
        }catch (Exception e){}
        return val;
    }

    public boolean verificarCampos(){
        hideKeyboard();
        boolean state = true;
        UsuarioGaragem user = UsuarioRepositorioEstacionamento.UsuarioCadastro;
        // All form values go into the shared record before any check, so the record holds them
        // even when validation fails.
        user.TipoEstacionamento = TipoEstacionamento;

        //Campos Garagem
        String cpf = campoCPF.getText().toString();
        user.HorarioDe = campoHorarioDe.getText().toString();
        user.HorarioAte = campoHorarioAte.getText().toString();
        user.DiaDe = campoDiaDe.getText().toString();
        user.DiaAte = campoDiaAte.getText().toString();

        try{
            user.ValorGaragem = campoToDouble(campoValorMensal.getText().toString());
        }catch(Exception e){ }

        // Checks stop at the first failure with its own message; because empty or unparsable price
        // text becomes 0.0, the zero check below also catches a missing price.
        if (user.TipoEstacionamento == 2){
            if (!Utils.validacpf(cpf)) {
                Utils.Toast("Você deve preencher o campo CPF corretamente", this);
                return false;
            }

            if (user.ValorGaragem == 0) {
                Utils.Toast("Você deve informar o valor para o aluguel de sua garagem!", this);
                return false;
            }

            if (user.HorarioDe.equals("") || user.HorarioAte.equals("")) {
                Utils.Toast("Você deve informar o horário em que a garagem está liberada!", this);
                return false;
            }

            if (user.DiaDe.equals("") || user.DiaAte.equals("")) {
                Utils.Toast("Você deve informar os dias em que a garagem está liberada!", this);
                return false;
            }
            // The CPF text is stored as typed, mask included, and only after every check has
            // passed.
            user.Documento = cpf;
        }
        UsuarioRepositorioEstacionamento.UsuarioCadastro = user;
        return state;
    }

    public void Continuar(View view){

        if(!verificarCampos()) return;

        Intent meuIntent = new Intent(this,CadastroFotos.class);
        startActivity(meuIntent);
    }

    public void showDialogTime(final EditText campo){

        String valorAtual = campo.getText().toString();

        // An empty field opens the picker at 08:00; otherwise the HH:mm text written by onTimeSet
        // is split at the colon to preset the hour and minute.
        int hour = 8;
        int minute = 0;

        if (!valorAtual.equals("")){
            String[] opa = valorAtual.split(":");
            hour = Integer.parseInt(opa[0]);
            minute = Integer.parseInt(opa[1]);

        }

        TimePickerDialog mTimePicker;
        // The final true argument selects 24-hour mode, matching the 00 to 23 hours written into
        // the field.
        mTimePicker = new TimePickerDialog(isto, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                // Both parts are zero-padded to two digits: hour 9 and minute 5 give 09:05, while
                // 14 and 30 give 14:30.
                String hour = (selectedHour < 10) ? "0" + selectedHour : "" + selectedHour;
                String minute = (selectedMinute < 10) ? "0" + selectedMinute : "" + selectedMinute;

                campo.setText(hour + ":" + minute);

            }
        }, hour, minute, true);
        mTimePicker.setTitle("Selecione a hora");
        mTimePicker.show();

    }
    public void showFiltroDias(final EditText campo){
        final Dialog d = new Dialog(this);
        d.setTitle("Selecione o dia");
        d.setContentView(R.layout.item_dialog);
        Button b1 = (Button) d.findViewById(R.id.button1);
        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
        final String[] strings = getResources().getStringArray(R.array.dias);
        // The picker's values are the indices 0 to length-1 of R.array.dias, shown as the array's
        // strings; it opens at the first entry each time, whatever the field already holds.
        np.setMinValue(0);
        np.setMaxValue(strings.length - 1);
        np.setDisplayedValues(strings);
        np.setValue(0);
        // Blocking descendant focus keeps the picker's inner text field from taking focus and the
        // keyboard, and disabling wrap stops the wheel from cycling from the last entry back to
        // the first.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np.setWrapSelectorWheel(false);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button writes the string at the selected index, so the field holds the label
                // text rather than the index.
                String dia = strings[np.getValue()];
                campo.setText(dia);
                d.dismiss();
            }
        });
        d.show();
    }
}
