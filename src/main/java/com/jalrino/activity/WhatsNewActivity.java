/*
 * Runs a four-page introduction in a gallery: populateSlides builds the slides,
 * WhatsNewSlideAdapter draws them, and WhatsNewSelectedListener keeps the title at the page
 * number. A "next" menu item advances one page and closes the activity on the last one. The slide
 * list is shared by the adapter and the listener, so the title count matches the pages.
 */
package com.jalrino.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.jalrino.util.ThemeManager;
import com.jalrino.ui.widgets.MyGallery;

import java.util.ArrayList;
import java.util.List;

public class WhatsNewActivity extends BridavikBaseActivity {
    MenuItem nextItem;
    MyGallery gallery;
    /**
     * Id of the "next" item added in onCreateOptionsMenu and checked in onOptionsItemSelected.
     */
    private final int nextMenuId = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main_whats_new);
        ThemeManager.setupActionBar((BridavikApplication) getApplication(), this, R.string.whats_new_title, getSupportActionBar(), true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        gallery = (MyGallery) findViewById(R.id.gallery);
        // Wide spacing between gallery items, in pixels.
        gallery.setSpacing(200);

        populateSlides();
    }
    
    private void populateSlides() {
    	// The slides are added in display order, each with a title, a description and a drawable.
    	// The titles and descriptions are read through CrashAvoidanceHelper.
    	ArrayList slides = new ArrayList();
    	
    	slides.add(new WhatsNewSlide(CrashAvoidanceHelper.getText((Context) this, R.string.whats_new_slidein_title),
    			CrashAvoidanceHelper.getText((Context) this, R.string.whats_new_slidein_description), R.drawable.wizard1));
    	slides.add(new WhatsNewSlide(CrashAvoidanceHelper.getText((Context) this, R.string.whats_new_swipe_title),
    			CrashAvoidanceHelper.getText((Context) this, R.string.whats_new_swipe_description), R.drawable.wizard2));
    	slides.add(new WhatsNewSlide(CrashAvoidanceHelper.getText((Context) this, R.string.whats_new_camera_title),
    			CrashAvoidanceHelper.getText((Context) this, R.string.whats_new_camera_description), R.drawable.wizard3));
    	slides.add(new WhatsNewSlide(CrashAvoidanceHelper.getText((Context) this, R.string.whats_new_jump_title),
    			CrashAvoidanceHelper.getText((Context) this, R.string.whats_new_jump_description), R.drawable.wizard4));
    	
    	// Starts at "1 of 4" for the four slides above. The selection listener updates it from
    	// then on.
    	getSupportActionBar().setTitle("1 of " + slides.size());
    	
    	gallery.setAdapter(new WhatsNewSlideAdapter(this, slides));
    	gallery.setOnItemSelectedListener(new WhatsNewSelectedListener(this, slides));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
        // Added with group -1, the nextMenuId id and order 1, and always shown as an action.
        nextItem = menu.add(-1, nextMenuId, 1, R.string.whats_new_next);
        nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
   		int id = item.getItemId();
        
        // On the last position, e.g. 3 of count 4, the activity finishes. Otherwise it moves to
        // the next slide with animation.
        if(id == nextMenuId) {
        	// see if we need to close this out or scroll between the pages
        	if(gallery.getSelectedItemPosition() == (gallery.getAdapter().getCount() - 1)) {
        		// end of the line, close the activity
                finish();
        	} else {
        		gallery.setSelection(gallery.getSelectedItemPosition() + 1, true);
        	}
        }
        // Every item is reported as handled, and the superclass handler is not called.
        return true;
    }

    /** One page: a picture with a title and a description. */
    static final class WhatsNewSlide {
        final CharSequence title;
        final CharSequence description;
        final int drawable;

        WhatsNewSlide(CharSequence title, CharSequence description, int drawable) {
            this.title = title;
            this.description = description;
            this.drawable = drawable;
        }
    }

    /** Shows each slide with the whats_new_slide layout. */
    static final class WhatsNewSlideAdapter extends BaseAdapter {
        private final Context context;
        private final List<WhatsNewSlide> slides;

        WhatsNewSlideAdapter(Context context, List<WhatsNewSlide> slides) {
            this.context = context;
            this.slides = slides;
        }

        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public WhatsNewSlide getItem(int position) {
            return slides.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled view when the gallery offers one, and inflates the slide layout
            // otherwise.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.whats_new_slide, parent, false);
            WhatsNewSlide slide = getItem(position);
            ((ImageView) view.findViewById(R.id.whats_new_slide_image)).setImageResource(slide.drawable);
            ((TextView) view.findViewById(R.id.whats_new_slide_title)).setText(slide.title);
            ((TextView) view.findViewById(R.id.whats_new_slide_description)).setText(slide.description);
            return view;
        }
    }

    /** Keeps the title at "n of 4" for the slide shown. */
    static final class WhatsNewSelectedListener implements AdapterView.OnItemSelectedListener {
        private final WhatsNewActivity activity;
        private final List<WhatsNewSlide> slides;

        WhatsNewSelectedListener(WhatsNewActivity activity, List<WhatsNewSlide> slides) {
            this.activity = activity;
            this.slides = slides;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Positions are zero-based, so position 2 shows "3 of 4".
            activity.getSupportActionBar().setTitle((position + 1) + " of " + slides.size());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
