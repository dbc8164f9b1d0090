/*
 * Keeps Picasso's in-memory bitmaps under a byte budget and adds a way to drop every entry whose
 * key contains a given piece of text. The removal edits the inherited backing map directly. It
 * then uses reflection to reduce the parent's private size counter by each removed bitmap's bytes
 * and to raise evictionCount, so the byte total stays in step with the map.
 */
package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomLruCache extends LruCache {

	public CustomLruCache(Context context) {
		// The Context is not used; the budget is fixed at 31457280 bytes, which is 30 × 1024 ×
		// 1024.
		super(31457280);
	}
	public CustomLruCache(int i) {
		super(i);
	}

	/**
	 * Returns the value for {@code key} if it exists in the cache, or null.
	 */
	@Override
	public Bitmap get(String key) {
		return super.get(key);
	}

	/**
	* Caches {@code value} for {@code key}.
	*/
	@Override
	public void set(String key, Bitmap value) {
		super.set(key, value);
	}

	public void remove( String urlPart  ) {
		 {
			try {
				synchronized (this) {
					// Matches are collected first and removed afterwards, because removing from
					// the map while iterating its entrySet would throw
					// ConcurrentModificationException.
					List<Map.Entry<String, Bitmap>> toRemove = new ArrayList<>();
					for (Map.Entry<String, Bitmap> entry : map.entrySet()) {
						if(entry.getKey().contains(urlPart)) {
							toRemove.add(entry);
						}
					}

					for (Map.Entry<String, Bitmap> entry : toRemove) {

						final Bitmap value = map.remove(entry.getKey());

						// the size bookkeeping fields are private in LruCache
						Field declaredField = LruCache.class.getDeclaredField("size");
						declaredField.setAccessible(true);
						declaredField.set(this, ((Integer) declaredField.get(this)) - Utils.getBitmapBytes(value));

						declaredField = LruCache.class.getDeclaredField("evictionCount");
						declaredField.setAccessible(true);
						declaredField.set(this, ((Integer) declaredField.get(this)) + 1);
					}
				}
			} catch (Exception e) {
				// Any reflection failure is only logged and ends the loop; entries already removed
				// before the failure stay removed.
				Log.e("CustomLruCache", "", e);
			}
		}
	}
}
