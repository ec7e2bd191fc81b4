/*
 * Shows the downloaded magazines as a three-column grid of covers and titles, lets the user mark
 * any of them, and deletes the marked ones' files and saved settings. The intent extra "magZips"
 * is a flat list of title then zip path pairs; each grid cell reads its pair by index, and the zip
 * path is the key a selection is stored under. Tapping a cover toggles it in selectedMags, while
 * the top bar's buttons select or clear all, run the deletion, or close the screen. Running the
 * deletion always finishes the activity, with RESULT_OK and a count or RESULT_CANCELED when
 * nothing was found.
 */
package com.calvevio.buttonview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.buttonpublish.EnduroPro.R;
import com.calvevio.buttonview.Utils.Utilidades;

import java.io.File;
import java.util.ArrayList;

public class DeleteMagsActivity extends Activity {

	public final static String PREFS_NAME = "MyPrefsFile";
	/**
	 * Flat list of title/zip-path pairs; it stays null when the intent has no extras, and then
	 * only a toast is shown instead of the grid.
	 */
	public ArrayList<String> magazinesDownloaded = null;
	/**
	 * Zip paths of the marked magazines; both ways of selecting check contains first, so each path
	 * appears at most once.
	 */
	private ArrayList<String> selectedMags = new ArrayList<String>();
	/**
	 * Cover views of real magazines only, in list order; its size is the total that the "Select
	 * All" label logic compares against.
	 */
	private ArrayList<ImageView> imageMags = new ArrayList<ImageView>();
	/**
	 * Assigned in getTopBar; the cover and select-all handlers relabel it on every tap, so the bar
	 * must be built before any tap can happen.
	 */
	private TextView selectAllText = null;
	/**
	 * Screen size in pixels; its x positions the top-bar buttons from the right edge.
	 */
	private Point _screenSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Null when the extras lack the "magZips" key, which leads to the same toast as having
			// no extras.
			this.magazinesDownloaded = extras.getStringArrayList("magZips");
		}

		setDeleteScreen();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.delete_mags, menu);
		return true;
	}

	private void setDeleteScreen()
	{
		// Must be read before getTopBar runs, since the buttons are placed from its x.
		this._screenSize = getSizeScreen();

		RelativeLayout main = findViewById(R.id.mainLayout);
		main.setBackgroundResource(R.drawable.backgroundrepeat);

		TableLayout table = findViewById(R.id.TableLayout);
		table.setShrinkAllColumns(true);
	    table.setStretchAllColumns(true);
	    // Adds 100 px above the grid; the top bar is added to the same main layout right after.
	    table.setPadding(table.getPaddingLeft(), table.getPaddingTop()+100, table.getPaddingRight(), table.getPaddingBottom());

		main.addView(this.getTopBar());
		addLandscapeMenu(table);
	}

	@SuppressLint("NewApi")
	private void addLandscapeMenu(final TableLayout table)
	{
		if(magazinesDownloaded != null)
		{
			TableRow row = null;
			// Integer division drops an odd trailing entry: a list of 10 entries gives 5
			// magazines.
			int magazinesSize = magazinesDownloaded.size()/2;
			int originalMagsSize = magazinesDownloaded.size()/2;

			// Pad to full rows of three; the extra cells stay invisible
			Boolean inflateTable = false;
			// Example: 5 magazines, 5 % 3 is 2, so one padding cell makes 6 cells, filling two
			// rows exactly.
			if(magazinesSize%3 == 1)
				magazinesSize = magazinesSize+2;
			else if(magazinesSize%3 == 2)
				magazinesSize = magazinesSize+1;

			LinearLayout cell;
			int start = 0;
			int columns = 3;
			for (int i = start; i < magazinesSize; i++)
			{
				// A new row starts at every multiple of three, so each row holds exactly three
				// cells.
				if(i == start || i%columns == 0)
				{
					row = new TableRow(this);
					row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.FILL_PARENT));
					table.addView(row);
				}

				cell = new LinearLayout(this);
				cell.setOrientation(LinearLayout.VERTICAL);
				cell.setPadding(Utilidades.convertDipToPixels(20, this), 0, Utilidades.convertDipToPixels(20, this), 0);

				row.addView(cell);
				// Once the index passes the last real magazine the flag stays true, so every later
				// cell is treated as padding.
				if(i>(originalMagsSize-1))
					inflateTable = true;

				addMag2Menu(i, cell, originalMagsSize, inflateTable);
			}
		}
		else{
			CharSequence text = "No hay magazines a eliminar";
			int duration = Toast.LENGTH_SHORT;

			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
		}
	}


	/**
	 * Fills one cell with a hidden price label, the title, the cover and a hidden progress label;
	 * padding cells get their title and cover made invisible and no click handler, so they only
	 * hold space.
	 */
	private void addMag2Menu(int i, LinearLayout cell, int originalMagsSize, Boolean inflateTable)
	{
		Typeface typeFaceBold = Typeface.createFromAsset(getAssets(), "fonts/ReplicaBold.otf");

		TextView price = new TextView(this);
		price.setTypeface(typeFaceBold);
		price.setText("FREE");
		price.setAlpha(0.0f);

		Typeface typeFaceRegular = Typeface.createFromAsset(getAssets(), "fonts/ReplicaRegular.otf");

		TextView title = new TextView(this);
		title.setTypeface(typeFaceRegular);

		try{
			// For padding cells i*2 is past the end of the list, which lands in the "NO TITLE"
			// fallback.
			title.setText(this.magazinesDownloaded.get(i*2));
		}
		catch(Exception ex){title.setText("NO TITLE");}

		title.setPadding(0, Utilidades.convertDipToPixels(4, this), 0, Utilidades.convertDipToPixels(10, this));
		title.setTextColor(Utilidades.textColor);

		ImageView mini = new ImageView(this);
		Bitmap myBitmap;
		try{
			// The cover is the zip path without its extension plus ".png" under the external cache
			// dir, e.g. "issue12.zip" becomes "issue12.png".
			String urlCover = new StringBuilder( removeExtention( this.magazinesDownloaded.get(i*2+1) ) ).append( ".png" ).toString();
			File folder = new File(this.getExternalCacheDir()+"/"+urlCover);
			// Any failure in this chain, including a missing or undecodable file, falls back to
			// the bundled placeholder scaled to the same 1024x768.
			myBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(folder.getAbsolutePath()), 1024, 768, false);
			mini.setImageBitmap(myBitmap);

		}
		catch(Exception ex)
		{
			Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(),R.drawable.noimagefull);
			myBitmap = Bitmap.createScaledBitmap(bitmapOrg, 1024, 768, false);
			mini.setImageBitmap(myBitmap);
		}

		mini.setAdjustViewBounds(true);

		TextView progress = new TextView(this);
		progress.setTypeface(typeFaceRegular);
		progress.setText("0/100 MB");
		progress.setTextColor(Utilidades.textColor);
		progress.setAlpha(0.0f);

		cell.addView(price);
		cell.addView(title);
		cell.addView(mini);
		cell.addView(progress);

		if(inflateTable)
		{
			title.setAlpha(0.0f);
			mini.setAlpha(0.0f);
		}
		else
		{
			// Only real magazines are added, in list order, so imageMags.get(i) pairs with
			// magazinesDownloaded.get(i*2+1); selectAllMags relies on this.
			this.imageMags.add(mini);
			setDeleteProperties(mini, this.magazinesDownloaded.get(i*2+1));

		}

	}


	/**
	 * Turns a cover into a toggle: each tap adds or removes the magazine's zip path and swaps the
	 * border drawable to show the new state.
	 */
	@SuppressLint("NewApi")
	private void setDeleteProperties(final ImageView image, final String mag)
	{
		image.setOnClickListener(new OnClickListener() {
   			@Override
            public void onClick(View v) {
				if(selectedMags.contains(mag))
				{
					selectedMags.remove(mag);
					image.setBackgroundResource(R.drawable.deleteborderbackgroundunselected);
				}
				else
				{
					image.setBackgroundResource(R.drawable.deleteborderbackground);
					selectedMags.add(mag);
				}

				// The label reads "Unselect All" only once every real cover is selected, matching
				// the branch selectAllMags will then take.
				if(selectedMags.size() < imageMags.size())
					selectAllText.setText("Select All");
				else
					selectAllText.setText("Unselect All");
            }
        });

	}

	/**
	 * For each selected zip, looks for its folder in the external cache dir, then under
	 * "EnduroMagazine" in external storage; only folders that exist are deleted and counted.
	 */
	private void deleteSelectedMags() {
		Boolean hasDeleted = false;
		int count = 0;
		for(int i = 0; i < this.selectedMags.size(); i++)
		{
			// Selection is keyed by zip, so magazines sharing a title stay apart.
			final String mag2delete = removeExtention(this.selectedMags.get(i));

			File folder = new File(this.getExternalCacheDir()+"/"+mag2delete);

			if(!folder.exists())
			{
				// Strips one more extension for the fallback lookup, e.g. "issue.v2.zip" becomes
				// "issue.v2" above and "issue" here.
				final String mag2deleteName = removeExtention(mag2delete);
				folder = new File(Environment.getExternalStorageDirectory() + "/" + "EnduroMagazine" + "/" + mag2deleteName);
			}

			if(folder.exists())
			{
				DeleteRecursive(folder);

				// Clears the magazine's saved state: its zip key is set false and the folder-path
				// key and its "pages" key are removed.
				final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
				final SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(this.selectedMags.get(i), false);
				editor.remove(mag2delete).commit();
				editor.remove(mag2delete+"pages").commit();

				// The version key uses only the last path segment, e.g. "mags/issue12" gives
				// "issue12.zip_Version", which is set to -1.
				int lastSlashPos = mag2delete.lastIndexOf('/');
				String nameZip = mag2delete.substring( lastSlashPos+1 , mag2delete.length() );
				final String magVersion = nameZip + ".zip_Version";
				editor.putInt(magVersion, -1);
				editor.commit();

				final SharedPreferences.Editor screenEditor = settings.edit();
				// Records in the same preferences file that a deletion happened from this screen.
				screenEditor.putBoolean("DeleteScreen", true);
				screenEditor.commit();

				hasDeleted = true;
				count++;
			}
		}

		// The count travels as a string under "result"; with nothing deleted the caller gets
		// RESULT_CANCELED.
		if(hasDeleted)
		{
			Intent returnIntent = new Intent();
			returnIntent.putExtra("result",count+"");
			setResult(RESULT_OK,returnIntent);
			finish();
		}
		else
		{
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		}
	}

	/**
	 * Selects every real cover while any is unselected, otherwise clears all of them; cover i
	 * pairs with zip entry i*2+1 by the order addMag2Menu keeps.
	 */
	private void selectAllMags() {
		if(this.selectedMags.size() < this.imageMags.size())
		{
			for(int i = 0; i < this.imageMags.size(); i++)
			{
				ImageView mini = this.imageMags.get(i);
				String magZip = this.magazinesDownloaded.get(i*2+1);
				if(!this.selectedMags.contains(magZip))
				{
					mini.setBackgroundResource(R.drawable.deleteborderbackground);
					this.selectedMags.add(magZip);
				}
			}
			selectAllText.setText("Unselect All");
		}
		else
		{
			for(int i = 0; i < this.imageMags.size(); i++)
			{
				ImageView mini = this.imageMags.get(i);
				String magZip = this.magazinesDownloaded.get(i*2+1);
				if(this.selectedMags.contains(magZip))
				{
					this.selectedMags.remove(magZip);
					mini.setBackgroundResource(R.drawable.deleteborderbackgroundunselected);
				}
			}

			selectAllText.setText("Select All");
		}
	}

	/**
	 * Builds the bar with Select All, Remove and Cancel buttons placed 370 dp left of the right
	 * screen edge, plus the logo; it needs _screenSize already set and it assigns selectAllText.
	 */
	public RelativeLayout getTopBar()
	{
		final RelativeLayout top = new RelativeLayout(this);
		top.setBackgroundColor(Utilidades.topColor);
		top.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, Utilidades.getTopBarHeight(this)));
		top.setAlpha(0.9f);

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER);
		buttons.setX( this._screenSize.x - Utilidades.convertDipToPixels(370, this));

		top.addView(buttons);

		TextView selectAll = new TextView(this);
		selectAll.setText("Select All");
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/ReplicaRegular.otf");
		selectAll.setTypeface(typeFace);
		selectAll.setBackgroundResource(R.drawable.buttonback);
		selectAll.setTextColor(Utilidades.textMenuColor);
		selectAll.setGravity(Gravity.CENTER);
		selectAll.setOnClickListener(new OnClickListener() {
   			@Override
            public void onClick(View v) {
            	selectAllMags();
            }
        });
		buttons.addView(selectAll);
		selectAllText =  selectAll;

		TextView remove = new TextView(this);
		remove.setText("Remove");
		remove.setTypeface(typeFace);
		remove.setBackgroundResource(R.drawable.buttonback);
		remove.setTextColor(Utilidades.textMenuColor);
		remove.setGravity(Gravity.CENTER);
		remove.setOnClickListener(new OnClickListener() {
   			@Override
            public void onClick(View v) {
   				deleteSelectedMags();
            }
        });
		buttons.addView(remove);


		TextView cancel = new TextView(this);
		cancel.setText("Cancel");
		cancel.setTypeface(typeFace);
		cancel.setBackgroundResource(R.drawable.buttonback);
		cancel.setTextColor(Color.RED);
		cancel.setGravity(Gravity.CENTER);
		cancel.setOnClickListener(new OnClickListener() {
   			@Override
            public void onClick(View v) {
   				finish();
            }
        });
		buttons.addView(cancel);

		// Without a logo frame the bar shows the logo text; otherwise it shows the logo drawable
		// sized from logoFrame in dp.
		if(Utilidades.logoFrame==null)
		{
			TextView logoText = new TextView(this);
			logoText.setText(Utilidades.logoText);
			logoText.setTextColor(Utilidades.textColor);
			logoText.setX( Utilidades.convertDipToPixels(70, this) );
			logoText.setTypeface(typeFace);
			logoText.setTextSize(25);

			top.setGravity(Gravity.CENTER_VERTICAL);
			top.addView(logoText);
		}
		else
		{
			ImageView menuLogo = new ImageView(this);
			menuLogo.setBackgroundResource(R.drawable.logo_menu);
			menuLogo.setLayoutParams(new LayoutParams( Utilidades.convertDipToPixels(Utilidades.logoFrame.x,this) , Utilidades.convertDipToPixels(Utilidades.logoFrame.y,this) ));
			menuLogo.setX( Utilidades.convertDipToPixels(70, this) );

			top.setGravity(Gravity.CENTER_VERTICAL);
			top.addView(menuLogo);
		}

		return top;
	}

	@SuppressLint("NewApi")
	private Point getSizeScreen(){
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		return size;
	}
	
	/**
	 * Cuts the last path segment at its last dot: "mags/issue12.zip" gives "mags/issue12". A path
	 * naming an existing directory, or whose name has no dot or only a leading one, is returned
	 * unchanged.
	 */
	private static String removeExtention(String filePath) {
	    File f = new File(filePath);

	    if (f.isDirectory()) return filePath;

	    String name = f.getName();
	    final int lastPeriodPos = name.lastIndexOf('.');
	    if (lastPeriodPos <= 0)
	    {
	        return filePath;
	    }
	    else
	    {
	        File renamed = new File(f.getParent(), name.substring(0, lastPeriodPos));
	        return renamed.getPath();
	    }
	}
	
	/**
	 * Deletes a directory's files, recursing into subdirectories, then the directory itself; a
	 * path that is not a directory is left alone. Failed file deletes are only logged and the
	 * directory's own delete result is ignored.
	 */
	void DeleteRecursive(File dir)
	{
	    if (dir.isDirectory())
	    {
	        String[] children = dir.list();
	            for (int i = 0; i < children.length; i++)
	            {
	                File temp = new File(dir, children[i]);
	                if (temp.isDirectory())
	                    DeleteRecursive(temp);
	                else
	                {
	                    boolean deleted = temp.delete();
	                    if (!deleted)
	                    {
	                        Log.d("DeleteRecursive", "DELETE FAIL");
	                    }
	                }
	            }
	    dir.delete();
	    }
	}
}
