/*
 * Shows the images in UsuarioRepositorio.FotosEstacionamento as a swipeable pager. It starts on
 * the first image, and a circle indicator is tied to the pager.
 */
package br.com.valnelor.lince.view.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.view.adapter.ImageAdapter;

import com.viewpagerindicator.CirclePageIndicator;

public class Fotos extends BaseActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fotos);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);

        pager.setAdapter(new ImageAdapter(this, UsuarioRepositorio.FotosEstacionamento));
        pager.setCurrentItem(0);

        CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.mc_cpi);
        // The indicator follows the pager's page changes once it is attached.
        titleIndicator.setViewPager(pager);
    }

    public void Voltar(View v){
        onBackPressed();
    }
}
