/*
 * Supplies a ViewPager with one ImageView per URL in the array, handed to the shared ImageLoader
 * to fill. The pager asks getCount for the page total, calls instantiateItem as a page comes near
 * and destroyItem as it leaves, and uses isViewFromObject to match a page to the object
 * instantiateItem returned.
 */
package br.com.valnelor.lince.view.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The Fotos pager: one page per photo URL. The ImageLoader is the one Mapa initialises, and Fotos
 * is opened only from Mapa.
 */
public class ImageAdapter extends PagerAdapter {
    private Context context;
    private String[] fotos;

    public ImageAdapter(Context context, String[] fotos) {
        this.context = context;
        this.fotos = fotos;
    }

    @Override
    public int getCount() {
        return fotos.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page's key, so identity is all the
        // match needs.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imagem = new ImageView(context);
        ImageLoader.getInstance().displayImage(fotos[position], imagem);
        container.addView(imagem);
        return imagem;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
