/*
 * Shows a grid of other apps fetched from the repository, and a tap on one opens its link and
 * reports the tap. onResume starts UpdateAdapterTask only while the cached list is empty and the
 * connectivity check passes. The task's onPostExecute stores the result and installs a
 * MoreAppAdapter on the grid, and later resumes reuse that list without fetching again. Item
 * clicks depend on the adapter having tagged each row view with its ModelMoreApp. The task is
 * cancelled in onDestroyView so its result is never applied to a destroyed view.
 */
package com.nortalia.ringtone.forwhatsapp.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.InternetChecker;
import com.nortalia.ringtone.forwhatsapp.R;
import com.nortalia.ringtone.forwhatsapp.list.MoreAppAdapter;
import com.nortalia.ringtone.forwhatsapp.model.ModelMoreApp;
import com.nortalia.ringtone.forwhatsapp.network.ApiClient;
import com.nortalia.ringtone.forwhatsapp.network.RequestConfig;
import com.nortalia.ringtone.forwhatsapp.network.RingtoneRepository;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.rating.promo.RateDialog;

public class MoreAppFragment extends AdsBaseFragment {
    /**
     * Emptiness doubles as the "not loaded yet" flag checked in onResume; the task's result
     * replaces this list rather than being added to it.
     */
    private List<ModelMoreApp> listmodel = new ArrayList<ModelMoreApp>();

    private GridView gvMoreApp;

    /**
     * Last load started, kept so onDestroyView can cancel it; null until onResume first starts
     * one.
     */
    private UpdateAdapterTask updateAdapterTask;

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_more_app, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.getInt(TAB_POSITION, 0);
        }
    }

    @Override
    public void onDestroyView() {
        // A cancelled AsyncTask skips onPostExecute, so gvMoreApp is not touched after the view is
        // gone.
        if (updateAdapterTask != null)
            updateAdapterTask.cancel(true);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Three cases: nothing loaded and online starts a load; an already loaded list is shown
        // again with no network call, creating or refreshing the adapter; nothing loaded and
        // offline hides the grid.
        if (listmodel.isEmpty() && InternetChecker.checkInternet(getContext(), true)) {
            updateAdapterTask = new UpdateAdapterTask(this);
            updateAdapterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
        } else if (!listmodel.isEmpty()) {
            gvMoreApp.setVisibility(View.VISIBLE);
            if(gvMoreApp.getAdapter()==null){
                gvMoreApp.setAdapter(new MoreAppAdapter(getActivity(), listmodel));
            }else{
                ((MoreAppAdapter) gvMoreApp.getAdapter()).notifyDataSetChanged();
            }
        } else {
            gvMoreApp.setVisibility(View.GONE);
        }

    }

    @Override
    protected void processCreateView(View rootView) {
        gvMoreApp = rootView.findViewById(R.id.gv_more_app);
        gvMoreApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // MoreAppAdapter.getView sets this tag on every bind, so it holds the model of the
                // tapped position even for recycled views.
                ModelMoreApp itemmodel = (ModelMoreApp) v.getTag(R.id.id_set_itemmodel);
                
                String packageName = itemmodel.getmLink();
                if (!AppUtils.isEmpty(packageName)) {
                    RateDialog.openLink(getActivity(), packageName);
                }
                // The request to the per-item URL is sent whether or not a link was opened; its
                // response is discarded and failures are only printed.
                new AsyncTask<String, Integer, Void>(){
                    @Override
                    protected Void doInBackground(String... params) {
                        try {
                            ApiClient.loadTextOrFallback(params[0], false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, RequestConfig.getInstance().createParamRequest(String.valueOf(itemmodel.getId())).getUrl());
            }
        });

    }

    private static class UpdateAdapterTask extends AsyncTask<String, Integer, List<ModelMoreApp>> {
        /**
         * A weak reference keeps the running task from holding a finished fragment in memory.
         */
        private WeakReference<MoreAppFragment> fragmentWeakReference;

        public UpdateAdapterTask(MoreAppFragment fragment) {
            this.fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        protected List<ModelMoreApp> doInBackground(String... params) {
            MoreAppFragment fragmentCached = fragmentWeakReference.get();
            // If the fragment has already been collected, no one can show the result, so the fetch
            // is skipped.
            if (fragmentCached == null) return Collections.emptyList();
            return RingtoneRepository.getMoreApps();
        }

        @Override
        protected void onPostExecute(List<ModelMoreApp> models) {
            super.onPostExecute(models);
            MoreAppFragment fragmentCached = fragmentWeakReference.get();
            if (fragmentCached == null) return;
            // A fresh adapter is installed because the list object itself is replaced, and an
            // existing adapter would still point at the old list.
            fragmentCached.listmodel = models;
            if (!fragmentCached.listmodel.isEmpty()) {
                fragmentCached.gvMoreApp.setVisibility(View.VISIBLE);
                fragmentCached.gvMoreApp.setAdapter(new MoreAppAdapter(fragmentCached.getActivity(), fragmentCached.listmodel));
            } else {
                fragmentCached.gvMoreApp.setVisibility(View.GONE);
            }
        }
    }
}
