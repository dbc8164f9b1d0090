package solronex.com.solronex;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Stand-in for the bid SDK's full-screen ad activity base (part of an outside ad service that is
 * not rebuilt): shows the subclass's content with a close button in the top corner that acts as
 * Back.
 */
public abstract class BaseAdActivity extends Activity {

    private Button closeButton;

    public abstract View createContent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.addView(createContent(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        closeButton = new Button(this);
        closeButton.setText(R.string.ad_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        root.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
    }

    public void hideCloseButton() {
        closeButton.setVisibility(View.GONE);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }
}
