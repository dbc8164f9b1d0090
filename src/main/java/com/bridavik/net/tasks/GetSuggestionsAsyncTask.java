/*
 * Fetches the API's suggestion list in the background and wraps it, or the exception thrown, in a
 * GetSuggestionsResult. The task takes Void parameters, so it is executed with no arguments and
 * BaseAsyncTask supplies an empty Void[].
 */
package com.bridavik.net.tasks;

import com.jalrino.BridavikApplication;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.jalrino.model.twitter.Suggestion;

import java.util.List;

public class GetSuggestionsAsyncTask extends BaseAsyncTask<Void, GetSuggestionsAsyncTask.GetSuggestionsResult> {

    public GetSuggestionsAsyncTask(BridavikApplication application) {
        super(application);
    }

    public GetSuggestionsAsyncTask(TwitterApiPlus api) {
        super(api);
    }

    @Override
    public GetSuggestionsResult inBackground(Void... params) {
        GetSuggestionsResult result = new GetSuggestionsResult();
        try {
            result.suggestions = getApi().getTwitterApi().getSuggested();
        } catch (Exception e) {
            result.setException(e);
        }
        return result;
    }

    public static class GetSuggestionsResult extends ExceptionHolder {
        public List<Suggestion> suggestions;
    }

}
