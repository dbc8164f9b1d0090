/*
 * Shows a grid of symbol buttons loaded from the symbols string-array resource and hands a tapped
 * symbol to a registered callback, while Cancel closes the dialog. The constructor loads the
 * array, onCreate inflates the layout and binds the grid to SymbolAdapter, and each button's click
 * handler reads the callback field only when it fires, so setCallback may be called before or
 * after the dialog is shown. Tapping a symbol does not dismiss the dialog.
 */
package com.bridavik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.bridavik.R;

public class InsertSymbolDialog extends Dialog {

	private String[] unicodeSymbols;
	
	
	public InsertSymbolDialog(Context context) {
		super(context);

		unicodeSymbols = context.getResources().getStringArray(R.array.symbols);

	}

	@Override
	protected void onCreate(Bundle savedInstance) {
	
		super.onCreate(savedInstance);

		setContentView(R.layout.insertsymbol_dialog);

		GridView gridview = (GridView) findViewById(R.id.gridView1);
		
		gridview.setAdapter(new SymbolAdapter(unicodeSymbols));

		setTitle("Insert Symbol");
		
		Button cancel = (Button) findViewById(R.id.cancel);
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InsertSymbolDialog.this.dismiss();
			}
		});

	}
	
	private class SymbolAdapter extends BaseAdapter {
		
		private String[] symbols;
		
		public SymbolAdapter(String[] symbols) {
			
			this.symbols = symbols;
		}
		
		@Override
		public int getCount() {
			return symbols.length;
		}

		@Override
		public Object getItem(int pos) {
			return symbols[pos];
		}
		
		public String getSymbolAt(int pos) {
			return symbols[pos];
		}

		@Override
		public long getItemId(int pos) {
			// The item id is simply the position, since symbols have no other identity.
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	    View view;
	    // A recycled convertView is reused as is; only a fresh cell is inflated.
	    if (convertView == null) { 
	        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
	        view = layoutInflater.inflate(R.layout.symbol_item, null);
	        
	    } else
	    	view = convertView;
	    
	    Button btnSymble = (Button) view.findViewById(R.id.button);
	    btnSymble.setText(getSymbolAt(position));

	    // The listener is replaced on every bind so a recycled button inserts the symbol for its
	    // current position, not the one it was first built for.
	    btnSymble.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With no callback set, taps are ignored.
					if (callback != null) callback.insert(getSymbolAt(position));
				}
	    	
	    });
	    
	    return view;
		}
	}
	
	

	public interface InsertSymbolCallback {
		public void insert(String symbol);
	}
	
	private InsertSymbolCallback callback;
	
	public void setCallback(InsertSymbolCallback cb){
		this.callback = cb;
	}
}
