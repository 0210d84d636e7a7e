/*
 * Lets the user gather between three and five photos of a place, either from the gallery or from
 * the camera, and shows them as a row of removable thumbnails. pickMedia starts the chooser, the
 * result comes back through onActivityResult, and the image is handed to onImageChosen, which adds
 * it to mMedia and redraws the row with showMedia. mMedia is the only list of chosen photos, and
 * the button and container visibility is derived from its size. Continuar shrinks each photo on
 * disk, stores their paths in the shared registration object and opens the bank-details screen.
 * The chooser state, the chosen images and both user objects are saved as JSON so a recreated
 * activity can rebuild them.
 */
package br.com.valnelor.lince.view.activity.garage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Usuario;
import br.com.valnelor.lince.model.UsuarioGaragem;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.service.UsuarioRepositorioEstacionamento;
import br.com.valnelor.lince.util.Utils;
import br.com.valnelor.lince.view.activity.BaseActivity;

import com.google.gson.Gson;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import nl.changer.polypicker.utils.ImageInternalFetcher;

public class CadastroFotos extends BaseActivity implements
		ImageChooserListener {

	/**
	 * Thumbnail box size in dp; showMedia converts it to pixels with the screen density.
	 */
	static int IMAGE_HOLDER_WIDTH_DP = 100;
	static int IMAGE_HOLDER_HEIGHT_DP = 150;
	private HorizontalScrollView containerFotos;
	private ViewGroup mSelectedImagesContainer;
	/**
	 * Every photo chosen so far; its size drives the 3-photo minimum, the 5-photo cap and the
	 * visibility of the buttons and containers.
	 */
	HashSet<ChosenImage> mMedia = new HashSet<ChosenImage>();
	/**
	 * Only saved and restored in the shown code; nothing here sets it to true.
	 */
	private boolean isActivityResultOver = false;
	/**
	 * The chooser type and the path returned by choose are kept so that a recreated activity can
	 * rebuild the chooser in reinitializeImageChooser.
	 */
	private int chooserType;
	private ImageChooserManager imageChooserManager;
	private String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cadastrofotos);
		((TextView) findViewById(R.id.topo_titulo))
				.setText(R.string.title_activity_cadastrar);
		mSelectedImagesContainer = (ViewGroup) findViewById(R.id.selected_photos_container);
		containerFotos = (HorizontalScrollView) findViewById(R.id.hori_scroll_view);

	}

	// 291: escolher da galeria
	public void fotoGaleria(View v) {
		pickMedia(291);
	}

	// 294: capturar com a câmera
	public void fotoCamera(View v) {
		pickMedia(294);
	}

	public void Continuar(View view) {
		// At least three photos are required before moving on; the upper bound of five is kept by
		// pickMedia and checkPodeCadastrarFoto.
		if (mMedia.size() < 3) {
			Utils.Toast("Você deve enviar no mínimo 3 fotos do local!", this);
		} else {

			// The list is rebuilt from scratch on each call, so pressing Continuar twice does not
			// duplicate paths.
			UsuarioRepositorioEstacionamento.UsuarioCadastro.Fotos = new ArrayList<Uri>();
			for (ChosenImage image : mMedia) {

				// redimensiona a imagem
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bitmap = BitmapFactory.decodeFile(
						image.getFilePathOriginal(), options);
				Bitmap scaledBitmap = Utils.scaleDown(bitmap, 500.0F, false);
				// o path original da imagem é apagado e a imagem após o resize é
				// salvo no mesmo local
				File f = new File(image.getFilePathOriginal());
				// The resized JPEG (quality 90) overwrites the original file at the same path, so
				// the stored path now points at the smaller image.
				f.delete();
				try (FileOutputStream fos = new FileOutputStream(f)) {
					scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90,
							fos);
				} catch (Exception e) {
					e.printStackTrace();
				}
				UsuarioRepositorioEstacionamento.UsuarioCadastro.Fotos
						.add(Uri.parse(image.getFilePathOriginal()));
			}
			Intent meuIntent = new Intent(this, CadastroBanco.class);
			startActivity(meuIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 291
					|| requestCode == 294) {
				// After the activity is recreated the manager is null, so it is rebuilt from the
				// saved chooserType and filePath before the result is submitted.
				if (imageChooserManager == null) {
					reinitializeImageChooser();
				}
				imageChooserManager.submit(requestCode, data);
			}

		}
	}

	private void checkPodeCadastrarFoto() {
		// At five photos both pick buttons are hidden; with none, the thumbnail row and its scroll
		// view are hidden.
		if (mMedia.size() == 5) {
			findViewById(R.id.botao_galeria).setVisibility(View.GONE);
			findViewById(R.id.botao_camera).setVisibility(View.GONE);
		} else {
			findViewById(R.id.botao_galeria).setVisibility(View.VISIBLE);
			findViewById(R.id.botao_camera).setVisibility(View.VISIBLE);
		}

		if (mMedia.size() == 0) {
			mSelectedImagesContainer.setVisibility(View.GONE);
			containerFotos.setVisibility(View.GONE);
		} else {
			containerFotos.setVisibility(View.VISIBLE);
			mSelectedImagesContainer.setVisibility(View.VISIBLE);
		}

	}

	private void showMedia() {
		// The whole row is rebuilt from mMedia on each call, so it always matches the set after
		// any add or restore.
		mSelectedImagesContainer.removeAllViews();
		Iterator<ChosenImage> iterator = mMedia.iterator();
		ImageInternalFetcher imageFetcher;

		imageFetcher = new ImageInternalFetcher(this, 500);

		float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: at density 2.0, 100 dp gives
		// 200.5, so 200 px, and 150 dp gives 300 px.
		int width = (int) (IMAGE_HOLDER_WIDTH_DP * scale + 0.5f);
		int height = (int) (IMAGE_HOLDER_HEIGHT_DP * scale + 0.5f);
		while (iterator.hasNext()) {
			final ChosenImage image = iterator.next();
			Uri uri = Uri.fromFile(new File(image.getFileThumbnailSmall()));
			final View imageHolder = LayoutInflater.from(this).inflate(
					R.layout.media_layout, null);
			ImageView thumbnail = (ImageView) imageHolder
					.findViewById(R.id.media_image);
			TextView botaoExcluir = (TextView) imageHolder
					.findViewById(R.id.botao_excluir_imagem);
			botaoExcluir.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deleting removes the image from both the set and the row, then re-evaluates
					// the limits so the pick buttons reappear below five.
					mMedia.remove(image);
					mSelectedImagesContainer.removeView(imageHolder);
					checkPodeCadastrarFoto();
				}
			});

			if (!uri.toString().contains("content://")
					&& !uri.toString().contains("file://")) {
				uri = Uri.fromFile(new File(uri.toString()));
			}
			imageFetcher.loadImage(uri, thumbnail);
			// The view is inflated with a null parent, so its layout params only exist after
			// addView; that is why the size is set afterwards.
			mSelectedImagesContainer.addView(imageHolder);
			imageHolder.getLayoutParams().width = width;
			imageHolder.getLayoutParams().height = height;
		}

		checkPodeCadastrarFoto();
	}

	private void pickMedia(int type) {
		// Refuses a sixth photo even if the buttons are still visible.
		if (mMedia.size() == 5) {
			Utils.Toast("Você já selecionou 5 fotos!", isto);
		} else {

			chooserType = type;
			imageChooserManager = new ImageChooserManager(this, type, true);
			imageChooserManager.setImageChooserListener(this);

			try {
				filePath = imageChooserManager.choose();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Utils.Erro(e.getMessage(), isto);
			} catch (Exception e) {
				e.printStackTrace();
				Utils.Erro(e.getMessage(), isto);
			}
		}

	}

	@Override
	public void onError(String reason) {

	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		if (image != null) {
			// The set is changed right away, but the thumbnails are redrawn on the UI thread
			// through runOnUiThread.
			mMedia.add(image);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showMedia();
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("activity_result_over", isActivityResultOver);
		outState.putInt("chooser_type", chooserType);
		outState.putString("media_path", filePath);

		// Both the registration object and the logged-in user live in static repository fields, so
		// they are saved as JSON here to survive the process being recreated.
		String user = new Gson()
				.toJson(UsuarioRepositorioEstacionamento.UsuarioCadastro);
		outState.putString("user", user);

		String user2 = new Gson().toJson(UsuarioRepositorio.getUsuarioLogado());
		outState.putString("user2", user2);

		ArrayList<String> medias = new ArrayList<String>();
		for (ChosenImage u : mMedia) {
			String j = new Gson().toJson(u);
			medias.add(j);
		}
		outState.putStringArrayList("medias", medias);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("chooser_type")) {
				chooserType = savedInstanceState.getInt("chooser_type");
			}
			if (savedInstanceState.containsKey("media_path")) {
				filePath = savedInstanceState.getString("media_path");
			}
			if (savedInstanceState.containsKey("activity_result_over")) {
				isActivityResultOver = savedInstanceState
						.getBoolean("activity_result_over");
			}
			if (savedInstanceState.containsKey("medias")) {
				ArrayList<String> medias = savedInstanceState
						.getStringArrayList("medias");
				for (String u : medias) {
					ChosenImage media = new Gson().fromJson(u,
							ChosenImage.class);
					mMedia.add(media);
				}
				// Redraws the thumbnails after the set is refilled from the saved JSON.
				showMedia();
			}
			if (savedInstanceState.containsKey("user")) {
				String user = savedInstanceState.getString("user");
				UsuarioRepositorioEstacionamento.UsuarioCadastro = new Gson()
						.fromJson(user, UsuarioGaragem.class);
			}
			if (savedInstanceState.containsKey("user2")) {
				String user2 = savedInstanceState.getString("user2");
				UsuarioRepositorio.setUsuarioLogado2(new Gson().fromJson(user2,
						Usuario.class));
			}
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	private void reinitializeImageChooser() {
		imageChooserManager = new ImageChooserManager(this, chooserType, true);
		imageChooserManager.setImageChooserListener(this);
		imageChooserManager.reinitialize(filePath);
	}

}
