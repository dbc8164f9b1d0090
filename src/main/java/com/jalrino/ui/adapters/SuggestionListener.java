package com.jalrino.ui.adapters;

import java.util.List;

/**
 * Told the suggestions a SuggestionAdapter found for the last text it was given.
 */
public interface SuggestionListener {

	void onSuggestionsLoaded(List<?> suggestions);
}
