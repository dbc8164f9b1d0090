package com.jalrino.activity;

import android.content.Context;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.jalrino.utils.Strings;
import com.jalrino.util.ThemeManager;
import com.jalrino.ui.widgets.MyGallery;

import java.util.ArrayList;

/**
 * Pages through four feature slides in a gallery. The Next item advances one slide and closes the
 * activity on the last slide.
 */
public class WhatsNewActivity extends BridavikBaseActivity {
    MenuItem nextItem;
    MyGallery gallery;
    private final int nextMenuId = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main_whats_new);
        ThemeManager.setupActionBar((BridavikApplication) getApplication(), this, R.string.whats_new_title, getSupportActionBar(), true);
        // Home and up are hidden, so only Next or back leave this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        gallery = (MyGallery) findViewById(R.id.gallery);
        gallery.setSpacing(200);

        populateSlides();
    }
    
    private void populateSlides() {
    	ArrayList slides = new ArrayList();
    	
    	slides.add(new WhatsNewSlide(Strings.getText((Context) this, R.string.whats_new_slidein_title),
    			Strings.getText((Context) this, R.string.whats_new_slidein_description), R.drawable.wizard1));
    	slides.add(new WhatsNewSlide(Strings.getText((Context) this, R.string.whats_new_swipe_title),
    			Strings.getText((Context) this, R.string.whats_new_swipe_description), R.drawable.wizard2));
    	slides.add(new WhatsNewSlide(Strings.getText((Context) this, R.string.whats_new_camera_title),
    			Strings.getText((Context) this, R.string.whats_new_camera_description), R.drawable.wizard3));
    	slides.add(new WhatsNewSlide(Strings.getText((Context) this, R.string.whats_new_jump_title),
    			Strings.getText((Context) this, R.string.whats_new_jump_description), R.drawable.wizard4));
    	
    	// Starts as "1 of 4" because the gallery opens on the first of the four slides.
    	getSupportActionBar().setTitle("1 of " + slides.size());
    	
    	gallery.setAdapter(new WhatsNewSlideAdapter(this, slides));
    	gallery.setOnItemSelectedListener(new WhatsNewSelectedListener(this, slides));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
        // Added with id 2 so onOptionsItemSelected can recognise it.
        nextItem = menu.add(-1, nextMenuId, 1, R.string.whats_new_next);
        nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
   		int id = item.getItemId();
        
        if(id == nextMenuId) {
        	// see if we need to close this out or scroll between the pages
        	if(gallery.getSelectedItemPosition() == (gallery.getAdapter().getCount() - 1)) {
        		// end of the line, close the activity
                finish();
        	} else {
        		// Moves forward one slide with animation.
        		gallery.setSelection(gallery.getSelectedItemPosition() + 1, true);
        	}
        }
        // Every item counts as handled, including ids other than Next.
        return true;
    }
}
