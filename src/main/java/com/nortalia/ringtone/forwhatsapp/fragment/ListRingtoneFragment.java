/*
 * Shows one tab of ringtones, either favorites or the full list, picked from the TabType ordinal
 * in the fragment arguments. The full tab first shows local ringtones, then replaces them with a
 * list built on a background task: online ringtones, then downloaded ones (or local ones when
 * nothing is downloaded), without duplicates and with favorites flagged from the stored id file.
 * The favorites tab takes local ringtones whose ids are stored, using the equal online instance
 * when there is one, and caches them in a static list that onDestroy clears. The adapters are
 * static and shared by instances, and are refreshed by ModelChangeTab bus events, "UpdateListView"
 * broadcasts and "updateDownload" adapter events.
 */
package com.nortalia.ringtone.forwhatsapp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.R;
import com.nortalia.ringtone.forwhatsapp.RingtonePlayer;
import com.nortalia.ringtone.forwhatsapp.list.RingtoneListAdapter;
import com.nortalia.ringtone.forwhatsapp.model.ModelChangeTab;
import com.nortalia.ringtone.forwhatsapp.model.Ringtone;
import com.nortalia.ringtone.forwhatsapp.event.Event;
import com.nortalia.ringtone.forwhatsapp.event.EventListener;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListRingtoneFragment extends AdsBaseFragment {
    public static final String FILE_SAVE_ID_FAVORITE = "id_favorite.txt";
    /**
     * Static cache shared by every instance; it is rebuilt whenever it is null or empty.
     */
    protected static List<Ringtone> listFavorite;
    /**
     * Raw stored favorite ids, cached; reloaded from FILE_SAVE_ID_FAVORITE while empty or only one
     * character long.
     */
    public static String dataIdFavorite;
    protected static RingtoneListAdapter adapterListRingTone;
    protected static RingtoneListAdapter adapterListFavorite;
    /**
     * Added as observer to both adapters; on "updateDownload" the favorites tab refreshes its
     * adapter and the full tab rebuilds through getListAfterDownload.
     */
    public EventListener<Ringtone> listener = new EventListener<Ringtone>() {
        @Override
        public void onEvent(Event<Ringtone> event) {
            if (event.getName().equals("updateDownload")) {
                if (tabType == AppUtils.TabType.FAVORITE) {
                    ((RingtoneListAdapter) lvRingtone.getAdapter()).refreshList();
                } else if (tabType == AppUtils.TabType.LISTRINGTONE) {
                    adapterListRingTone.setRingtones(getListAfterDownload());
                }
            }
        }
    };
    protected RecyclerView lvRingtone;
    private BuildHomeListTask buildHomeListTask;
    private EventBus bus = EventBus.getDefault();
    /**
     * Acts only when the "TabName" extra names the full tab, and then rebuilds the list
     * synchronously on the receiving thread.
     */
    private BroadcastReceiver updateListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tabName = intent.getStringExtra("TabName");
            if (AppUtils.TabType.LISTRINGTONE.name().equals(tabName)) {
                List<Ringtone> listRingtone = buildHomeList();
                adapterListRingTone.setRingtones(listRingtone);
            }

        }
    };

    protected AppUtils.TabType tabType;

    /**
     * Appends each item not already present (by equals), so the first list merged wins: online
     * [A,B] then downloaded [B,C] gives [A,B,C] with B from the online list. Favorites are flagged
     * on the ringtone objects themselves, and a flag is only ever set, never cleared.
     */
    private void addList(List<Ringtone> listHome, List<Ringtone> list, List<String> idFav) {
        for (Ringtone ringtone : list) {
            if (!listHome.contains(ringtone)) {
                if (idFav.contains(ringtone.id())) {
                    ringtone.favorite(true);
                }
                listHome.add(ringtone);
            }
        }
    }

    /**
     * Drops each online entry that equals a local, non-online item, so the local copy merged
     * afterwards takes its place.
     */
    private void removeLocalCopies(List<Ringtone> localList, List<Ringtone> listOnline) {
        for (Ringtone itemDownload : localList) {
            if (!itemDownload.isOnline()
                    && listOnline.contains(itemDownload)) {
                listOnline.remove(itemDownload);
            }
        }
    }

    public static String getDataIdFavorite(Context context) {
        if (AppUtils.isEmpty(dataIdFavorite) || dataIdFavorite.length() == 1) {
            dataIdFavorite = AppUtils.readFileAsString(context, FILE_SAVE_ID_FAVORITE);
        }
        return dataIdFavorite;
    }

    /**
     * Get list favorite
     *
     * @param context The context
     * @return list
     */
    public static List<Ringtone> getListFavorite(Context context) {
        // Order follows the local list, and favorites with no local entry are left out; an empty
        // result leaves the cache empty, so the next call builds it again.
        if (listFavorite == null || listFavorite.isEmpty()) {
            listFavorite = new ArrayList<>();
            synchronized (ListRingtoneFragment.class) {
                List<Ringtone> localList = AppUtils.loadRingtones(context);
                List<String> favoriteIds = AppUtils.parseIdSet(getDataIdFavorite(context));
                List<Ringtone> listOnline = AppUtils.getRingtoneList();
                for (Ringtone ringtone : localList) {
                    if (favoriteIds.contains(ringtone.id())) {
                        int currentPosition = listOnline.indexOf(ringtone);
                        if (currentPosition >= 0) {
                            listFavorite.add(listOnline.get(currentPosition).favorite(true));
                        } else {
                            listFavorite.add(ringtone.favorite(true));
                        }
                    }
                }
            }
        }

        return listFavorite;
    }

    /**
     * Replaces the cache and pushes the new list into the favorites adapter when one exists.
     */
    public static void reloadListFavorite(List<Ringtone> newList) {
        ListRingtoneFragment.listFavorite = newList;
        if (adapterListFavorite != null)
            adapterListFavorite.setRingtones(newList);
    }

    private void showListFavorite() {
        final List<Ringtone> ringtones = getDataFavorite();
        // Boolean.compareTo puts false before true, so local favorites come first; the sort is
        // stable and works in place on the static cache that getDataFavorite returns.
        Collections.sort(ringtones, new Comparator<Ringtone>() {
            @Override
            public int compare(Ringtone lhs, Ringtone rhs) {
                return lhs.isOnline().compareTo(rhs.isOnline());
            }
        });

        // Unlike the full tab, the favorites tab always gets a new adapter.
        adapterListFavorite = new RingtoneListAdapter(getBaseActivity(), ringtones, lvRingtone);
        adapterListFavorite.addObserver(listener);
        lvRingtone.setItemAnimator(new DefaultItemAnimator());
        lvRingtone.setAdapter(adapterListFavorite);
    }

    private void showListRingTone(List<Ringtone> data) {
        // A new adapter when none exists or the one held was built for an earlier activity.
        if (adapterListRingTone == null || adapterListRingTone.getActivity() != getBaseActivity()) {
            adapterListRingTone = new RingtoneListAdapter(getBaseActivity(), data, lvRingtone);
            adapterListRingTone.addObserver(listener);
        } else {
            adapterListRingTone.setRingtones(data);
        }

        lvRingtone.setItemAnimator(new DefaultItemAnimator());
        lvRingtone.setAdapter(adapterListRingTone);

    }

    private void unregisterReceiver() {
        try {
            // Failures are logged, for example when processCreateView threw before the receiver
            // was registered.
            getContext().unregisterReceiver(updateListReceiver);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Retrieves all ringtones for display.
     *
     * @return list
     */

    protected List<Ringtone> buildHomeList() {
        List<String> favoritesList = AppUtils.parseIdSet(getDataIdFavorite(getContext()));
        List<Ringtone> listOnline = AppUtils.getRingtoneList();
        List<Ringtone> listHome = new ArrayList<>();
        addList(listHome, listOnline, favoritesList);
        List<Ringtone> downloadList = AppUtils.getDownloadedRingtones(getContext());
        if (downloadList.isEmpty()) {
            downloadList = AppUtils.getLocalRingtones(getContext());
        }
        addList(listHome, downloadList, favoritesList);
        return listHome;
    }

    public List<Ringtone> getDataFavorite() {
        // An empty id string skips loading entirely and returns a new empty list, leaving the
        // static cache as it is.
        if (!AppUtils.isEmpty(getDataIdFavorite(getContext()))) {
            return getListFavorite(getContext());
        }
        return (new ArrayList<Ringtone>());
    }

    /**
     * Unlike buildHomeList, local copies replace matching online entries, and both downloaded and
     * local ringtones are merged: online [A,B] with a downloaded, non-online B' equal to B gives
     * [A,B'].
     */
    protected synchronized List<Ringtone> getListAfterDownload() {
        List<String> favoritesList = AppUtils.parseIdSet(getDataIdFavorite(getContext()));
        List<Ringtone> listOnline = AppUtils.getRingtoneList();
        List<Ringtone> listHome = new ArrayList<>();
        removeLocalCopies(AppUtils.getDownloadedRingtones(getContext()), listOnline);
        removeLocalCopies(AppUtils.getLocalRingtones(getContext()), listOnline);
        addList(listHome, listOnline, favoritesList);
        addList(listHome, AppUtils.getDownloadedRingtones(getContext()), favoritesList);
        addList(listHome, AppUtils.getLocalRingtones(getContext()), favoritesList);
        return listHome;
    }

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_base_fragment_view, container,false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bus.register(this);
        if (getArguments() != null) {
            int position = getArguments().getInt(TAB_POSITION,0);
            // Throws if the stored position lies outside TabType; without arguments tabType
            // stays null and neither list is shown.
            tabType = AppUtils.TabType.values()[position];
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the shared cache makes the next getListFavorite call rebuild it from the files.
        if (listFavorite != null) {
            listFavorite.clear();
        }
        bus.unregister(this);
        unregisterReceiver();
    }

    @Override
    public void onDestroyView() {
        if (buildHomeListTask != null) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the task does
            // not touch this fragment's list after the view is gone.
            buildHomeListTask.cancel(true);
        }
        try {
            if (lvRingtone.getAdapter() != null) {
                ((RingtoneListAdapter) lvRingtone.getAdapter()).unregisterAdsReceivers();
            }
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }

        super.onDestroyView();
    }

    /**
     * Called by EventBus through the registration in onCreate; a ringtone that is still loading is
     * stopped before the tab's list is refreshed.
     */
    public void onEvent(ModelChangeTab event) {
        RingtonePlayer player = RingtonePlayer.getInstance();
        if (player.isLoading()) {
            player.stop();
        }
        if (tabType == AppUtils.TabType.FAVORITE) {
            ((RingtoneListAdapter) lvRingtone.getAdapter()).refreshList();
        } else if (tabType == AppUtils.TabType.LISTRINGTONE) {
            adapterListRingTone.setRingtones(buildHomeList());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The favorites tab is rebuilt on resume only while the cached id string is empty.
        if (tabType == AppUtils.TabType.FAVORITE
                && AppUtils.isEmpty(dataIdFavorite)) {
            showListFavorite();
        }
    }

    @Override
    protected void processCreateView(View rootView) {
        lvRingtone = rootView.findViewById(R.id.lv_ringtone);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        lvRingtone.setLayoutManager(linearLayoutManager);

        if (tabType == AppUtils.TabType.FAVORITE) {
            showListFavorite();
        } else if (tabType == AppUtils.TabType.LISTRINGTONE) {
            // Local ringtones are shown at once, and the background task replaces them with the
            // merged list.
            showListRingTone(AppUtils.getLocalRingtones(getContext()));

            buildHomeListTask = new BuildHomeListTask(this);
            buildHomeListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Registered on each view creation through getContext, which falls back to the application
        // context; only onDestroy unregisters it.
        getContext().registerReceiver(updateListReceiver, new IntentFilter("UpdateListView"));
    }

    private static class BuildHomeListTask extends AsyncTask<Void, Void, List<Ringtone>> {
        /**
         * A weak reference keeps the running task from holding the fragment in memory.
         */
        private WeakReference<ListRingtoneFragment> weakReference;

        public BuildHomeListTask(ListRingtoneFragment fragment) {
            this.weakReference = new WeakReference<>(fragment);
        }

        @Override
        protected List<Ringtone> doInBackground(Void... voids) {
            ListRingtoneFragment fragment = weakReference.get();
            if (fragment == null) {
                // Returns an empty list when the fragment has already been collected.
                return Collections.emptyList();
            }
            return fragment.buildHomeList();
        }

        @Override
        protected void onPostExecute(List<Ringtone> result) {
            ListRingtoneFragment fragment = weakReference.get();
            if (fragment == null) {
                return;
            }
            fragment.showListRingTone(fragment.buildHomeList());
        }
    }

}
