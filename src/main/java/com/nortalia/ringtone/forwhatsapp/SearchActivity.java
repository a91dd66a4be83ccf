/*
 * Search screen that shows either a list of trending keywords, when the query is empty, or pages
 * of ringtone results. Queries come from the search button, the keyboard listener, suggestion and
 * trend taps, back presses and an onSearchKey extra, and all pass through search(), which starts
 * TrendsTask or SearchTask on the thread pool. searchCount is the page counter these share:
 * callers set it to 0 for a new query, each SearchTask takes the next number when it is built, and
 * showResults replaces the list for page 1 and appends for later pages. The load-more listener
 * calls search() again without a reset, so the next task asks for the following page. The two
 * tasks swap the RecyclerView between the keyword adapter and the ringtone adapter.
 */
package com.nortalia.ringtone.forwhatsapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortalia.ringtone.forwhatsapp.data.DataManager;
import com.nortalia.ringtone.forwhatsapp.event.Event;
import com.nortalia.ringtone.forwhatsapp.event.EventListener;
import com.nortalia.ringtone.forwhatsapp.fragment.ListRingtoneFragment;
import com.nortalia.ringtone.forwhatsapp.list.RingtoneListAdapter;
import com.nortalia.ringtone.forwhatsapp.list.SearchKeywordAdapter;
import com.nortalia.ringtone.forwhatsapp.list.SearchSuggestionAdapter;
import com.nortalia.ringtone.forwhatsapp.model.ModelChangeTab;
import com.nortalia.ringtone.forwhatsapp.model.Ringtone;
import com.nortalia.ringtone.forwhatsapp.network.RingtoneRepository;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;
import com.nortalia.ringtone.forwhatsapp.ui.SearchAutoCompleteTextView;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchActivity extends BaseAdActivity implements View.OnClickListener {

	private ImageButton searchButton;					//nút search
	private SearchAutoCompleteTextView searchInput;		//textbox nhập từ khóa tìm kiếm.
	private RecyclerView resultList;					//danh sách kết quả tìm kiếm
	private RingtoneListAdapter resultAdapter;
	private SearchKeywordAdapter trendsAdapter;
	private TrendsTask trendsTask;						//lấy danh sách trend
	private SearchTask searchTask;						//dùng để search và load more 
	private int searchCount = 0;
	private String keyword = "";
	
	/**
	 * Registered on the result adapter in showResults; any event name other than "updateDownload"
	 * is ignored.
	 */
	private EventListener<Ringtone> downloadListener = new EventListener<Ringtone>() {
		@Override
		public void onEvent(Event<Ringtone> event) {
			if(event.getName().equals("updateDownload")){
				if(resultAdapter!=null){
					resultAdapter.refreshList();
				}
			}		}
		
	};
	
	private RingtoneListAdapter.OnLoadMoreListener loadMoreListener = new RingtoneListAdapter.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			// Uses the box's current text and leaves searchCount alone, so the new SearchTask asks
			// for the next page.
			search(searchInput.getText().toString());
		}
	};

	private EventListener<KeyEvent> keyEventListener = new EventListener<KeyEvent>() {
		@Override
		public void onEvent(Event<KeyEvent> event) {
			KeyEvent keyEvent = event.getValue();
			int action = keyEvent.getAction();
			// The event's name carries the query text the input view passes along with the key
			// event.
			String query = event.getName();
			Integer keyStroke = keyEvent.getKeyCode();
			// Delete triggers a search only when one character or less is left, and the query then
			// becomes empty, so trends show; for example, Delete on "a" runs search("").
			if (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_GO || action == EditorInfo.IME_ACTION_SEARCH ||
					keyStroke == KeyEvent.KEYCODE_ENTER || (keyStroke == KeyEvent.KEYCODE_DEL && query.length() <= 1)) {
				if (keyStroke == KeyEvent.KEYCODE_DEL) {
					query = "";
				}
				searchCount = 0;
				search(query);
				searchInput.dismissDropDown();
			}
		}
	};

	private EventBus eventBus = EventBus.getDefault();

	/**
	 * VISIBLE shows the soft keyboard; any other value hides it. Focus moves to the box either
	 * way.
	 */
	private void setSearchFocus(int visibility) {
		searchInput.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (visibility == View.VISIBLE) {
			imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.hideSoftInputFromWindow(searchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Nếu keyword empty -> load danh sách keyword về, không thì Load data theo
	 * keyword .
	 * 
	 * @param query
	 */
	private void search(String query) {
		// Without a connection nothing changes: the keyword is not stored and no task starts.
		if (InternetChecker.checkInternet(getApplicationContext(), true)) {
			showProgress();

			// A blank or all-space query becomes empty and switches to the trends list.
			keyword = query.trim();
			if (AppUtils.isEmpty(keyword)) {
				searchCount = 0;
				trendsTask = new TrendsTask(this);
				// showProgress is undone in the task's onPostExecute.
				trendsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				setRequestVisible(false);
			} else {
				// The keyboard is hidden so the results are not covered.
				setSearchFocus(View.GONE);
				
				// With full data enabled, a new top or latest search shows the local list first; the
				// network task still runs and replaces it on page 1, so the short local list asks
				// for no next page meanwhile. Later pages keep the server's rows.
				if(searchCount == 0 && SettingsManager.getInstance().isFullDataEnabled()){
					List<Ringtone> data = Collections.emptyList();
					if(keyword.equals(AppUtils.KEY_TOP)){
						data = DataManager.getTopDownRingtones(getApplicationContext());
						showResults(data);
						resultAdapter.setAutoLoad(false);
					} else if(keyword.equals(AppUtils.KEY_LATEST)){
						data = DataManager.getTopNewRingtones(getApplicationContext());
						showResults(data);
						resultAdapter.setAutoLoad(false);
					}
				}
				
				// A task still running for an earlier search or page is dropped; its page is not shown.
				if (searchTask != null) {
					searchTask.cancel(true);
				}
				// The constructor advances searchCount, so it must be built on the UI thread
				// before the task runs.
				searchTask = new SearchTask(this);
				searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyword);
			}
		}
	}
	
	/**
	 * The first call makes the adapter and wires both listeners. Later calls replace the list when
	 * searchCount is 0 or 1 and append otherwise: a new query gives page 1 and a set, and one
	 * load-more gives page 2 and an append.
	 */
	private void showResults(List<Ringtone> ringtones){
		if (resultAdapter == null) {
			resultAdapter = new RingtoneListAdapter(this, ringtones, resultList);
			resultAdapter.setLoadMoreListener(loadMoreListener);
			resultAdapter.addObserver(downloadListener);
		} else {
			if (searchCount <= 1) {
				resultAdapter.setRingtones(ringtones);
			} else {
				resultAdapter.appendRingtones(ringtones);
			}
		}
		// Turned back on each time, so network pages can ask for more after the local list turned
		// it off.
		resultAdapter.setAutoLoad(true);

		// The adapter is attached only when trends or nothing is showing, so a list already on
		// screen is not reset.
		if (!(resultList.getAdapter() instanceof RingtoneListAdapter)) {
			resultList.setAdapter(resultAdapter);
		}
		setRequestVisible(true);
	}

	private static class SearchTask extends AsyncTask<String, Void, List<Ringtone>> {
		private WeakReference<SearchActivity> activityRef;
		/**
		 * Fixed when the task is built; later changes to searchCount do not affect this task.
		 */
		private int page;

		public SearchTask(SearchActivity activity) {
			this.activityRef = new WeakReference<>(activity);
			// Counted on the UI thread when the task is made, so the worker reads its own page.
			this.page = ++activity.searchCount;
		}

		@Override
		protected List<Ringtone> doInBackground(String... params) {
			SearchActivity activity = activityRef.get();
			if (activity == null) {
				return Collections.emptyList();
			}

			String keyword = params[0];
			List<Ringtone> ringtones = new ArrayList<>();
			try {
				List<Ringtone> results = null;
				// Top and latest have one page only; for page 2 on, the list stays empty and
				// onPostExecute reports no_record while the current rows stay.
				if (keyword.equals(AppUtils.KEY_TOP)) {
					results = new ArrayList<Ringtone>();
					if (page == 1) {
						results = RingtoneRepository.getTopRingtones();
					}
				} else if (keyword.equals(AppUtils.KEY_LATEST)) {
					results = new ArrayList<Ringtone>();
					if (page == 1) {
						results = RingtoneRepository.getLatestRingtones();
					}
				} else {
					// A query shorter than three characters after normalizing returns null, shown
					// as no results; searchCount has already moved on.
					keyword = AppUtils.normalizeKeyword(keyword);
					if (keyword == null || keyword.length() < 3) {
						return null;
					}
					results = RingtoneRepository.getSearchRingtones(keyword, page);
				}
				// Each server row is swapped for an equal local ringtone where indexOf finds one,
				// and marked favorite if its id is in the saved favorite ids.
				List<String> favList = AppUtils.parseIdSet(ListRingtoneFragment.getDataIdFavorite(activity));
				List<Ringtone> allItems = AppUtils.getLocalRingtones(activity);
				for (Ringtone myRingtone : results) {
					int i = allItems.indexOf(myRingtone);
					if (i >= 0) {
						myRingtone = allItems.get(i);
						if (favList.contains(myRingtone.id())) {
							myRingtone.favorite(true);
						}
					} else if (favList.contains(myRingtone.id())) {
						myRingtone.favorite(true);
					}
					ringtones.add(myRingtone);
				}
			} catch (Exception e) {
				AppUtils.logError(e);
			}
			return ringtones;
		}

		@Override
		protected void onPostExecute(List<Ringtone> result) {
			SearchActivity activity = activityRef.get();
			if (activity != null && activity.getApplicationContext() != null) {
				activity.hideProgress();
				// An empty or null result leaves the current list on screen and shows only a
				// toast.
				if (result == null || result.size() == 0) {
					Toast.makeText(activity, R.string.no_record, Toast.LENGTH_SHORT).show();
					return;
				}
				activity.showResults(result);
			}
		}
	}

	/**
	 * Loads the trending keywords off the UI thread and shows them in place of any results.
	 */
	private static class TrendsTask extends AsyncTask<Void, Void, List<String>> {
		private WeakReference<SearchActivity> activityRef;

		public TrendsTask(SearchActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		protected List<String> doInBackground(Void... params) {
			SearchActivity activity = activityRef.get();
			if (activity == null) {
				return Collections.emptyList();
			}

			return activity.loadTrends();
		}

		@Override
		protected void onPostExecute(List<String> result) {
			SearchActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			activity.hideProgress();
			// The adapter and its click listener are made once; later runs only replace the
			// keywords.
			if (activity.trendsAdapter == null) {
				activity.trendsAdapter = new SearchKeywordAdapter(result);
				activity.trendsAdapter.setOnKeywordClickListener(new SearchKeywordAdapter.OnKeywordClickListener() {

					@Override
					public void onItemClick(int type, View view) {
						// Only a type above zero starts a search; the keyword is read from the
						// tapped view's tag.
						if (type > 0) {
							String keyword = (String) view.getTag();
							((SearchSuggestionAdapter) activity.searchInput.getAdapter()).setSearchQuery(keyword);
							activity.searchInput.setText(keyword);
							activity.searchInput.setSelection(keyword.length());
							activity.setSearchFocus(View.GONE);
							activity.searchCount = 0;
							activity.search(keyword);
						}
					}
				});
			} else {
				activity.trendsAdapter.setKeywords(result);
			}
			// The result adapter stays alive while trends are shown, which finish accounts for.
			activity.resultList.setAdapter(activity.trendsAdapter);
		}
	}

	/**
	 * Always returns at least one entry: the upper-cased heading first, falling back to "search
	 * trends" if the string lookup throws, then any keywords the repository returns. A repository
	 * failure leaves only the heading.
	 */
	private synchronized List<String> loadTrends() {
		List<String> keywords = new ArrayList<>();
		try {
			String title = "search trends";
			try {
				title = getString(R.string.search_trends);
			} catch (Exception e) {
				AppUtils.logError(e);
			}
			keywords.add(title.toUpperCase());
			List<String> trends = RingtoneRepository.getKeywords();
			if (trends != null && !trends.isEmpty()) {
				keywords.addAll(trends);
			}
		} catch (Exception e) {
			AppUtils.logError(e);
		}
		return keywords;
	}
	
	/**
	 * Shows the layout_add_request area when results are showing and hides it while trends are
	 * showing.
	 */
	private void setRequestVisible(boolean visible){
		if(visible){
			findViewById(R.id.layout_add_request).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.layout_add_request).setVisibility(View.GONE);
		}
	}

	@Override
	protected void initContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_search);
		findAdViews();
		searchButton = findViewById(R.id.button_search_top);
		searchButton.setOnClickListener(this);
		searchInput = findViewById(R.id.input_search);
		searchInput.setEventListener(keyEventListener);
		// Suggestions drop down only after two characters are typed.
		searchInput.setThreshold(2);
		findViewById(R.id.pb_loading_indicator).setVisibility(View.GONE);
		searchInput.setAdapter(new SearchSuggestionAdapter(this));
		searchInput.setLoadingIndicator((ProgressBar) findViewById(R.id.pb_loading_indicator));
		searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Suggestion rows are Ringtone objects, and the tapped one's name becomes a new
				// query starting at page 1.
				Ringtone suggestion = (Ringtone) parent.getItemAtPosition(position);
				((SearchSuggestionAdapter) parent.getAdapter()).setSearchQuery(suggestion.name());
				searchInput.setText(suggestion.name());
				searchInput.setSelection(suggestion.name().length());
				searchCount = 0;
				search(suggestion.name());
			}
		});
		
		findViewById(R.id.layout_add_request).setVisibility(View.GONE);

		resultList = findViewById(R.id.list_search_ringtone);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
		resultList.setLayoutManager(layoutManager);
		resultList.setItemAnimator(new DefaultItemAnimator());

		// StartAcitivity sets this extra when opened from a notification; without it the empty
		// query shows trends.
		String onSearchKey = getIntent().getStringExtra("onSearchKey");
		if (onSearchKey != null && !onSearchKey.isEmpty()) {
			((SearchSuggestionAdapter) searchInput.getAdapter()).setSearchQuery(onSearchKey);
			searchInput.setText(onSearchKey);
		} else {
			onSearchKey = "";
		}
		search(onSearchKey.trim());
	}
	
	public void clickRequestNew(View view){
		Intent intent = new Intent(getApplicationContext(), RequestNewRingActivity.class);
		startActivity(intent);
	}

	@Override
	public void finish() {
		super.finish();
		// With trends shown, onDestroy no longer finds the result adapter, so it is unregistered here.
		if (resultAdapter != null && resultList.getAdapter() != resultAdapter) {
			resultAdapter.unregisterAdsReceivers();
		}
		resultAdapter = null;
		trendsAdapter = null;
		// Clearing both adapters lets them be collected before asking the runtime for a
		// collection.
		System.gc();
	};

	@Override
	public void onBackPressed() {
		// The tab-change event and player stop happen on each back press, even when the screen
		// stays open.
		eventBus.post(new ModelChangeTab("changtab"));
		RingtonePlayer.getInstance().stop();
		// With text in the box, back clears it and shows trends instead of leaving.
		if (!searchInput.getText().toString().isEmpty()) {
			searchInput.setText("");
			search("");
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == searchButton) {
			searchCount = 0;
			search(searchInput.getText().toString());
		}
	}

	@Override
	public void onDestroy() {
		// Cancelled AsyncTasks skip onPostExecute, so neither task touches views after this point.
		if (trendsTask != null) {
			trendsTask.cancel(true);
		}
		if(searchTask!=null){
			searchTask.cancel(true);
		}
		try{
			// Only the adapter attached now is unregistered; finish handles one hidden behind
			// trends. A failure is logged so super.onDestroy still runs.
			if(resultList.getAdapter()!=null && resultList.getAdapter() instanceof RingtoneListAdapter){
				((RingtoneListAdapter)resultList.getAdapter()).unregisterAdsReceivers();
			}
		}catch(Exception e){
			AppUtils.logError(e);
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Playback pauses whenever the screen leaves the foreground.
		RingtonePlayer.getInstance().pause();
	}
}
