package android.support.v17.leanback.app;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.SpeechRecognitionCallback;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stand-in for leanback's SearchFragment (leanback-v17 is not served): a title, a query box, a
 * speech button and the result rows. Each text change goes to the provider's onQueryTextChange,
 * the editor action to onQueryTextSubmit; the rows follow the provider's adapter, each shown by
 * the adapter's presenter. A click on a row hands the row's header item to the click listener,
 * as a row without items is clicked by its header.
 */
public class SearchFragment extends Fragment {
    public interface SearchResultProvider {
        ObjectAdapter getResultsAdapter();

        boolean onQueryTextChange(String newQuery);

        boolean onQueryTextSubmit(String query);
    }

    private String title;
    private SearchResultProvider provider;
    private OnItemViewClickedListener clickListener;
    private SpeechRecognitionCallback speechCallback;
    private TextView titleView;
    private EditText queryView;
    private LinearLayout rowsView;
    private ObjectAdapter adapter;
    private final ArrayList<Presenter.ViewHolder> holders = new ArrayList<Presenter.ViewHolder>();

    private final ObjectAdapter.DataObserver observer = new ObjectAdapter.DataObserver() {
        @Override
        public void onChanged() {
            showRows();
        }
    };

    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setSearchResultProvider(SearchResultProvider provider) {
        this.provider = provider;
    }

    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        this.clickListener = listener;
    }

    public void setSpeechRecognitionCallback(SpeechRecognitionCallback callback) {
        this.speechCallback = callback;
    }

    public Intent getRecognizerIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        return intent;
    }

    /**
     * Puts the recognizer's first result in the query box; with submit it is searched at once.
     */
    public void setSearchQuery(Intent data, boolean submit) {
        ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (results == null || results.isEmpty()) {
            return;
        }
        String query = results.get(0);
        if (queryView != null) {
            queryView.setText(query);
        } else {
            provider.onQueryTextChange(query);
        }
        if (submit) {
            provider.onQueryTextSubmit(query);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Plain views stand in for leanback's search bar and rows fragment, so none of its layout,
        // focus handling or styling is present.
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(getActivity());
        titleView.setText(title);
        root.addView(titleView);
        queryView = new EditText(getActivity());
        queryView.setSingleLine(true);
        queryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                provider.onQueryTextChange(s.toString());
            }
        });
        queryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                return provider.onQueryTextSubmit(v.getText().toString());
            }
        });
        queryView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        root.addView(queryView);
        Button speech = new Button(getActivity());
        speech.setText("Speak");
        speech.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no speech callback set, the button does nothing here; leanback's
                // SearchFragment then runs its own speech recognizer.
                if (speechCallback != null) {
                    speechCallback.recognizeSpeech();
                }
            }
        });
        root.addView(speech);
        rowsView = new LinearLayout(getActivity());
        rowsView.setOrientation(LinearLayout.VERTICAL);
        root.addView(rowsView);
        adapter = provider.getResultsAdapter();
        adapter.registerObserver(observer);
        showRows();
        return root;
    }

    @Override
    public void onDestroyView() {
        adapter.unregisterObserver(observer);
        super.onDestroyView();
    }

    private void showRows() {
        if (rowsView == null) {
            return;
        }
        // Every change rebuilds all row views from scratch, unlike leanback, which updates only
        // the changed ranges.
        for (Presenter.ViewHolder holder : holders) {
            adapter.getPresenter(null).onUnbindViewHolder(holder);
        }
        holders.clear();
        rowsView.removeAllViews();
        for (int i = 0; i < adapter.size(); i++) {
            final Object item = adapter.get(i);
            final Presenter.ViewHolder holder = adapter.getPresenter(item).onCreateViewHolder(rowsView);
            adapter.getPresenter(item).onBindViewHolder(holder, item);
            holder.view.setClickable(true);
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click covers the whole row and hands the listener the row's header item
                    // with a null row view holder; leanback's listener hears clicks on items
                    // inside a row, with that row's view holder.
                    if (clickListener != null) {
                        Row row = item instanceof Row ? (Row) item : null;
                        clickListener.onItemClicked(holder, row != null ? row.getHeaderItem() : item, null, row);
                    }
                }
            });
            holders.add(holder);
            rowsView.addView(holder.view);
        }
    }
}
